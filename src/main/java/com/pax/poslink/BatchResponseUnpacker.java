/*
 * Turns the positional fields of a batch reply into a filled BatchResponse and an XML fragment
 * stored in its ExtData. unpackBatch first places the incoming strings into fixed raw slots using
 * fieldIndexMap, chosen by transaction type. It then splits some slots into sub-fields by '=' or
 * by the 0x1F separator. Next it walks fieldSpecs row by row, picking a whole slot or one
 * sub-field and passing it to setResponseField, which writes it to the matching BatchResponse
 * property. KEY=VALUE entries from slot 19 go to MultiMerchant and to a few response fields or XML
 * elements, and the XML built along the way is serialized and stripped of its root tags to form
 * ExtData.
 */
package com.pax.poslink;

import com.pax.poslink.internal.BaseUnpacker;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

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

/**
 * Holds the two lookup tables and the raw slots of the last call. fieldIndexMap, the table above,
 * is indexed by transaction type 0 to 13. Each even type maps to {-1}, so no incoming data is
 * kept, every slot stays empty and every response field named in fieldSpecs is set to an empty
 * string. For type 1, incoming positions 0 to 9 land in slots 0 to 9 and positions 10 to 19 land
 * in slots 19 to 28. Type 13 keeps only positions 0 to 4, placed in slots 0, 1, 2, 3 and 20.
 */
class BatchResponseUnpacker {
 
  /* Per transaction type: slot in the raw field array for each position of the incoming data */
  static int[][] fieldIndexMap = { 
    new int[] { -1 }, 
    new int[] {0,1,2,3,4,5,6,7,8,9,0x13,0x14,0x15,0x16,0x17,0x18,0x19,0x1A,0x1B,0x1C },
    new int[] { -1 }, 
    new int[] {0,1,2,3,4,0x0A,0x0B,7,8,9,0x13,0x14 },
    new int[] { -1 },
    new int[] {0,1,2,3,0x13,0x14 },
    new int[] { -1 },
    new int[] {0,1,2,3,4,0x0A,0x0B,7,8,9,0x13,0x14 },
    new int[] { -1 },
    new int[] {0,1,2,3,0x0C,0x0D,7,0x0E,0x0F,0x10,0x11,0x14 },
    new int[] { -1 },
    new int[] {0,1,2,3,0x12,0x14 },
    new int[] { -1 },
    new int[] {0,1,2,3,0x14 } 
  };
    
  /**
   * Each row drives one step of the unpacking loop. Column 0 is the id passed to setResponseField,
   * column 1 the raw slot, column 2 the sub-field index into that slot's split array, column 3 the
   * format ordinal, column 4 non-zero to keep the value out of setResponseField, and column 5 zero
   * to skip the row. Row {0x02, 0x05, 0x00} takes the first '='-separated part of slot 5, so slot
   * 5 "3=1=0=0=0=0=0=2" gives CreditCount "3", and row {0x30, 0x05, 0x07} gives QRCodeCount "2". A
   * row with a sub-field index must name a slot that unpackBatch splits, or the lookup reads a
   * null array.
   */
  static int[][] fieldSpecs = new int[][] 
  {
    /* Response field, raw field, sub-field (-1: whole raw field), field type, skip setting, enabled, unused, unused */
    new int[] { 0x00, 0x02, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x01, 0x03, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x02, 0x05, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x04, 0x05, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x06, 0x05, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x08, 0x05, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0A, 0x05, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0C, 0x05, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0E, 0x05, 0x06, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x30, 0x05, 0x07, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x03, 0x06, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x05, 0x06, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x07, 0x06, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x09, 0x06, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0B, 0x06, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0D, 0x06, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x0F, 0x06, 0x06, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x31, 0x06, 0x07, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x10, 0x07, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x11, 0x08, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x12, 0x09, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x13, 0x04, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x14, 0x04, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x15, 0x04, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x16, 0x04, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x17, 0x04, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x18, 0x04, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x19, 0x0B, -1, POSLinkCommon.FieldFormat.USS.ordinal(), 1, 1, -1, -1 },
    new int[] { 0x1A, 0x0C, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x1B, 0x0D, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x1C, 0x0E, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x1D, 0x0F, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x1E, 0x10, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x1F, 0x11, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x20, 0x12, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x23, 0x14, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x24, 0x14, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x25, 0x14, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x26, 0x14, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x27, 0x14, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x28, 0x14, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x29, 0x14, 0x06, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2A, 0x14, 0x07, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2B, 0x14, 0x08, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2C, 0x14, 0x09, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2D, 0x14, 0x0A, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2E, 0x14, 0x0B, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x2F, 0x14, 0x0C, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x32, 0x15, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x33, 0x16, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x34, 0x17, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x35, 0x18, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x36, 0x19, -1, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x37, 0x1A, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x38, 0x1A, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x39, 0x1A, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3A, 0x1A, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3B, 0x1A, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3C, 0x1A, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3D, 0x1B, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3E, 0x1B, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x3F, 0x1B, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x40, 0x1B, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x41, 0x1B, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x42, 0x1B, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x43, 0x1C, 0x00, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x44, 0x1C, 0x01, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x45, 0x1C, 0x02, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x46, 0x1C, 0x03, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x47, 0x1C, 0x04, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x48, 0x1C, 0x05, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x49, 0x1C, 0x06, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4A, 0x1C, 0x07, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4B, 0x1C, 0x08, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4C, 0x1C, 0x09, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4D, 0x1C, 0x0A, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4E, 0x1C, 0x0B, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 },
    new int[] { 0x4F, 0x1C, 0x0C, POSLinkCommon.FieldFormat.COPY.ordinal(), 0, 1, -1, -1 }
  };
  
  /**
   * Replaced at the start of every unpackBatch call, so it holds only the slots of the most recent
   * reply.
   */
  private BatchResponseUnpacker.RawBatchFields rawFields = null;
  
  /**
   * Writes one value to the BatchResponse property chosen by its id. Ids come from column 0 of
   * fieldSpecs, except 30, 31, 33 and 34, which come from the multi-merchant loop. An id with no
   * case, such as 0x19, is ignored. Ids 0x23 to 0x2F and 0x43 to 0x4F write into TORResponseInfo
   * and MerchantTotals, so those objects must already exist on batchResponse.
   */
  private void setResponseField(int fieldIndex, String fieldValue, BatchResponse batchResponse) {  
    switch(fieldIndex) {
      case 0x00:
        batchResponse.ResultCode = fieldValue;
        break;
      case 0x01:
        batchResponse.ResultTxt = fieldValue;
        break;
      case 0x02:
        batchResponse.CreditCount = fieldValue;
        break;
      case 0x03:
        batchResponse.CreditAmount = fieldValue;
        break;
      case 0x04:
        batchResponse.DebitCount = fieldValue;
        break;
      case 0x05:
        batchResponse.DebitAmount = fieldValue;
        break;
      case 0x06:
        batchResponse.EBTCount = fieldValue;
        break;
      case 0x07:
        batchResponse.EBTAmount = fieldValue;
        break;
      case 0x08:
        batchResponse.GiftCount = fieldValue;
        break;
      case 0x09:
        batchResponse.GiftAmount = fieldValue;
        break;
      case 0x0A:
        batchResponse.LoyaltyCount = fieldValue;
        break;
      case 0x0B:
        batchResponse.LoyaltyAmount = fieldValue;
        break;
      case 0x0C:
        batchResponse.CashCount = fieldValue;
        break;
      case 0x0D:
        batchResponse.CashAmount = fieldValue;
        break;
      case 0x0E:
        batchResponse.CHECKCount = fieldValue;
        break;
      case 0x0F:
        batchResponse.CHECKAmount = fieldValue;
        break;
      case 0x10:
        batchResponse.Timestamp = fieldValue;
        break;
      case 0x11:
        batchResponse.TID = fieldValue;
        break;
      case 0x12:
        batchResponse.MID = fieldValue;
        break;
      case 0x13:
        batchResponse.HostTraceNum = fieldValue;
        break;
      case 0x14:
        batchResponse.BatchNum = fieldValue;
        break;
      case 0x15:
        batchResponse.AuthCode = fieldValue;
        break;
      case 0x16:
        batchResponse.HostCode = fieldValue;
        break;
      case 0x17:
        batchResponse.HostResponse = fieldValue;
        break;
      case 0x18:
        batchResponse.Message = fieldValue;
        break;
      case 0x1A:
        batchResponse.SAFTotalCount = fieldValue;
        break;
      case 0x1B:
        batchResponse.SAFTotalAmount = fieldValue;
        break;
      case 0x1C:
        batchResponse.SAFUploadedCount = fieldValue;
        break;
      case 0x1D:
        batchResponse.SAFUploadedAmount = fieldValue;
        break;
      case 0x1E:
        batchResponse.SAFFailedCount = fieldValue;
        break;
      case 0x1F:
        batchResponse.SAFFailedTotal = fieldValue;
        break;
      case 0x20:
        batchResponse.SAFDeletedCount = fieldValue;
        break;
      case 0x21:
        batchResponse.BatchFailedRefNum = fieldValue;
        break;
      case 0x22:
        batchResponse.BatchFailedCount = fieldValue;
        break;
      case 0x23:
        batchResponse.TORResponseInfo.RecordType = fieldValue;
        break;
      case 0x24:
        batchResponse.TORResponseInfo.ReversalTimeStamp = fieldValue;
        break;
      case 0x25:
        batchResponse.TORResponseInfo.HostResponseCode = fieldValue;
        break;
      case 0x26:
        batchResponse.TORResponseInfo.HostResponseMessage = fieldValue;
        break;
      case 0x27:
        batchResponse.TORResponseInfo.HostReferenceNumber = fieldValue;
        break;
      case 0x28:
        batchResponse.TORResponseInfo.GatewayTransactionID = fieldValue;
        break;
      case 0x29:
        batchResponse.TORResponseInfo.OrigAmount = fieldValue;
        break;
      case 0x2A:
        batchResponse.TORResponseInfo.MaskedPAN = fieldValue;
        break;
      case 0x2B:
        batchResponse.TORResponseInfo.BatchNo = fieldValue;
        break;
      case 0x2C:
        batchResponse.TORResponseInfo.ReversalAuthCode = fieldValue;
        break;
      case 0x2D:
        batchResponse.TORResponseInfo.OrigTransType = fieldValue;
        break;
      case 0x2E:
        batchResponse.TORResponseInfo.OrigTransDateTime = fieldValue;
        break;
      case 0x2F:
        batchResponse.TORResponseInfo.OrigTransAuthCode = fieldValue;
        break;
      case 0x30:
        batchResponse.QRCodeCount = fieldValue;
        break;
      case 0x31:
        batchResponse.QRCodeAmount = fieldValue;
        break;
      case 0x32:
        batchResponse.HostSettledAmount = fieldValue;
        break;
      case 0x33:
        batchResponse.HostSettledCount = fieldValue;
        break;
      case 0x34:
        batchResponse.HostSettledReturnAmount = fieldValue;
        break;
      case 0x35:
        batchResponse.HostSettledReturnCount = fieldValue;
        break;
      case 0x36:
        // The tax string is parsed by TotalTax.unpack; when that returns null the property keeps
        // whatever it held before.
        TotalTax totalTaxInfo = TotalTax.unpack(fieldValue);
        if(totalTaxInfo != null) 
          batchResponse.TotalTax = totalTaxInfo;
        break;
      case 0x37:
        batchResponse.CreditTipAmount = fieldValue;
        break;
      case 0x38:
        batchResponse.DebitTipAmount = fieldValue;
        break;
      case 0x39:
        batchResponse.GiftTipAmount = fieldValue;
        break;
      case 0x3A:
        batchResponse.LoyaltyTipAmount = fieldValue;
        break;
      case 0x3B:
        batchResponse.CashTipAmount = fieldValue;
        break;
      case 0x3C:
        batchResponse.QRCodeTipAmount = fieldValue;
        break;
      case 0x3D:
        batchResponse.CreditTipCount = fieldValue;
        break;
      case 0x3E:
        batchResponse.DebitTipCount = fieldValue;
        break;
      case 0x3F:
        batchResponse.GiftTipCount = fieldValue;
        break;
      case 0x40:
        batchResponse.LoyaltyTipCount = fieldValue;
        break;
      case 0x41:
        batchResponse.CashTipCount = fieldValue;
        break;
      case 0x42:
        batchResponse.QRCodeTipCount = fieldValue;
        break;
      case 0x43:
        batchResponse.MerchantTotals.MID = fieldValue;
        break;
      case 0x44:
        batchResponse.MerchantTotals.TID = fieldValue;
        break;
      case 0x45:
        // Expects exactly eight '='-separated amounts in the order assigned below; any other count
        // leaves all eight MerchantTotals amounts unchanged. String.split drops trailing empty
        // parts, so "1=2=3=4=5=6=7=" yields seven parts and is ignored.
        String[] amounts = fieldValue.split("=");
        if(amounts.length == 8) {
          batchResponse.MerchantTotals.CreditAmount = amounts[0];
          batchResponse.MerchantTotals.DebitAmount = amounts[1];
          batchResponse.MerchantTotals.EBTAmount = amounts[2];
          batchResponse.MerchantTotals.GiftAmount = amounts[3];
          batchResponse.MerchantTotals.LoyaltyAmount = amounts[4];
          batchResponse.MerchantTotals.CashAmount = amounts[5];
          batchResponse.MerchantTotals.CHECKAmount = amounts[6];
          batchResponse.MerchantTotals.QRCodeAmount = amounts[7];
        }
        break;
      case 0x46:
        // Same rule as the amounts: exactly eight counts, or nothing is written.
        String[] counts = fieldValue.split("=");
        if (counts.length == 8) {
          batchResponse.MerchantTotals.CreditCount = counts[0];
          batchResponse.MerchantTotals.DebitCount = counts[1];
          batchResponse.MerchantTotals.EBTCount = counts[2];
          batchResponse.MerchantTotals.GiftCount = counts[3];
          batchResponse.MerchantTotals.LoyaltyCount = counts[4];
          batchResponse.MerchantTotals.CashCount = counts[5];
          batchResponse.MerchantTotals.CHECKCount = counts[6];
          batchResponse.MerchantTotals.QRCodeCount = counts[7];
        }
        break;
      case 0x47:
        // Tip amounts cover six tender types with no EBT or CHECK entry, so exactly six parts are
        // required.
        String[] tipAmounts = fieldValue.split("=");
        if (tipAmounts.length == 6) {
          batchResponse.MerchantTotals.CreditTipAmount = tipAmounts[0];
          batchResponse.MerchantTotals.DebitTipAmount = tipAmounts[1];
          batchResponse.MerchantTotals.GiftTipAmount = tipAmounts[2];
          batchResponse.MerchantTotals.LoyaltyTipAmount = tipAmounts[3];
          batchResponse.MerchantTotals.CashTipAmount = tipAmounts[4];
          batchResponse.MerchantTotals.QRCodeTipAmount = tipAmounts[5];
        }
        break;
      case 0x48:
        // Exactly six tip counts, in the same tender order as the tip amounts, or none are set.
        String[] tipCounts = fieldValue.split("=");
        if (tipCounts.length == 6) {
          batchResponse.MerchantTotals.CreditTipCount = tipCounts[0];
          batchResponse.MerchantTotals.DebitTipCount = tipCounts[1];
          batchResponse.MerchantTotals.GiftTipCount = tipCounts[2];
          batchResponse.MerchantTotals.LoyaltyTipCount = tipCounts[3];
          batchResponse.MerchantTotals.CashTipCount = tipCounts[4];
          batchResponse.MerchantTotals.QRCodeTipCount = tipCounts[5];
        }
        break;
      case 0x49:
        // Parsed the same way as id 0x36 but stored on MerchantTotals; a null result keeps the old
        // value.
        TotalTax mTotalTaxInfo = TotalTax.unpack(fieldValue);
        if(mTotalTaxInfo != null) 
          batchResponse.MerchantTotals.TotalTax = mTotalTaxInfo;
        break;
      case 0x4A:
        batchResponse.MerchantTotals.HostSettledAmount = fieldValue;
        break;
      case 0x4B:
        batchResponse.MerchantTotals.HostSettledCount = fieldValue;
        break;
      case 0x4C:
        batchResponse.MerchantTotals.HostSettledReturnAmount = fieldValue;
        break;
      case 0x4D:
        batchResponse.MerchantTotals.HostSettledReturnCount = fieldValue;
        break;
      case 0x4E:
        batchResponse.MerchantTotals.HostResponseCode = fieldValue;
        break;
      case 0x4F:
        batchResponse.MerchantTotals.HostResponseMessage = fieldValue;
        break;
    }
  }
   
  /**
   * Fills batchResponse from rawDataArr, the positional fields of a reply for transaction type
   * transType. Returns 0, or -1 as soon as a fieldSpecs row has a negative raw slot or a format
   * other than 0 or 6. transType must index fieldIndexMap, so it must be 0 to 13. Fields set
   * before an early -1 return stay set. The steps depend on their order: slots are filled, then
   * split, then the spec loop writes response fields, then slot 19 entries may overwrite some of
   * them, and last the XML built by both loops becomes ExtData.
   */
  public int unpackBatch(int transType, String[] rawDataArr, BatchResponse batchResponse)
  {
    int i = 0;
    
    // A fresh holder per call, so nothing from a previous reply carries over.
    rawFields = new RawBatchFields();
    
    // Every slot starts as an empty string, so a slot the transaction type never maps, or that
    // rawDataArr is too short to reach, yields "" rather than null and can be split without a null
    // check.
    String[] fieldsArr = new String[rawFields.getFieldCount()];  
    
    // Only as many positions as both the data and the map provide are used; for type 3 with 15
    // incoming strings, total is 12 and the last three strings are dropped.
    int total = rawDataArr.length < fieldIndexMap[transType].length ? rawDataArr.length : fieldIndexMap[transType].length;
      
    for (i = 0; i < fieldsArr.length; i++) {
      fieldsArr[i] = "";
    }

    for (i = 0; i < total; i++) {
      int index = fieldIndexMap[transType][i];
      // A negative entry, such as the {-1} of the even types, marks a position to discard; the
      // upper bound stops a map entry from writing past the last slot.
      if ((index >= 0) && (index < fieldsArr.length)) {
        fieldsArr[index] = rawDataArr[i];
      }
    }
    
    // Copies slots 0 to 28 into rawFields so they stay readable after the call; the rest of the
    // method works from fieldsArr directly.
    rawFields.rawField0 = fieldsArr[0];
    rawFields.rawField1 = fieldsArr[1];
    rawFields.rawField2 = fieldsArr[2];
    rawFields.rawField3 = fieldsArr[3];
    rawFields.rawField4 = fieldsArr[4];
    rawFields.rawField5 = fieldsArr[5];
    rawFields.rawField6 = fieldsArr[6];
    rawFields.rawField7 = fieldsArr[7];
    rawFields.rawField8 = fieldsArr[8];
    rawFields.rawField9 = fieldsArr[9];
    rawFields.rawField10 = fieldsArr[10];
    rawFields.rawField11 = fieldsArr[11];
    rawFields.rawField12 = fieldsArr[12];
    rawFields.rawField13 = fieldsArr[13];
    rawFields.rawField14 = fieldsArr[14];
    rawFields.rawField15 = fieldsArr[15];
    rawFields.rawField16 = fieldsArr[16];
    rawFields.rawField17 = fieldsArr[17];
    rawFields.rawField18 = fieldsArr[18];
    rawFields.rawField19 = fieldsArr[19];
    rawFields.rawField20 = fieldsArr[20];
    rawFields.rawField21 = fieldsArr[21];
    rawFields.rawField22 = fieldsArr[22];
    rawFields.rawField23 = fieldsArr[23];
    rawFields.rawField24 = fieldsArr[24];
    rawFields.rawField25 = fieldsArr[25];
    rawFields.rawField26 = fieldsArr[26];
    rawFields.rawField27 = fieldsArr[27];
    rawFields.rawField28 = fieldsArr[28];

    Document document = null;
    Element rootElement = null;

    try {
      // A failure to create the builder is only logged, leaving document and rootElement null.
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
      document = builder.newDocument();      
    } catch (ParserConfigurationException e) {
      Log.exceptionLog(e);
    }

    if (document != null) {
      // Every generated element hangs under this root, whose tags are cut off again at the end.
      rootElement = document.createElement("ExtData");
      document.appendChild(rootElement);
    }
    
    // "\037" is the octal escape for the 0x1F separator between entries, while '=' separates the
    // parts inside a slot.
    final String ENTRY_DELIMITER = "\037";
    final String KEY_VAL_DELIMITER = "=";

    // Indexed by raw slot. Only slots 4, 5, 6, 19, 20, 26, 27 and 28 get an array: the slots that
    // fieldSpecs rows with a sub-field index point at, plus slot 19 for the multi-merchant loop.
    String[][] splitStrArr = new String[29][];

    // Splitting an empty slot yields one empty string, so sub-field 0 reads "" and higher
    // sub-fields fail the length check and also stay "".
    splitStrArr[4] = fieldsArr[4].split(ENTRY_DELIMITER);
    splitStrArr[5] = fieldsArr[5].split(KEY_VAL_DELIMITER);
    splitStrArr[6] = fieldsArr[6].split(KEY_VAL_DELIMITER);
    
    splitStrArr[19] = fieldsArr[19].split(ENTRY_DELIMITER);
    splitStrArr[20] = fieldsArr[20].split(ENTRY_DELIMITER);
    
    splitStrArr[26] = fieldsArr[26].split(KEY_VAL_DELIMITER);
    splitStrArr[27] = fieldsArr[27].split(KEY_VAL_DELIMITER);
    splitStrArr[28] = fieldsArr[28].split(ENTRY_DELIMITER);

    for (i = 0; i < fieldSpecs.length; i++) {
      String fieldValue = "";

      // Every row in fieldSpecs has 1 in column 5, so no row is skipped here.
      if(0 == fieldSpecs[i][5])
        continue;

      // A sub-field is taken only when the split produced enough parts; if slot 4 holds two
      // 0x1F-separated entries, rows asking for sub-fields 2 to 5 get "".
      if(fieldSpecs[i][2] >= 0 && fieldSpecs[i][1] >=0) { //use index 02
        if(splitStrArr[fieldSpecs[i][1]].length > fieldSpecs[i][2])
          fieldValue = splitStrArr[fieldSpecs[i][1]][fieldSpecs[i][2]];
      }
      else if(fieldSpecs[i][1] < 0){
        // Any row with a negative raw slot ends the method here with -1, whatever its sub-field
        // index.
        LogStaticWrapper.getLog().e("unpackBatch program error");
        return -1;
      }
      else {
        // A sub-field index of -1 takes the whole slot string.
        fieldValue = fieldsArr[fieldSpecs[i][1]];
      }

      // Column 3 is compared with the literal values 0 and 6; a row whose format ordinal matches
      // neither makes the whole method return -1.
      switch(fieldSpecs[i][3]) {
        case 0: //String, used as is
          break;
        case 6: //String. split with '0x1f'
          // Each 0x1F-separated entry of the value becomes a Line element under the root, in
          // order; an empty value adds nothing.
          if(fieldValue.length() > 0) {
            String[] fieldTmpArr = fieldValue.split(ENTRY_DELIMITER);
            for (int j=0; j < fieldTmpArr.length; j++) {
              Element e = document.createElement("Line");
              e.appendChild(document.createTextNode(fieldTmpArr[j]));
              rootElement.appendChild(e);
            }
          }
          break;
        default:
          return -1;
      }
      
      // A row with a non-zero skip setting, like the one for raw slot 11, contributes only through
      // the format step above and never reaches setResponseField.
      if(0 == fieldSpecs[i][4]) {
        setResponseField(fieldSpecs[i][0], fieldValue, batchResponse);
      }
    }
    
    // Slot 19 carries 0x1F-separated KEY=VALUE entries. Each is split at its first '=', so a value
    // may itself contain '=', and an entry without '=' is skipped. This loop runs after the spec
    // loop, so SAFFAILEDCOUNT and SAFFAILEDTOTAL here overwrite the values that rows 0x1E and 0x1F
    // took from slots 16 and 17.
    String[] fieldTmpArr = splitStrArr[19];
    for (i = 0; i < fieldTmpArr.length; i++) {
      String str = fieldTmpArr[i];
      int indexOfEqual = str.indexOf("=");
      if (indexOfEqual != -1) {
        String key = str.substring(0, indexOfEqual);
        String value = str.substring(indexOfEqual + 1);
        // Every keyed entry is handed to MultiMerchant first, whatever else is done with it below.
        BaseUnpacker.setObjectValue(key, value, batchResponse.MultiMerchant);
        if ("SAFFAILEDCOUNT".equals(key))
        {
          // Ids 30, 31, 33 and 34 are 0x1E, 0x1F, 0x21 and 0x22, which set SAFFailedCount,
          // SAFFailedTotal, BatchFailedRefNum and BatchFailedCount; these four keys add no XML
          // element.
          setResponseField(30,value, batchResponse);
        } else if ("SAFFAILEDTOTAL".equals(key))
        {
          setResponseField(31,value, batchResponse);
        } else if ("FAILEDTRANSNO".equals(key))
        {
          setResponseField(33,value, batchResponse);
        } else if ("FAILEDCOUNT".equals(key))
        {
          setResponseField(34,value, batchResponse);
        } else if ("MM_NAME".equals(key))
        {
          // MM_NAME is the only key renamed in the XML, to MM_Name.
          Element e = document.createElement("MM_Name");
          e.appendChild(document.createTextNode(value));
          rootElement.appendChild(e);
        } else {
          // Any other key becomes an element of the same name, so keys must be valid XML names;
          // otherwise createElement throws a DOMException, which nothing here catches.
          Element e = document.createElement(key);
          e.appendChild(document.createTextNode(value));
          rootElement.appendChild(e);
        }
      }
    }

    // Stays empty if serialization fails, and the final length check then gives an empty ExtData.
    // The offsets 9 and 10 used at the end are the lengths of "<ExtData>" and "</ExtData>", so
    // "<ExtData><Line>a</Line></ExtData>" becomes "<Line>a</Line>". An empty root serializes as
    // the 10-character self-closing tag, which falls under the length-12 check.
    String response = "";
    TransformerFactory factory = TransformerFactory.newInstance();
    try {
      // The feature is set on the factory before newTransformer is called, so the transformer is
      // created with it.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      Transformer transformer = factory.newTransformer();
      DOMSource source = new DOMSource(document);

      // No indentation and no XML declaration, so the output starts directly with the root tag,
      // which the fixed offsets at the end depend on.
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

      ByteArrayOutputStream outPut = new ByteArrayOutputStream(1024);
      // Text is encoded as UTF-8 into the byte buffer and decoded as UTF-8 when read back, so
      // non-ASCII values come back unchanged.
      PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outPut, "UTF-8"));
      StreamResult result = new StreamResult(printWriter);

      transformer.transform(source, result);
      response = outPut.toString("UTF-8");

    } catch (TransformerConfigurationException e) {
      // Each serialization failure is only logged; response keeps its empty value.
      Log.exceptionLog(e);
    } catch (IllegalArgumentException e) {
      Log.exceptionLog(e);
    } catch (TransformerException e) {
      Log.exceptionLog(e);
    } catch (UnsupportedEncodingException e) {
      Log.exceptionLog(e);
    } 
    // strip the surrounding <ExtData> and </ExtData> tags
    if(response.length() < 12)
      batchResponse.ExtData = "";
    else
      batchResponse.ExtData = response.substring(9, response.length() - 10);
    // 0 is returned even when XML serialization failed and ExtData was left empty.
    return 0;
  }
  
  /**
   * Named holders for slots 0 to 28 as filled by the last unpackBatch call; getFieldCount sets the
   * size of the working slot array in unpackBatch.
   */
  class RawBatchFields {
    public int getFieldCount() { return 30; }
    
    public String rawField0;
    public String rawField1;
    public String rawField2;
    public String rawField3;
    public String rawField4;
    public String rawField5;
    public String rawField6;
    public String rawField7;
    public String rawField8;
    public String rawField9;
    public String rawField10;
    public String rawField11;
    public String rawField12;
    public String rawField13;
    public String rawField14;
    public String rawField15;
    public String rawField16;
    public String rawField17;
    public String rawField18;
    public String rawField19;
    public String rawField20;
    public String rawField21;
    public String rawField22;
    public String rawField23;
    public String rawField24;
    public String rawField25;
    public String rawField26;
    public String rawField27;
    public String rawField28;
  }
}
