/*
 * Appends one trailer entry to a request list: fixed literals and the version "1.58" are joined,
 * an LRC of that text is added, and the result becomes the list's last element.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class MessageTrailer {

	public static void addTrailer(ArrayList<String> request) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("");
		strBuilder.append("");
		strBuilder.append("1.58");
		strBuilder.append("");
		char lrc = POSLinkCommon.lrc(strBuilder.toString());
		String message = "" + strBuilder.toString()+ lrc;
		request.add(message);
	}
}
