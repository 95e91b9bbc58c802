package com.pax.poslink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

public class ManageRequest {
	public int TransType = -1;// transaction type
	public int EDCType = -1;// EDC type
	public int Trans = -1;// Transaction
	public String VarName = "";// variant name
	public String VarValue = "";// variant value
	public String VarName1 = "";// variant name
	public String VarValue1 = "";// variant value
	public String VarName2 = "";// variant name
	public String VarValue2 = "";// variant value
	public String VarName3 = "";// variant name
	public String VarValue3 = "";// variant value
	public String VarName4 = "";// variant name
	public String VarValue4 = "";// variant value
	public String Title = "";// Title of this message box.
	public String Button1 = "";// Name of button1.
	public String Button2 = "";// Name of button2.
	public String Button3 = "";// Name of button3.
	public String Button4 = ""; // Name of button4.
	public String DisplayMessage = "";// Content of the message box.
	public String X = "";// The Location of the left-top corner of the message box, in pixels. X=0 is at the left of the device screen.
	public String Y = "";// The location of the left-top corner of the message box, in pixels. Y=0 is at the top of the device screen.
	public String W = "";// The width of the message box, in pixels.
	public String H = "";// The height of the message box, in pixels.
	public String ImagePath = "";// The full path of the PNG/BMP/JPG file. This field does not exist if Image
									// is not specified.
	public String ImageName = "";// This is the name of the image override PNG/BMP/JPG file (example "aa.bmp").
									// The image file must be BMP, PNG, or JPG
									// file.
	public int Upload = 0;// Upload data.
	public String HRefNum = "";// The host reference number / transaction ID.
	public String TimeOut = "";// Timeout in Seconds.
	public String ThankYouTitle = "";// Title for the Thank you screen
	public String ThankYouMessage1 = "";// Message For the thank you screen
	public String ThankYouMessage2 = "";// Message For the second line of the thank you screen
	public String ThankYouTimeOut = "";// Timeout in Seconds for the thank you screen
	public String AccountNumber = "";// Account to use for card encryption. If the account field is specified
										// it will override account.
	public String EncryptionType = "1";// Type to use for card encryption.
	public String KeySlot = "1";// Key slot
	public String PinMinLength = "4";// The minimum length of the PIN value that can be entered.
	public String PinMaxLength = "12";// The maximum length of the PIN value that can be entered.
	public String NullPinFlag = "0";
	public String PinAlgorithm = "0";
	public String MagneticSwipeEntryFlag = "0";
	public String ManualEntryFlag = "0";
	public String ContactlessEntryFlag = "0";
	public String ContactEMVEntryFlag = "0";
	public String ScannerEntryFlag = "0";// To get data from barcode or QRcode scanner
	public String ExpiryDatePrompt = "0";// Expiry date prompt 0 or 1 or 2
	public String EncryptionFlag = "0";// Account data encryption 0 or 1
	public String MINAccountLength = "10";// Account input prompt for ManualEntryFlag
	public String MAXAccountLength = "19";// Account input prompt for ManualEntryFlag
	public String InputType = "0";//// Input Type -- 0: Alphabet
									// 1: Numeric keyboard interface
									// 2: Alphabet numeric keys should
									// be disabled
									// 3: Amount entry with external
									// currency format
	public String DefaultValue = "";// The default value to be displayed on the screen.
	public String MINLength = "0";// This is the minimum number of characters that can be entered.
	public String MAXLength = "32";// This is the maximum number of characters that can be entered.
	public String FileName = "";// This is the name and full path of the signature file.
	public String SigSavePath = "";// The file path to save the signature.
	public String Amount = "";// The sale amount.
	public String CashBackAmt = "";// The cash back amount
	public String SurchargeAmt = "";// The Surcharge amount.
	public String TipAmt = "";// The tip amount.
	public String TaxAmt = "";// The tax amount.
	public String CurrencyCode = "0840";// ISO 4217 currency code. ( Default 840)
	public String CountryCode = "0840";// ISO 3166-1 country code. ( Default 840)
	public String MerchantDecision = "0";// Merchant decision for EMV online processing.
	public String ExtData = "";// Extended transaction data.
	public String OnlineAuthorizationResult = "";// Whether it is Online Authorization Succesful? 0: failure 1: success
	public String ResponseCode = "";// To set ResponseCode for online authorization.
	public String AuthorizationCode = "";// Used for AuthoriyationCode.
	public String IssuerAuthenticationData = "";// Used for issuer Authentication Data.
	public String IssuerScript1 = "";// Used for Issuer script.
	public String IssuerScript2 = "";// Used for Issuer script.
	public String Message1 = "";// Used for online authorization.
	public String Message2 = "";// Used for online authorization.
	public String TLVType = "";// Indicate what kind of tag list will use in building TLV. ( 1: Self-Define tag
								// list 2: Default)
	public String TagList = "";// The specific tag list which will be built into TLV for callback.
	public String EMVData = "";// It is the EMV data. Each tag is presented in the format of <tag>:<length of
								// tag value>:<tag value>. Tags are separated by commas.
	public String SAFMode = "";// Whether ECR support store and Forward ? 0 not support ,1 support
	public String StartDateTime = "";// This is set to the time/date for tranaction to complete.
	public String EndDateTime = "";// If not set, then transaction will never get completed
	public String DurationInDays = "";// EndDate can be set using StartDate if this parameter is set.
	public String MaxNumber = "9999";// Max number of transaction that can be executed.
	public String TotalCeilingAmount = "";// Ceiling amount for all transactions
	public String CeilingAmountPerCardType = "";// Ceiling amount For individual Card Type
	public String HALOPerCardType = "";// HALO amount For individual Card Type
	public String SAFUploadMode = "";// How to upload SAF? 0: auto upload 1: manual
	public String AutoUploadIntervalTime = "";// Interval for automatically uploading queued offline transactions
	public String DeleteSAFConfirmation = "0";// Enable the “Yes” or “No” confirmation question when deleting a SAF
												// transaction
	public String ButtonColor1 = "";// Button   1   color
	public String ButtonColor2 = "";// Button   2   color
	public String ButtonColor3 = "";// Button   3   color
	public String Text = "";
	public String ButtonKey1 = "";// Button   1   Key defintion
	public String ButtonKey2 = "";// Button   2   Key defintion
	public String ButtonKey3 = "";// Button   3   Key defintion
	public String EnableHardKey = "0";// Enable hard key
	public String HardKeyList = "";// Hard key list

	public int ParseTransType(String type) {
		int i = 0;

		for (i = 0; i < common.slManageTrans.length; i++) {
			if (type.trim().compareTo(common.slManageTrans[i].trim()) == 0) {
				return i + 1;
			}
		}
		return -1;
	}

	public int ParseEDCType(String type) {
		int i = 0;
		for (i = 0; i < common.slTrend_x.length; i++) {
			if (type.trim().compareTo(common.slTrend_x[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	public int ParseTrans(String type) {
		int i = 0;
		for (i = 0; i < common.slTrans.length; i++) {
			if (type.trim().compareTo(common.slTrans[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	private BufferedImage generateimage(String data) {
		String div = "\\^";
		String[] signature_divide = data.split(div);
		int magin = 10;
		ArrayList<Integer> xVal = new ArrayList<Integer>(signature_divide.length);
		ArrayList<Integer> yVal = new ArrayList<Integer>(signature_divide.length);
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
		Collections.sort(yVal);
		// get minimum y
		Collections.sort(xVal);
		// get minimum x
		if (xVal.isEmpty())
			return null;
		int minx = Integer.parseInt(xVal.get(0).toString());
		int miny = Integer.parseInt(yVal.get(0).toString());
		int newWidth = (Integer.parseInt(xVal.get(xVal.size() - 1).toString()) - minx) + 1 + magin * 2;
		// get Maximum x and -minimum x
		int newHeight = (Integer.parseInt(yVal.get(yVal.size() - 1).toString()) - miny) + 1 + magin * 2;
		// get Maximum y and -minimum y
		BufferedImage image = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graph = image.createGraphics();
		graph.setBackground(Color.white);
		graph.clearRect(0, 0, newWidth, newHeight);
		graph.setPaint(Color.black);
		for (int i = 1; i < signature_divide.length - 1; i++) {
			String x_y = signature_divide[i - 1];
			int pos = signature_divide[i - 1].indexOf(",");
			String y = x_y.substring(pos + 1);
			String x = x_y.substring(0, pos);
			if (Integer.parseInt(y) != 65535) {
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

	public int ConvertSigToPic(String sigpath, String type, String outFilepath) throws IOException {
		if (sigpath.length() == 0)
			return -1;

		if (outFilepath.length() == 0)
			return -2;

		File file = new File(sigpath);
		BufferedReader sr = null;

		String alldata = "";
		try {
			InputStream in = new FileInputStream(file);
			sr = new BufferedReader(new InputStreamReader(in));
			String data;
			while ((data = sr.readLine()) != null) {
				alldata += data;
				data = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sr == null)
			return -1;
		sr.close();
		BufferedImage image = generateimage(alldata);
		if (image == null)
			return -1;

		int index = outFilepath.lastIndexOf("");
		if (index == outFilepath.length() - 3) {
			outFilepath = outFilepath.replaceAll("", type);
		}
		File outfile = new File(outFilepath);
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
