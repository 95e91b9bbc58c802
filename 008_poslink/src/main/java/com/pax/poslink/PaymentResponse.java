/*
 * Carries a payment transaction's results as public strings, and can render returned signature
 * data into an image file. ConvertSigToPic checks its arguments, passes the data to generateimage,
 * and writes the image with ImageIO in the format named by type. generateimage reads "x,y" points
 * separated by '^', crops to their bounding box plus a 10-pixel margin, and draws a line between
 * each pair of neighbouring points.
 */
package com.pax.poslink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

public class PaymentResponse {
	public String AuthCode = "";// authorization code
	public String ApprovedAmount = "";// Approved Amount
	public String AvsResponse = "";// Avs response
	public String BogusAccountNum = "";// Bogus account number
	public String CardType = "";// Card type
	public String CvResponse = "";// Cv Response
	public String HostCode = "";// Host code
	public String HostResponse = "";// Host response
	public String Message = "";
	public String RefNum = "";// reference Num
	public String RawResponse = "";// Raw response
	public String RemainingBalance = "";// remaining balance
	public String ExtraBalance = "";// extra balance
	public String RequestedAmount = "";// requested amount
	public String ResultCode = "";
	public String ResultTxt = "";
	public String Timestamp = "";// Time stamp
	public String SigFileName = "";// Sign File Name
	public String SignData = "";// signature data
	public String ExtData = "";// Extended data.

	private BufferedImage generateimage(String data) {
		String div = "\\^";
		String[] signature_divide = data.split(div);
		int magin = 10;
		ArrayList<Integer> xVal = new ArrayList<Integer>(signature_divide.length);
		ArrayList<Integer> yVal = new ArrayList<Integer>(signature_divide.length);
		// Stops one short of the end, so the last '^'-separated piece is never used; pieces that
		// fail to parse are dropped by the empty catch.
		for (int i = 0; i < signature_divide.length - 1; i++) {
			try {
				String x_y = signature_divide[i];
				int pos = x_y.indexOf(",");
				String x = x_y.substring(0, pos);
				String y = x_y.substring(pos + 1);
				if (Integer.parseInt(y) != 65535) {
					xVal.add(Integer.parseInt(x));
					yVal.add(Integer.parseInt(y));
				}
			} catch (Exception e) {

			}
		}
		// Each list is sorted on its own, so index 0 is the minimum and the last index the
		// maximum; x and y are no longer paired, which is fine because only the extremes are used.
		Collections.sort(yVal);
		// get minimum y
		Collections.sort(xVal);
		// get minimum x
		if (xVal.isEmpty())
			return null;
		int minx = Integer.parseInt(xVal.get(0).toString());
		int miny = Integer.parseInt(yVal.get(0).toString());
		// Example: x from 15 to 115 gives 115 - 15 + 1 + 20 = 121 pixels.
		int newWidth = (Integer.parseInt(xVal.get(xVal.size() - 1).toString()) - minx) + 1 + magin * 2;
		// get Maximum x and -minimum x
		int newHeight = (Integer.parseInt(yVal.get(yVal.size() - 1).toString()) - miny) + 1 + magin * 2;
		// get Maximum y and -minimum y
		BufferedImage image = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graph = image.createGraphics();
		graph.setBackground(Color.white);
		graph.clearRect(0, 0, newWidth, newHeight);
		graph.setPaint(Color.black);
		// A piece whose y is 65535 ends or starts no segment, so the stroke breaks there; this
		// pass has no catch, so a piece without a comma or number throws.
		for (int i = 1; i < signature_divide.length - 1; i++) {
			String x_y = signature_divide[i - 1];
			int pos = signature_divide[i - 1].indexOf(",");
			String y = x_y.substring(pos + 1);
			String x = x_y.substring(0, pos);
			if (Integer.parseInt(y) != 65535) {
				// Subtracting minx and adding the margin puts the leftmost point at x = 10.
				int p1x = Integer.parseInt(x) + magin - minx;
				int p1y = Integer.parseInt(y) + magin - miny;
				x_y = signature_divide[i];
				pos = signature_divide[i].indexOf(",");
				y = x_y.substring(pos + 1);
				x = x_y.substring(0, pos);
				if (Integer.parseInt(y) != 65535) {
					int p2x = Integer.parseInt(x) + magin - minx;
					int p2y = Integer.parseInt(y) + magin - miny;
					graph.drawLine(p1x, p1y, p2x, p2y);
				}
			}
		}
		graph.dispose();
		image.flush();
		return image;

	}

	/**
	 * Returns 0 on success, -1 for empty data or no usable point, -2 for an empty path, -3 for an
	 * unknown type; ImageIO errors surface as IOException.
	 */
	public int ConvertSigToPic(String sigdata, String type, String outFilepath) throws IOException {
		if (sigdata.length() == 0)
			return -1;

		if (outFilepath.length() == 0)
			return -2;

		BufferedImage image = generateimage(sigdata);
		if (image == null)
			return -1;

		File outfile = new File(outFilepath);
		// The type match ignores case and empty means BMP; the path is used as given, so its
		// extension is not changed.
		if (type.length() == 0 || type.toLowerCase().equals("bmp"))
			ImageIO.write(image, "bmp", outfile);
		else if (type.toLowerCase().equals("jpeg"))
			ImageIO.write(image, "jpeg", outfile);
		else if (type.toLowerCase().equals("jpg"))
			ImageIO.write(image, "jpg", outfile);
		else if (type.toLowerCase().equals("png"))
			ImageIO.write(image, "png", outfile);
		else
			return -3;
		return 0;
	}

}
