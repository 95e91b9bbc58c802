/*
 * USB is the only communication type the launcher will start proxying for.
 */
package com.pax.poslink.proxy;

import java.util.Arrays;
import java.util.List;

public class ProxyUtil {
    public static final String USB = "USB";
    public static final List<String> SUPPORT_COMM_TYPE = Arrays.asList(USB);
}
