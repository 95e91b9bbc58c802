package com.pax.poslink.print;

import java.util.List;

/**
 * The items of a parsed formatted print string, in print order.
 */
public class PrintDataItemContainer {
    private final List<PrintDataItem> printDataItems;

    public PrintDataItemContainer(List<PrintDataItem> printDataItems) {
        // The list is kept as passed, not copied.
        this.printDataItems = printDataItems;
    }

    public List<PrintDataItem> getPrintDataItems() {
        return printDataItems;
    }
}
