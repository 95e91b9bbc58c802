/*
 * Collects barcode symbology names as string constants in an interface used only as a holder, so
 * each field is implicitly public, static and final and is read as, for example,
 * ScanCodeFormat.QR_CODE. The exact spelling, spacing and case of each label, such as "CodaBar" or
 * "GS1 DATABAR", are part of its value.
 */
package com.pax.poslink.peripheries;

public interface ScanCodeFormat {
    String QR_CODE = "QR CODE";
    String CODE_128 = "C128";
    String UPC = "UPC";
    String UPC_A = "UPC-A";
    String UPC_E = "UPC-E";
    String PDF417 = "PDF417";
    String CODE39 = "C39";
    String CODE93 = "C93";
    String CODE_2TO5_INTERLEAVED = "I25";
    String GS1_DATABAR = "GS1 DATABAR";
    String MSI = "MSI";
    String CODEBLOCK_F = "CODEBLOCK F";
    String MICROPDF = "MICROPDF";
    String MAXICODE = "MAXICODE";
    String DATA_MATRIX = "DATA MATRIX";
    String AZTEC = "AZTEC";
    String HAXIN = "HAXIN";
    String MATRIX_25 = "MATRIX 25";
    String TRIOPTIC = "TRIOPTIC";
    String STRAIGHT_25 = "STRAIGHT 25";
    String TELEPEN = "TELEPEN";
    String C11 = "C11";
    String NEC25 = "NEC25";
    String CODABAR = "CodaBar";
    String HK25 = "HK25";
    String POSTAL = "POSTAL";
    String CHINAPOST = "CHINAPOST";
    String EAN_8 = "EAN-8";
    String EAN_13 = "EAN-13";
    String US_POSTAL = "US POSTAL";
}
