/*
 * Masks card and key data in an A51 message before it is logged, field by field, with each value
 * replaced in the whole message in turn. Each field is read again from the message as already
 * changed by earlier steps. This works because Const.replace keeps the [1c] separators, so field
 * positions stay the same.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.BaseUnpacker;

public class A51InputAccountEMVLogFilter implements LogFilter {
    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String cmd, String separator, String receiveMsg) {

        if (LogFilter.Const.DEBUG)
            return receiveMsg;

        //track1
        String track1 = BaseUnpacker.elementAt(receiveMsg, separator, 6, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, track1);

        //track2
        String track2 = BaseUnpacker.elementAt(receiveMsg, separator, 7, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, track2);

        //track3
        String track3 = BaseUnpacker.elementAt(receiveMsg, separator, 8, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, track3);

        //pan
        String pan = BaseUnpacker.elementAt(receiveMsg, separator, 9, 1);
        // The PAN keeps its first six and last four digits instead of the ***:n form, e.g.
        // 4111111111111111 becomes 411111******1111.
        receiveMsg = LogFilter.Const.replace(receiveMsg, pan, LogFilter.Const.maskPAN(pan));

        //barcode data
        String barcodeData = BaseUnpacker.elementAt(receiveMsg, separator, 12, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, barcodeData);

        //dataEncryptKSN
        String dataEncryptKSN = BaseUnpacker.elementAt(receiveMsg, separator, 13, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, dataEncryptKSN);

        //ETB
        String etb = BaseUnpacker.elementAt(receiveMsg, separator, 14, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, etb);

        //emvTLVData
        String emvTlvData = BaseUnpacker.elementAt(receiveMsg, separator, 19, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, emvTlvData);

        //addiAccountInfo
        String addiAccountInfo = BaseUnpacker.elementAt(receiveMsg, separator, 22, 1);
        // Subfields 1 to 3 are masked inside a copy of field 22 while subfield 0 stays readable;
        // the masked copy then replaces the original field text.
        String outputAddiAccountInfo = addiAccountInfo;
        String cardHolder = BaseUnpacker.elementAt(addiAccountInfo, US_SEPARATOR, 1, 1);
        outputAddiAccountInfo = LogFilter.Const.replace(outputAddiAccountInfo, cardHolder);
        String serviceCode = BaseUnpacker.elementAt(addiAccountInfo, US_SEPARATOR, 2, 1);
        outputAddiAccountInfo = LogFilter.Const.replace(outputAddiAccountInfo, serviceCode);
        String cvvCode = BaseUnpacker.elementAt(addiAccountInfo, US_SEPARATOR, 3, 1);
        outputAddiAccountInfo = LogFilter.Const.replace(outputAddiAccountInfo, cvvCode);
        receiveMsg = LogFilter.Const.replace(receiveMsg, addiAccountInfo, outputAddiAccountInfo);

        // Field 27 gets the same length-only mask as the track fields, e.g. a 12-character value
        // becomes ***:12.
        String result = BaseUnpacker.elementAt(receiveMsg, separator, 27, 1);
        receiveMsg = LogFilter.Const.replace(receiveMsg, result);

        return receiveMsg;
    }
}
