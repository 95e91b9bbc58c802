package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Build;

/**
 * Local printing needs a model on POSLinkPrinter's list whose device info reports a printer.
 */
class DeviceSupportChecker {
    static boolean isLocalPrintSupported(Context context) {
        // The model check comes first, so PrinterSupportChecker is consulted only for listed
        // models.
        return POSLinkPrinter.SUPPORT_PRINT_DEVICE_MODEL.contains(Build.MODEL)
                && PrinterSupportChecker.isPrinterSupported(context);
    }
}
