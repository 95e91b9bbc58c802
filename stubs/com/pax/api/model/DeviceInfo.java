// Stand-in for the maker's device information record (com.pax.api): what hardware the device has.
package com.pax.api.model;

public class DeviceInfo {
    /** 1 if the device has a printer. */
    public int isPrinterSupport;
}
