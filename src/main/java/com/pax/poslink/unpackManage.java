/*
 * Converts a management response, already split into positional string items, into a
 * ManageResponse. unpack looks up the pax_manage row for the command code and routes each item
 * into one of 36 slots. It copies the slots into a MANAGEPAX_struct and then onto the response.
 * The extData slot is rebuilt as an XML fragment, and a non-empty signature slot is written to a
 * .sig file by saveSig under the folder passed in. The only state kept between calls is the struct
 * and the folder, both reset at the start of each unpack, so saveSig relies on unpack having set
 * appFolder first.
 */
package com.pax.poslink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class unpackManage 
{
	/**
	 * Holds the slots of the most recent unpack call; a fresh struct replaces it at the start of
	 * every call, so concurrent calls on one instance would overwrite each other.
	 */
	private MANAGEPAX_struct m_managepax;
	/**
	 * One string holder per slot, each starting as "" so fields the command row does not map read
	 * as empty rather than null.
	 */
	class MANAGEPAX_struct
	{
		/**
		 * Number of slots; unpack sizes its working array with it, so slot numbers in pax_manage
		 * must lie in 0 to 35 or the bounds check ignores them.
		 */
		private final static int MEMBER_NUM = 36;
		public int getMembernum()
		{
			return MEMBER_NUM;
		}
		
		public String command;
		public String version;
		public String responseCode;
		public String responseMsg;
		public String sn;
		public String varvalue;
		public String buttonnum;
		public String totallen;
		public String resplen;
		public String signature;
		public String pinblock;
		public String ksn;
		public String entryMode;
		public String track1;
		public String track2;
		public String track3;
		public String pan;
		public String expiryDate;
		public String QRCode;
		public String Text;
		public String emvData;
		public String extData;
		public String authorizeCard;
		public String signatureFlag;
		public String tagList;
		public String ModelName;	
		public String FirmwareVer;	
		public String MACAddress;	
		public String NumOfLinesPerScreen;	
		public String NumOfCharsPerLine;	
		public String varvalue1;
		public String varvalue2;
		public String varvalue3;
		public String varvalue4;
		
		public MANAGEPAX_struct()
		{
			this.command = "";
			this.version = "";
			this.responseCode = "";
			this.responseMsg = "";
			this.sn = "";
			this.varvalue = "";
			this.buttonnum = "";
			this.totallen = "";
			this.resplen = "";
			this.signature = "";
			this.pinblock = "";
			this.ksn = "";
			this.entryMode = "";
			this.track1 = "";
			this.track2 = "";
			this.track3 = "";
			this.pan = "";
			this.expiryDate = "";
			this.QRCode = "";
			this.Text = "";
			this.emvData = "";
			this.extData = "";
			this.authorizeCard = "";
			this.signatureFlag = "";
			this.tagList = "";
			this.ModelName = "";
			this.FirmwareVer = "";
			this.MACAddress = "";
			this.NumOfLinesPerScreen = "";
			this.NumOfCharsPerLine = "";
			this.varvalue1 = "";
			this.varvalue2 = "";
			this.varvalue3 = "";
			this.varvalue4 = "";
		}
	}
	
	/**
	 * Set by unpack from appDataFolder before saveSig reads it; an empty value makes saveSig
	 * return -2.
	 */
	private String appFolder = "";
	
	/**
	 * Routing table indexed by command code, with 58 rows (0 to 57). In a row, entry i is the slot
	 * that item i lands in, and -1 means skip. A row that is only {-1} assigns nothing, so all
	 * response fields stay empty. Example: row 1 sends items 0 to 3 to command, version, response
	 * code and message, item 4 to sn, items 5 to 9 to model, firmware, MAC address, lines per
	 * screen and chars per line, and item 10 to extData. Slots 10 and 11 appear in no row.
	 */
	static int[][] pax_manage = 
	{
		{-1},	//0//
		{0,1,2,3,4,27,28,29,30,31,23},

		{-1},	//2//
		{0,1,2,3,5,32,33,34,35},

		{-1},	//4//
		{0,1,2,3},

		{-1},	//6//
		{0,1,2,3,6},

		{-1},	//8//
		{0,1,2,3,7,8,9},

		{-1},   //10//
		{0,1,2,3},

		{-1},	//12//
		{0,1,2,3},

		{-1},	//14//
		{0,1,2,3},

		{-1},   //16//
		{0,1,2,3},

		{-1},	//18//
		{0,1,2,3},

		{-1},   //20//
		{0,1,2,3},

		{-1},	//22//
		{0,1,2,3},

		{-1},   //24//
		{0,1,2,3},

		{-1},	//26//
		{0,1,2,3},

		{-1},   //28//
		{0,1,2,3,12,13},

		{-1},	//30//
		{0,1,2,3,14,15,16,17,18,19,20,13},

		{-1},   //32//
		{0,1,2,3},

		{-1},   //34//
		{-1},   //35//
		{-1},   //36//

		{0,1,2,3,21},

		{-1},   //38//
		{0,1,2,3},

		{-1},   //40//
		{0,1,2,3,24,25,12,13,22,23},

		{-1},   //42//
		{0,1,2,3,24,25,22,23},

		{-1},   //44//
		{0,1,2,3,23},

		{-1},   //46//
		{0,1,2,3,22,23},

		{-1},   //48//
		{0,1,2,3,26,23},

		{-1},   //50//
		{0,1,2,3,14,15,16,17,18,19,20,13,22,23},

		{-1},   //52//
		{0,1,2,3,23},

		{-1},   //54//
		{0,1,2,3},

		{-1},   //56//
		{0,1,2,3,6}
	};
	
	public unpackManage()
	{
	}
	
	/**
	 * Returns 0, or saveSig's negative code when the signature file cannot be written; in that
	 * case every other response field has already been filled. iCommand must index a row of
	 * pax_manage, while items may be shorter or longer than the row.
	 */
	public int unpack(int iCommand, String[] items, ManageResponse response, String appDataFolder)
	{
		m_managepax = new MANAGEPAX_struct();
		appFolder = appDataFolder;
		Log log = new Log();
		int fieldNum = m_managepax.getMembernum();
		String fields[] = new String[fieldNum];
		String addvalues;
		String addname;
		String addvalue;
		int pos;
		int j = 0;
		
		// Only positions covered by both the items and the row are routed: items beyond the row
		// are dropped, and slots for missing trailing items keep "".
		int length = (items.length < pax_manage[iCommand].length) ? items.length : pax_manage[iCommand].length;
		
		for (int i = 0; i < fields.length; i++)	
		{
			fields[i] = "";
		}
		
		for (int i = 0; i < length; i++)
		{
		    j = pax_manage[iCommand][i];
			// Skips the -1 markers and any slot number outside the array.
			if (j >= 0  &&  j < fieldNum)
			{
				fields[j] = items[i];
			}
		}
		
		// Slots 10 and 11 are not copied anywhere.
		m_managepax.command			= fields[0];
		m_managepax.version			= fields[1];
		m_managepax.responseCode	= fields[2];
		m_managepax.responseMsg		= fields[3];
		m_managepax.sn				= fields[4];
		m_managepax.varvalue		= Replace1F(fields[5]);   //varvalue need to replace the 1F
		m_managepax.buttonnum		= fields[6];
		m_managepax.totallen		= fields[7];
		m_managepax.resplen			= fields[8];
		m_managepax.signature		= fields[9];
		m_managepax.pinblock		= fields[12];
		m_managepax.ksn				= fields[13];
		m_managepax.entryMode		= fields[14];
		m_managepax.track1			= fields[15];
		m_managepax.track2			= fields[16];
		m_managepax.track3			= fields[17];
		m_managepax.pan				= fields[18];
		m_managepax.expiryDate		= fields[19];
		m_managepax.QRCode			= fields[20];
		m_managepax.Text			= fields[21];
		m_managepax.emvData			= fields[22];
		m_managepax.extData			= fields[23];
		m_managepax.authorizeCard	= fields[24];
		m_managepax.signatureFlag	= fields[25];
		m_managepax.tagList			= fields[26];
		m_managepax.ModelName		= fields[27];
		m_managepax.FirmwareVer		= fields[28];
		m_managepax.MACAddress		= fields[29];
		m_managepax.NumOfLinesPerScreen  = fields[30];
		m_managepax.NumOfCharsPerLine	 = fields[31];
		m_managepax.varvalue1			 = fields[32];
		m_managepax.varvalue2			 = fields[33];
		m_managepax.varvalue3			 = fields[34];
		m_managepax.varvalue4			 = fields[35];
		
		// totallen and resplen are not placed on the response; they only go to saveSig.
		response.ButtonNum = m_managepax.buttonnum;
		response.ResultCode = m_managepax.responseCode;
		response.ResultTxt = m_managepax.responseMsg;
		response.VarValue = m_managepax.varvalue;
		response.SN = m_managepax.sn;
		response.PinBlock = m_managepax.pinblock;
		response.KSN = m_managepax.ksn;
		response.EntryMode = m_managepax.entryMode;
		response.Track1Data = m_managepax.track1;
		response.Track2Data = m_managepax.track2;
		response.Track3Data = m_managepax.track3;
		response.ExpiryDate = m_managepax.expiryDate;
		response.PAN = m_managepax.pan;
		response.QRCode = m_managepax.QRCode;
		response.Text = m_managepax.Text;
		response.EMVData = m_managepax.emvData;
		response.AuthorizationResult = m_managepax.authorizeCard;
		response.SignatureFlag = m_managepax.signatureFlag;
		response.TagList = m_managepax.tagList;
		response.ModelName = m_managepax.ModelName;
		response.PrimaryFirmVersion = m_managepax.FirmwareVer;
		response.MacAddress = m_managepax.MACAddress;
		response.LinesPerScreen = m_managepax.NumOfLinesPerScreen;
		response.CharsPerLine = m_managepax.NumOfCharsPerLine;
		response.VarValue1 = m_managepax.varvalue1;
		response.VarValue2 = m_managepax.varvalue2;
		response.VarValue3 = m_managepax.varvalue3;
		response.VarValue4 = m_managepax.varvalue4;
		
		// need to parse the extData item
		if (!m_managepax.extData.isEmpty())
		{
			// The same unit separator (0x1F) that Replace1F marks in varvalue divides extData into
			// name=value entries.
			String sep = "\u001F";
			String subitem[] = m_managepax.extData.split(sep);
			
			// construct data
			DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
			DocumentBuilder dombuilder = null;
			Document doc = null;
			
			try
			{
				dombuilder = domfac.newDocumentBuilder();
				doc = dombuilder.newDocument();
			}
			catch(ParserConfigurationException e)
			{
				Log.exceptionLog(e);
			}
			
			// Each entry becomes a child of ExtData in input order, and repeated names produce
			// repeated elements.
			Element root = doc.createElement("ExtData");
			doc.appendChild(root);
			
			for (int i = 0; i < subitem.length; i++)	
			{
				addvalues = subitem[i];
				// Entries without '=' are dropped. Splitting at the first '=' keeps any later '='
				// in the value, e.g. "TOKEN=a=b" gives a Token element with text "a=b".
				pos = addvalues.indexOf("=");
				if (pos != -1)
				{
					addname = addvalues.substring(0, pos);
					addvalue = addvalues.substring(pos+1);
					// Known keys are renamed to fixed element names. Any other key becomes an
					// element named by the key itself, so a key that is not a valid XML name makes
					// createElement throw a DOMException, which is not caught here.
					if ("TABLE".equals(addname))
					{
						Element stmp = doc.createElement("TableNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("GUEST".equals(addname))
					{
						Element stmp = doc.createElement("GuestNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("TICKET".equals(addname))
					{
						Element stmp = doc.createElement("TicketNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("DISAMT".equals(addname))
					{
						Element stmp = doc.createElement("DisamtNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("CHGAMT".equals(addname))
					{
						Element stmp = doc.createElement("ChgamtNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("SIGNSTATUS".equals(addname))
					{
						Element stmp = doc.createElement("SignStatusNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("FPS".equals(addname))
					{
						Element stmp = doc.createElement("FPSOffline");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("FPSSIGN".equals(addname))
					{
						Element stmp = doc.createElement("FPSSignStatusNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("FPSRECEIPT".equals(addname))
					{
						Element stmp = doc.createElement("FPSReceiptModeNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("REPORTSTATUS".equals(addname))
					{
						Element stmp = doc.createElement("ReportStatusNum");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else if ("TOKEN".equals(addname))
					{
						Element stmp = doc.createElement("Token");
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
					else
					{
						Element stmp = doc.createElement(addname);
						stmp.appendChild(doc.createTextNode(addvalue));
						root.appendChild(stmp);
					}
				}
			}

			String constructedString = "";
			TransformerFactory tf = TransformerFactory.newInstance();
			try
			{
				Transformer t = tf.newTransformer();
				DOMSource source = new DOMSource(doc);
				// No indentation and no XML declaration, so the output begins directly with the
				// root's opening tag, which the substring below depends on.
				t.setOutputProperty(OutputKeys.INDENT, "no");
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
				PrintWriter pw = new PrintWriter(bout);
				StreamResult result = new StreamResult(pw);
				t.transform(source, result);
				constructedString = bout.toString();
			} 
			catch (TransformerConfigurationException e)
			{
				Log.exceptionLog(e);
			} 
			catch (IllegalArgumentException e)
			{
				Log.exceptionLog(e);
			} 
			catch (TransformerException e)
			{
				Log.exceptionLog(e);
			}
			
			// "<ExtData>" is 9 characters and "</ExtData>" is 10, so the substring strips the root
			// tags and keeps only the children. For example,
			// "<ExtData><Token>ab</Token></ExtData>" becomes "<Token>ab</Token>". Shorter output,
			// such as an empty root written as a self-closing tag, yields "".
			if (constructedString.length() < 12)
			{
				response.ExtData = "";
			}
			else
			{
				response.ExtData = constructedString.substring(9, constructedString.length()-10);
			}
		}
		
		// if include signature, need to create file
		if (m_managepax.signature.length() > 0)
		{
			String tmpFileName = "";
			StringBuffer tmpSFile = new StringBuffer("");
			// tmpSFile is an out-parameter that saveSig overwrites with the created path only on
			// success.
			int iRet = saveSig(m_managepax.totallen, m_managepax.resplen, m_managepax.signature, tmpSFile);
			tmpFileName = tmpSFile.toString();
			if (iRet < 0)
			{
				log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "save sig error =" + iRet);
				return iRet;
			}
			
			response.SigFileName = tmpFileName;
		}
		
		return 0;
	}
	
	/**
	 * Return codes: -2 when no folder was given, -3 when the folder does not exist, -1 when
	 * creating or opening the file fails, and 0 on success with the full path in tmpFileName.
	 */
	private int saveSig(String totallen, String resplen, String signature, StringBuffer tmpFileName)
	{
		Log log = new Log();
		
		if (appFolder.length() == 0)
		{
			return -2;
		}
		File tmpFolder = new File(appFolder);
		if (!tmpFolder.exists()) 
		{ 
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "The sig save path invalid");
			return -3;
		}
		String folder = "";
		// Adds the subfolder with or without a separator depending on whether appFolder already
		// ends in one, e.g. "/data" becomes "/data/img/receipt/".
		if (appFolder.endsWith("/")  ||  appFolder.endsWith("\\")	||  appFolder.length() <= 0)
		{
			folder = appFolder + "img/receipt/";
		}
		else
		{
			folder = appFolder + "/img/receipt/";
		}
		File fileDis = new File(folder);
		// The result of mkdirs is not checked; if the folder is missing, createNewFile throws an
		// IOException and the method returns -1.
		fileDis.mkdirs();
		Date now = new Date(); 
		DateFormat df = new SimpleDateFormat("yyyyMMddhhmmss"); //设置日期格式
		String time = df.format(now); // new Date()为获取当前系统时间  
		// The pattern uses the 12-hour hh field, so a name can match one written twelve hours
		// earlier. The loop then tries time_0.sig, time_1.sig and so on until the name is unused.
		String fileName = folder + time + ".sig";
		File file = new File(fileName); 
		int i = 0;
		while (file.exists())
		{
			fileName = folder + time + "_"+ i+ ".sig";
			file = new File(fileName);
			i++;
		}
		FileWriter resultFile = null;
		try 
		{
			file.createNewFile();
		}
		catch(IOException e)
		{
			Log.exceptionLog(e);
			return -1;
		}
		try 
		{
			resultFile = new FileWriter(fileName);
		}
		catch(IOException e)
		{
			Log.exceptionLog(e);
			return -1;
		}
		
		// The signature text is written as-is, in FileWriter's platform default encoding, then
		// flushed and closed.
		PrintWriter myFile = new PrintWriter(resultFile);
		myFile.print(signature);
		myFile.flush();
		myFile.close();

		// Clears the caller's buffer before appending, so it ends up holding only this path.
		int aLen = tmpFileName.length(); 
		tmpFileName.delete(0, aLen);
		tmpFileName.append(fileName); 
		
		return 0;
	}
	
	private static String Replace1F(String text)
	{
		final char Reg_1F = (char)0x1f;
		return text.replaceAll(String.valueOf(Reg_1F), "[US]");
	}
}
