/*
 * Turns one management response from a payment terminal, already split into string items, into the
 * fields of a ManageResponse. unpack is the only entry point. It spreads the items over an 81-slot
 * array using the per-command table pax_manage, copies the slots into a MANAGEPAX_struct and then
 * onto the response. It then expands the packed slots: the additional prompt, ExtData (rebuilt as
 * an XML fragment), VAS info, key slot counts, key info lists and custom MAC info. A non-empty
 * signature is written to a timestamped .sig file by saveSig, which reads the folder fields that
 * unpack sets at the start of each call.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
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

class ManageUnpacker {

    /**
     * Holds one decoded response, one String per slot of the fields array. Members without an
     * initializer start as null, but unpack overwrites every member, so after a call none of them
     * is null.
     */
    class MANAGEPAX_struct
    {
        /**
         * Size of the fields array in unpack, so valid table indices run 0..80. Raising it alone
         * maps nothing new: unpack also needs a new assignment and a new table entry.
         */
        private final static int MEMBER_NUM = 81;

        /**
         * Read by unpack to size the fields array, so every index in pax_manage must be below this
         * count.
         */
        public int getMembernum() {
            return MEMBER_NUM;
        }

        public String command = "";                 //Pax command

        public String version = "";               //Pax version

        public String responseCode = "";            //Pax Response Code

        public String responseMsg = "";          //Pax Response text

        public String sn = "";

        public String varvalue = "";             //variable return

        public String buttonnum = "";            //button pressed number

        public String totallen = "";             //Signature total length
        public String resplen = "";              //Signature final length
        public String signature = "";            //Signature data

        public String pinblock = "";
        public String ksn = "";
        public String entryMode = "";
        public String track1 = "";
        public String track2 = "";
        public String track3 = "";
        public String pan = "";
        public String expiryDate = "";
        public String QRCode = "";
        public String Text = "";
        public String emvData = "";

        public String extData = "";
        public String authorizeResult = "";
        public String signatureFlag = "";
        public String tagList = "";

        public String ModelName = "";
        public String FirmwareVer = "";
        public String MACAddress = "";
        public String NumOfLinesPerScreen = "";
        public String NumOfCharsPerLine = "";

        public String varvalue1 = "";
        public String varvalue2 = "";
        public String varvalue3 = "";
        public String varvalue4 = "";

        public String status = "";               //Card insert status

        public String maskedPan = "";          //Masked PAN

        public String barcodeType = "";        //Barcode Type
        public String barcodeData = "";        //Barcode Data

        public String encryptionTransmissionBlock = "";

        public String additionalPrompt = "";
        public String pinBypassStatus = "";
        /**
         * These members have no default, but unpack sets each of them from the fields array, where
         * unmapped slots hold "".
         */
        public String contactlessTransactionPath;
        public String onlinePINFlag;
        public String signStatus;
        public String labelSelected;
        public String encryptedEMVTLVData;
        public String encryptedSensitiveTLVData;
        public String token;
        public String tokenSN;
        public String blockValue;
        public String checksum;
        public String VASInfo;
        public String safMode;
        public String startDateTime;
        public String endDateTime;
        public String durationInDays;
        public String maxNumber;
        public String totalCeilingAmount;
        public String ceilingAmountPerCardType;
        public String HALOPerCardType = "";
        public String uploadMode;
        public String autoUploadIntervalTime;
        public String deleteSAFConfirmation;
        public String resultData;
        public String availableKeySlotsCount;
        public String masterKeyInfo;
        public String sessionKeyInfo;
        public String desDukptKeyInfo;
        public String sFTPParameter;
        public String uploadStatus;
        public String touchscreen;
        public String pinpadType;
        public String luhnValidationResult;
        public String aesDukptKeyInfo;
        public String hardwareConfigurationBitmap;
        public String customEncryptedData;
        public String customMACInfo;
        public String appActivated;
        public String licenseExpiry;

    }

    /**
     * Rebuilt on every unpack call, so it only ever describes the most recent response.
     */
    private MANAGEPAX_struct m_managepax;
    /**
     * Fallback base folder for signature files. saveSig reads it, so it must be set by unpack
     * before saveSig runs.
     */
    private String appFolder = "";
    /**
     * Preferred signature folder. saveSig uses it as is only when the folder already exists on
     * disk.
     */
    private String SigSaveFolder = "";

    // For each command, the field index that every response item is stored in; {-1} means no fields
    static int[][] pax_manage = {
            {-1},
            {0, 1, 2, 3, 4, 27, 28, 29, 30, 31, 23, 72, 76, 79, 80},
            {-1},
            {0, 1, 2, 3, 5, 32, 33, 34, 35, 23},
            {-1},
            {0, 1, 2, 3, 23},
            {-1},
            {0, 1, 2, 3, 6},
            {-1},
            {0, 1, 2, 3, 7, 8, 9},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 73},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 12, 13, 73},
            {-1},
            {0, 1, 2, 3, 14, 15, 16, 17, 18, 19, 20, 13, 23},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {-1},
            {0, 1, 2, 3, 21},
            {-1},
            {0, 1, 2, 3, 52},
            {-1},
            {0, 1, 2, 3, 24, 25, 42, 12, 13, 22, 23, 73},
            {-1},
            {0, 1, 2, 3, 24, 22, 23},
            {-1},
            {0, 1, 2, 3, 73},
            {-1},
            {0, 1, 2, 3, 22, 23},
            {-1},
            {0, 1, 2, 3, 26, 23},
            {-1},
            {0, 1, 2, 3, 14, 15, 16, 17, 18, 37, 38, 39, 13, 40, 43, 24, 25, 44, 22, 47, 48, 41, 23, 53, 73, 74, 77, 78},
            {-1},
            {0, 1, 2, 3, 23},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 6, 45, 9, 21},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 36},
            {-1},
            {0, 1, 2, 3, 49, 50, 37, 19},
            {-1},
            {0, 1, 2, 3, 46},
            {-1},
            {0, 1, 2, 3, 39, 38},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 51},
            {-1},
            {0, 1, 2, 3, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
            {-1},
            {0, 1, 2, 3, 70, 71},
            {-1},
            {0, 1, 2, 3},
            {-1},
            {0, 1, 2, 3, 65, 13},
            {-1},
            {0, 1, 2, 3, 66, 67, 68, 69, 75},
            {-1},
            {0, 1, 2, 3, 13}
    };


    /**
     * Returns 0 on success or the negative code from saveSig, in which case the VAS, key and MAC
     * parts are left unfilled. iCommand selects a row of pax_manage, and a value outside the table
     * throws ArrayIndexOutOfBoundsException. items[i] belongs to the field whose index sits at
     * position i of that row. The response is filled in place, and later steps overwrite earlier
     * ones (ExpiryDate is set twice).
     */
    public int unpack(int iCommand, String[] items, ManageResponse response, String appDataFolder, String SigSavePath) {
        LogStaticWrapper.getLog().d("unpackManage start");
        // Assign the record
        m_managepax = new MANAGEPAX_struct();
        appFolder = appDataFolder;
        SigSaveFolder = SigSavePath;
        LogStaticWrapper.getLog().d("SigSaveFolder:" + SigSaveFolder);
        // Every slot starts as "", so a field the command does not return ends up empty rather
        // than null.
        int fieldNum = m_managepax.getMembernum();
        String[] fields = new String[fieldNum];
        // Only the shorter of the two counts is mapped. Extra items beyond the row are dropped,
        // and a short reply leaves the remaining fields "". For example, row {0, 1, 2, 3, 6} with
        // six items maps just the first five.
        int length = (items.length < pax_manage[iCommand].length) ? items.length : pax_manage[iCommand].length;
        for (int i = 0; i < fields.length; i++) {
            fields[i] = "";
        }
        for (int i = 0; i < length; i++) {
            // Worked example: with row {0, 1, 2, 3, 7, 8, 9}, items[4], items[5] and items[6] land
            // in fields 7, 8 and 9, which become totallen, resplen and signature.
            int j = pax_manage[iCommand][i];
            // Skips the {-1} marker rows and any index that would fall outside the fields array.
            if (j < 0 || j >= fieldNum) {
                continue;
            }
            fields[j] = items[i];
        }

        // These assignments must stay in step with the slot numbers used in pax_manage. Moving a
        // member to another slot means changing both places.
        m_managepax.command = fields[0];
        m_managepax.version = fields[1];
        m_managepax.responseCode = fields[2];
        m_managepax.responseMsg = fields[3];
        m_managepax.sn = fields[4];
        m_managepax.varvalue = fields[5];
        m_managepax.buttonnum = fields[6];
        m_managepax.totallen = fields[7];
        m_managepax.resplen = fields[8];
        m_managepax.signature = fields[9];
        LogStaticWrapper.getLog().d("signature:" + m_managepax.signature);
        m_managepax.pinblock = fields[12];
        m_managepax.ksn = fields[13];
        m_managepax.entryMode = fields[14];
        m_managepax.track1 = fields[15];
        m_managepax.track2 = fields[16];
        m_managepax.track3 = fields[17];
        m_managepax.pan = fields[18];
        m_managepax.expiryDate = fields[19];
        m_managepax.QRCode = fields[20];
        m_managepax.Text = fields[21];
        m_managepax.emvData = fields[22];
        m_managepax.extData = fields[23];

        m_managepax.authorizeResult = fields[24];
        m_managepax.signatureFlag = fields[25];
        m_managepax.tagList = fields[26];

        m_managepax.ModelName = fields[27];
        m_managepax.FirmwareVer = fields[28];
        m_managepax.MACAddress = fields[29];
        m_managepax.NumOfLinesPerScreen = fields[30];
        m_managepax.NumOfCharsPerLine = fields[31];
        m_managepax.varvalue1 = fields[32];
        m_managepax.varvalue2 = fields[33];
        m_managepax.varvalue3 = fields[34];
        m_managepax.varvalue4 = fields[35];
        m_managepax.status = fields[36];
        m_managepax.maskedPan = fields[37];
        m_managepax.barcodeType = fields[38];
        m_managepax.barcodeData = fields[39];
        m_managepax.encryptionTransmissionBlock = fields[40];
        m_managepax.additionalPrompt = fields[41];
        m_managepax.pinBypassStatus = fields[42];
        m_managepax.contactlessTransactionPath = fields[43];
        m_managepax.onlinePINFlag = fields[44];
        m_managepax.signStatus = fields[45];
        m_managepax.labelSelected = fields[46];
        m_managepax.encryptedEMVTLVData = fields[47];
        m_managepax.encryptedSensitiveTLVData = fields[48];
        m_managepax.token = fields[49];
        m_managepax.tokenSN = fields[50];
        m_managepax.blockValue = fields[51];
        m_managepax.checksum = fields[52];
        m_managepax.VASInfo = fields[53];
        m_managepax.safMode = fields[54];
        m_managepax.startDateTime = fields[55];
        m_managepax.endDateTime = fields[56];
        m_managepax.durationInDays = fields[57];
        m_managepax.maxNumber = fields[58];
        m_managepax.totalCeilingAmount = fields[59];
        m_managepax.ceilingAmountPerCardType = fields[60];
        m_managepax.HALOPerCardType = fields[61];
        m_managepax.uploadMode = fields[62];
        m_managepax.autoUploadIntervalTime = fields[63];
        m_managepax.deleteSAFConfirmation = fields[64];
        m_managepax.resultData = fields[65];
        m_managepax.availableKeySlotsCount = fields[66];
        m_managepax.masterKeyInfo = fields[67];
        m_managepax.sessionKeyInfo = fields[68];
        m_managepax.desDukptKeyInfo = fields[69];
        m_managepax.sFTPParameter = fields[70];
        m_managepax.uploadStatus = fields[71];
        m_managepax.touchscreen = fields[72];
        m_managepax.pinpadType = fields[73];
        m_managepax.luhnValidationResult = fields[74];
        m_managepax.aesDukptKeyInfo = fields[75];
        m_managepax.hardwareConfigurationBitmap = fields[76];
        m_managepax.customEncryptedData = fields[77];
        m_managepax.customMACInfo = fields[78];
        m_managepax.appActivated = fields[79];
        m_managepax.licenseExpiry = fields[80];

        // Copies the struct onto the public response names. Several response fields are renamed
        // here, so the struct name and the response name can differ.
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
        response.AuthorizationResult = m_managepax.authorizeResult;
        response.SignatureFlag = m_managepax.signatureFlag;
        response.TagList = m_managepax.tagList;
        response.ModelName = m_managepax.ModelName;
        // PrimaryFirmVersion and OSVersion both receive the single firmware slot.
        response.PrimaryFirmVersion = m_managepax.FirmwareVer;
        response.OSVersion = m_managepax.FirmwareVer;
        response.MacAddress = m_managepax.MACAddress;
        response.LinesPerScreen = m_managepax.NumOfLinesPerScreen;
        response.CharsPerLine = m_managepax.NumOfCharsPerLine;

        response.VarValue1 = m_managepax.varvalue1;
        response.VarValue2 = m_managepax.varvalue2;
        response.VarValue3 = m_managepax.varvalue3;
        response.VarValue4 = m_managepax.varvalue4;
        response.CardInsertStatus = m_managepax.status;
        response.MaskedPAN = m_managepax.maskedPan;
        response.BarcodeType = m_managepax.barcodeType;
        response.BarcodeData = m_managepax.barcodeData;
        response.EncryptionTransmissionBlock = m_managepax.encryptionTransmissionBlock;
        response.PinBypassStatus = m_managepax.pinBypassStatus;
        response.ContactlessTransactionPath = m_managepax.contactlessTransactionPath;
        response.OnlinePINFlag = m_managepax.onlinePINFlag;
        response.SignStatus = m_managepax.signStatus;
        response.LabelSelected = m_managepax.labelSelected;
        response.EncryptedEMVTLVData = m_managepax.encryptedEMVTLVData;
        response.EncryptedSensitiveTLVData = m_managepax.encryptedSensitiveTLVData;
        response.Token = m_managepax.token;
        response.TokenSN = m_managepax.tokenSN;
        response.BlockValue = m_managepax.blockValue;
        response.Checksum = m_managepax.checksum;

        response.SAFMode = m_managepax.safMode;
        response.StartDateTime = m_managepax.startDateTime;
        response.EndDateTime = m_managepax.endDateTime;
        response.DurationInDays = m_managepax.durationInDays;
        response.MaxNumber = m_managepax.maxNumber;
        response.TotalCeilingAmount = m_managepax.totalCeilingAmount;
        response.CeilingAmountPerCardType = m_managepax.ceilingAmountPerCardType;
        response.HALOPerCardType = m_managepax.HALOPerCardType;
        response.UploadMode = m_managepax.uploadMode;
        response.AutoUploadIntervalTime = m_managepax.autoUploadIntervalTime;
        response.DeleteSAFConfirmation = m_managepax.deleteSAFConfirmation;

        response.ResultData = m_managepax.resultData;
        response.Touchscreen = m_managepax.touchscreen;
        response.PinpadType = m_managepax.pinpadType;
        response.LuhnValidationResult = m_managepax.luhnValidationResult;
        response.HardwareConfigurationBitmap = m_managepax.hardwareConfigurationBitmap;
        // Becomes a list split on '|', or an empty list when the slot is empty.
        response.CustomEncryptedData = unpackCustomEncryptedData(m_managepax.customEncryptedData);
        response.AppActivated = m_managepax.appActivated;
        response.LicenseExpiry = m_managepax.licenseExpiry;

        //unpack Additional
        if (m_managepax.additionalPrompt != null && !"".equals(m_managepax.additionalPrompt)) {
            // 0x1F separates the sub-values of the additional prompt, as it does in ExtData,
            // VASInfo and the DUKPT lists.
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            // Replaces the ExpiryDate copied from slot 19 above, so when an additional prompt is
            // present its first element wins.
            response.ExpiryDate = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 0, 1);
            response.CardHolderName = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 1, 1);
            response.ServiceCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 2, 1);
            response.CVVCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 3, 1);
            response.ZipCode = BaseUnpacker.elementAt(m_managepax.additionalPrompt, sep, 4, 1);
        }

        //unpack ExtData
        if (m_managepax.extData != null && !"".equals(m_managepax.extData)) {
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            // String.split drops trailing empty pieces, so a trailing separator adds no empty
            // entry.
            String subitem[] = m_managepax.extData.split(sep);
            //construct document
            Document document = null;
            // Builds an empty DOM whose single root, ExtData, collects the name=value pairs as
            // child elements for later serialization.
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.newDocument(); // Create from whole cloth
            } catch (ParserConfigurationException e) {
                Log.exceptionLog(e);
            }
            Element stmp;
            Element root = document.createElement("ExtData");
            document.appendChild(root);//set root node

            for (int i = 0; i < subitem.length; i++) {
                String additem = subitem[i];
                // Splits on the first '=' only, so "A=B=C" gives the name A and the value "B=C".
                // Pieces without '=' are skipped entirely.
                int pos = additem.indexOf("=");
                if (pos != -1) {
                    String addname = additem.substring(0, pos);
                    String addvalue = additem.substring(pos + 1);
                    // Every pair is first offered to DeviceInfo and then MultiMerchant by name,
                    // before the specific cases below.
                    setAdditional(addname, addvalue, response);
                    if ("MM_ID".equals(addname)) {
                        stmp = document.createElement("MM_ID");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("MM_NAME".equals(addname)) {
                        stmp = document.createElement("MM_Name");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("APPVERSION".equals(addname)) {
                        stmp = document.createElement("AppVersion");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("APPNAME".equals(addname)) {
                        stmp = document.createElement("AppName");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("WIFIMAC".equals(addname)) {
                        // WIFIMAC is the one known name that goes only onto the response and gets
                        // no XML element.
                        response.WifiMac = addvalue;
                    } else if ("ISSUERSCRIPTRESULTS".equals(addname)) {
                        response.IssuerScriptResults = addvalue;
                        stmp = document.createElement("IssuerScriptResults");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("CVM".equals(addname)) {
                        response.Cvm = addvalue;
                        stmp = document.createElement("CVM");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("TXNPATH".equals(addname)) {
                        response.TxnPath = addvalue;
                        stmp = document.createElement("TXNPATH");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else if ("TXNRESULT".equals(addname)) {
                        response.TxnResult = addvalue;
                        stmp = document.createElement("TXNRESULT");
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    } else {
                        // Any name not listed above becomes an element under its own name,
                        // unchanged.
                        stmp = document.createElement(addname);
                        stmp.appendChild(document.createTextNode(addvalue));
                        root.appendChild(stmp);
                    }
                }
            }
            String constructedString = "";
            TransformerFactory tf = TransformerFactory.newInstance();
            try {
                // Enables the standard secure-processing feature on the transformer factory before
                // the DOM is serialized.
                tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                Transformer transformer = tf.newTransformer();
                DOMSource source = new DOMSource(document);
                transformer.setOutputProperty(OutputKeys.INDENT, "no");
                // The declaration is omitted and indentation is off, so the output is exactly
                // "<ExtData>…</ExtData>" and the fixed offsets below hold.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                PrintWriter pw = new PrintWriter(bout);
                StreamResult result = new StreamResult(pw);
                transformer.transform(source, result);
                // If the transform fails, the exception is logged and constructedString stays "",
                // which the length check below turns into an empty ExtData.
                constructedString = bout.toString("iso-8859-1");
            } catch (TransformerConfigurationException e) {
                Log.exceptionLog(e);
            } catch (IllegalArgumentException e) {
                Log.exceptionLog(e);
            } catch (TransformerException e) {
                Log.exceptionLog(e);
            } catch (UnsupportedEncodingException e) {
                Log.exceptionLog(e);
            }
            // A root with no children serializes as "<ExtData/>", 10 characters, which is under
            // 12, so no pairs yields "".
            if (constructedString.length() < 12) {
                response.ExtData = "";
            } else {
                // Strips the 9-character "<ExtData>" and the 10-character "</ExtData>". For
                // example, "<ExtData><CVM>1</CVM></ExtData>" becomes "<CVM>1</CVM>".
                response.ExtData = constructedString.substring(9, constructedString.length() - 10);
            }
        }

        // unpack signature
        if (m_managepax.signature.length() > 0) {
            String tmpFileName = "";
            StringBuffer tmpSFile = new StringBuffer("");
            // tmpSFile is an out parameter that saveSig fills with the path only on success.
            int iRet = saveSig(m_managepax.totallen, m_managepax.resplen, m_managepax.signature, tmpSFile);
            tmpFileName = tmpSFile.toString();
            if (iRet < 0) {
                LogStaticWrapper.getLog().e("save sig error =" + iRet);
                // Returns before VAS, key and MAC info are parsed, so on a save failure those
                // response fields keep their previous values.
                return iRet;
            }

            response.SigFileName = tmpFileName;
            LogStaticWrapper.getLog().d("TmpSigFileName:" + tmpFileName);
        }
        LogStaticWrapper.getLog().d("SigFileName:" + response.SigFileName);

        // Layout by 0x1F position: VAS code, then VAS data, then NDEF data. Pieces after the third
        // are ignored.
        if (m_managepax.VASInfo != null && !"".equals(m_managepax.VASInfo)) {
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            String subitem[] = m_managepax.VASInfo.split(sep);
            for (int i = 0; i < subitem.length; i++) {
                switch (i) {
                    case 0:
                        response.VASResponseInfo.VASCode = subitem[0];
                        break;
                    case 1:
                        String itemValue = subitem[1];
                        String[] tempItems;
                        // Inside the second piece, 0x1E separates several VAS data entries, and a
                        // single entry becomes a one-element array.
                        char szDelList2[] = {0x1E};
                        sep = new String(szDelList2, 0, 1);
                        if (itemValue.contains(sep)) {
                            tempItems = itemValue.split(sep);
                        } else {
                            tempItems = new String[]{itemValue};
                        }
                        response.VASResponseInfo.VASData = tempItems;
                        break;
                    case 2:
                        response.VASResponseInfo.NDEFData = subitem[2];
                        break;
                    default:
                        break;
                }
            }
        }


        // A comma list of counts in the order master, session, DES DUKPT, AES DUKPT. Values after
        // the fourth are ignored, and a shorter list leaves the later counts untouched.
        if (!PaxStringUtil.isEmpty(m_managepax.availableKeySlotsCount)) {
            String[] counts = m_managepax.availableKeySlotsCount.split(",");
            for (int i = 0; i < counts.length; i++) {
                switch (i) {
                    case 0:
                        response.GetPEDInfoResponse.MasterAvailableKeySlotCount = counts[0];
                        break;
                    case 1:
                        response.GetPEDInfoResponse.SessionAvailableKeySlotCount = counts[1];
                        break;
                    case 2:
                        response.GetPEDInfoResponse.DUKPTAvailableKeySlotCount = counts[2];
                        break;
                    case 3:
                        response.GetPEDInfoResponse.AESDUKPTAvailableKeySlotCount = counts[3];
                        break;
                }
            }

        }

        // The master key info is a 0x1F list of "slot,KCV" pairs, appended to TMK.
        if (!PaxStringUtil.isEmpty(m_managepax.masterKeyInfo)) {
            setMasterSessionKeyInfo(m_managepax.masterKeyInfo, response.GetPEDInfoResponse.TMK);
        }

        if (!PaxStringUtil.isEmpty(m_managepax.sessionKeyInfo)) {
            // 0x1D splits the session info into up to three groups, for TPK, TAK and TDK in that
            // order. Each group is itself a 0x1F list of "slot,KCV" pairs.
            char szDelList[] = {0x1D};
            String sep = new String(szDelList, 0, 1);
            String[] keys = m_managepax.sessionKeyInfo.split(sep);
            for (int i = 0; i < keys.length; i++) {
                switch (i) {
                    case 0:
                        setMasterSessionKeyInfo(keys[0], response.GetPEDInfoResponse.TPK);
                        break;
                    case 1:
                        setMasterSessionKeyInfo(keys[1], response.GetPEDInfoResponse.TAK);
                        break;
                    case 2:
                        setMasterSessionKeyInfo(keys[2], response.GetPEDInfoResponse.TDK);
                        break;
                }
            }
        }

        if (!PaxStringUtil.isEmpty(m_managepax.desDukptKeyInfo)) {
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            String subitem[] = m_managepax.desDukptKeyInfo.split(sep);
            // Each 0x1F piece is "slot,KSN,KCV" and adds one entry. Missing trailing parts become
            // "", so "3" gives slot 3 with an empty KSN and KCV.
            for (String item : subitem) {
                String[] key = item.split(",");
                ManageResponse.DUKPTKeyInfo dukptKeyInfo = new ManageResponse.DUKPTKeyInfo();
                dukptKeyInfo.KeySlot = key.length >= 1 ? key[0] : "";
                dukptKeyInfo.KSN = key.length >= 2 ? key[1] : "";
                dukptKeyInfo.KCV = key.length >= 3 ? key[2] : "";
                response.GetPEDInfoResponse.DUKPTKey.add(dukptKeyInfo);
            }
        }

        // Same "slot,KSN,KCV" layout as the DES list above, but the entries go to AESDUKPTKey.
        if (!PaxStringUtil.isEmpty(m_managepax.aesDukptKeyInfo)) {
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            String subitem[] = m_managepax.aesDukptKeyInfo.split(sep);
            for (String item : subitem) {
                String[] key = item.split(",");
                ManageResponse.DUKPTKeyInfo dukptKeyInfo = new ManageResponse.DUKPTKeyInfo();
                dukptKeyInfo.KeySlot = key.length >= 1 ? key[0] : "";
                dukptKeyInfo.KSN = key.length >= 2 ? key[1] : "";
                dukptKeyInfo.KCV = key.length >= 3 ? key[2] : "";
                response.GetPEDInfoResponse.AESDUKPTKey.add(dukptKeyInfo);
            }
        }

        // The first 0x1F piece becomes Data and the second becomes KSN. A missing piece becomes
        // "".
        if (!PaxStringUtil.isEmpty(m_managepax.customMACInfo)) {
            char szDelList[] = {0x1F};
            String sep = new String(szDelList, 0, 1);
            String subitem[] = m_managepax.customMACInfo.split(sep);
            response.CustomMACInfo.Data = subitem.length >= 1 ? subitem[0] : "";
            response.CustomMACInfo.KSN = subitem.length >= 2 ? subitem[1] : "";
        }

        // Reached only when no signature was present or saveSig succeeded.
        return 0;
    }

    /**
     * Returns an immutable empty list for an empty input. Otherwise Arrays.asList gives a
     * fixed-size list over the split array, so callers cannot add to it. "a|b" yields [a, b].
     */
    private List<String> unpackCustomEncryptedData(String customEncryptedData) {
        if (PaxStringUtil.isEmpty(customEncryptedData)) {
            return Collections.emptyList();
        }
        // '|' is a regex metacharacter, so it is escaped for split.
        String[] data = customEncryptedData.split("\\|");
        return Arrays.asList(data);
    }

    /**
     * Appends one entry per 0x1F piece to the list it is given, so repeated calls accumulate.
     * "1,AB" then 0x1F then "2" yields slot 1 with KCV AB and slot 2 with an empty KCV.
     */
    private void setMasterSessionKeyInfo(String keyStr, List<ManageResponse.MasterSessionKeyInfo> list) {
        char szDelList[] = {0x1F};
        String sep = new String(szDelList, 0, 1);
        String subitem[] = keyStr.split(sep);
        for (String item : subitem) {
            String[] key = item.split(",");
            ManageResponse.MasterSessionKeyInfo masterSessionKeyInfo = new ManageResponse.MasterSessionKeyInfo();
            masterSessionKeyInfo.KeySlot = key.length >= 1 ? key[0] : "";
            masterSessionKeyInfo.KCV = key.length >= 2 ? key[1] : "";
            list.add(masterSessionKeyInfo);
        }
    }

    /**
     * Offers one ExtData pair first to DeviceInfo and then to MultiMerchant, stopping at the first
     * for which setObjectValue returns true. A pair that neither accepts is simply not stored
     * here.
     */
    private void setAdditional(String itemName, String itemValue, ManageResponse resp) {
        if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.DeviceInfo)) {
            return;
        } else if (BaseUnpacker.setObjectValue(itemName, itemValue, resp.MultiMerchant)) {
            return;
        }
    }

    /**
     * Writes the signature text to a new .sig file and puts its full path into tmpFileName.
     * Returns 0 on success, -1 if creating or opening the file fails, -2 if the signature folder
     * is missing and appFolder is empty, and -3 if the signature folder is missing and appFolder
     * does not exist.
     */
    private int saveSig(String totallen, String resplen, String signature, StringBuffer tmpFileName) {
        String folder;
        // An existing SigSaveFolder is used directly. Only when it is missing does the code fall
        // back to appFolder plus "img/receipt/".
        File tmpFolder1 = new File(SigSaveFolder);
        if (!tmpFolder1.exists()) {
            if (appFolder.length() == 0) {
                return -2;// No app folder to fall back on
            }
            File tmpFolder = new File(appFolder);
            if (!tmpFolder.exists()) {
                LogStaticWrapper.getLog().e("The sig save path invalid");
                return -3;// The sig save path is invalid
            } else {
                // Adds a separator only when the base does not already end in '/' or '\', so "app"
                // and "app/" both give "app/img/receipt/".
                if (appFolder.endsWith("/") || appFolder.endsWith("\\") || appFolder.length() <= 0)
                    folder = appFolder + "img/receipt/";
                else
                    folder = appFolder + "/img/receipt/";
            }
        } else {
            // Makes sure the folder ends in a separator, because file names are built by plain
            // concatenation.
            if (SigSaveFolder.endsWith("/") || SigSaveFolder.endsWith("\\") || SigSaveFolder.length() <= 0)
                folder = SigSaveFolder;
            else
                folder = SigSaveFolder + "/";
        }
        // Creates any missing directories, such as the img/receipt fallback path.
        File fileDis = new File(folder);
        fileDis.mkdirs();

        FileWriter resultFile = null;
        PrintWriter myFile = null;
        String fileName, time;
        Date now = new Date();
        // The name is the current local time to the second, so two saves within the same second
        // need the suffix loop below.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        time = df.format(now);
        fileName = folder + time + ".sig";
        File file = new File(fileName);
        int i = 0;
        // Tries <time>_0.sig, <time>_1.sig and so on until an unused name is found, so an existing
        // file is never overwritten.
        while (file.exists()) {
            fileName = folder + time + "_" + i + ".sig";
            file = new File(fileName);
            i++;
        }

        // Failure to create the file returns -1 before tmpFileName is touched.
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return -1;
        }
        // Any text already in the file is replaced by the full signature string.
        try {
            resultFile = new FileWriter(fileName);

        } catch (IOException e) {
            Log.exceptionLog(e);
            return -1;
        } finally {
            if (resultFile != null) {
                myFile = new PrintWriter(resultFile);
                myFile.print(signature);
                myFile.flush();
                myFile.close();
                try {
                    resultFile.close();
                } catch (IOException e) {
                    Log.exceptionLog(e);
                }
            }
        }

        int Alength;
        Alength = tmpFileName.length();
        // Clears the caller's buffer and puts the new path in it.
        tmpFileName.delete(0, Alength);
        tmpFileName.append(fileName);

        // Success. tmpFileName now holds the path of the written file.
        return 0;
    }
}
