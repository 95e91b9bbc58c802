package com.pax.poslink;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebService {

	public static enum METHOD {
		GET, POST
	}

	private String url = ""; /* WebService URL */
	private METHOD method = METHOD.GET; /* Method, GET or POST */
	private Map<String, String> requestVars = new HashMap<String, String>(); /* request variable */
	private Map<String, String> responseVars = new HashMap<String, String>(); /* response variable */

	/*
	 * Function: WebService() Parameter: url(WebService url) Description: The
	 * constructore function of the class, the method is GET by default.
	 */
	public WebService(String baseUrl) {
		this.url = baseUrl;
	}

	/*
	 * Function: WebService() Parameter: url(WebService url) method (GET or
	 * POST) Description: The constructore function of the class
	 */
	public WebService(String baseUrl, METHOD method) {
		this.url = baseUrl;
		this.method = method;
	}

	/*
	 * Function: setRequestVar() Parameter: key (variable name) value (variable
	 * value) Description: Add variable into array. Return: true (success) false
	 * (fail)
	 */
	public boolean setRequestVar(String key, String value) {
		try {
			this.requestVars.put(key, value);
		} catch (Exception e) {
			Log.exceptionLog(e);
			return false;
		}
		return true;
	}

	/*
	 * Function: getResponseVar() Parameter: key (variable name) Description:
	 * Get the variable value according to the variable name. Return: string on
	 * sucess "" (fail)
	 */
	public String getResponseVar(String key) {
		try {
			return this.responseVars.get(key);
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * Function: process() Parameter: null Description: Open webpage
	 * Return:
	 * 	   0	    sucess
	 * 	   throws an Exception on failure
	 */
	public int process() throws Exception {
		HttpURLConnection httpConn = null;
		java.io.BufferedReader rStream = null;

		String urlNameString = new String("http://") + this.url;
		if (this.method == METHOD.GET) {
			urlNameString += ("?" + this.packRequest());

		}
		URL realUrl = new URL(urlNameString);
		httpConn = (HttpURLConnection) realUrl.openConnection();
		
		// set method to POST
		if (this.method == METHOD.POST) {
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PrintWriter data = new PrintWriter(httpConn.getOutputStream());
			data.print(this.packRequest());
			data.flush();
		}

		// check response code
		if (httpConn.getResponseCode() >= 300) {
			int respCode = httpConn.getResponseCode();
			httpConn.disconnect();
			throw new Exception("HTTP Request is not success, Response code is " + respCode);
		}

		// check response information
		StringBuffer resultBuffer = new StringBuffer();
		String tempLine = null;
		try {
			rStream = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

		} catch (IOException e) {
			Log.exceptionLog(e);
			httpConn.disconnect();
			throw new Exception("system error: BufferedReader");

		}
		while ((tempLine = rStream.readLine()) != null) {
			resultBuffer.append(tempLine);
		}

		httpConn.disconnect();

		// unpack the XML document into MAP variables
		this.unpackResponse(resultBuffer.toString());

		return 0;
	}

	/*
	 * Pack the request variables into string URL query part
	 */
	private String packRequest() {
		String tmp = new String("");

		Set<Map.Entry<String, String>> allSet = this.requestVars.entrySet();
		Iterator<Map.Entry<String, String>> iter = allSet.iterator();
		Map.Entry<String, String> item;

		while (iter.hasNext()) {
			item = iter.next();
			tmp += (item.getKey() + "=" + item.getValue() + "&");
		}

		if (tmp.length() > 0 && tmp.charAt(tmp.length() - 1) == '&') {
			tmp = tmp.substring(0, tmp.length() - 1);
		}

		return tmp;
	}

	/*
	 * Unpack response XML variable to Map
	 */
	private boolean unpackResponse(String xmlDoc) {
		ByteArrayInputStream input = new ByteArrayInputStream(xmlDoc.getBytes());
		this.responseVars.clear();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(input);

			Element rootElement = document.getDocumentElement();
			NodeList items = rootElement.getChildNodes();

			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					this.responseVars.put(item.getNodeName(),
							item.getTextContent());
				}
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			return false;
		}
		return true;

	}

}
