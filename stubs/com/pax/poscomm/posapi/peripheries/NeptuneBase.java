// Stand-in for the maker's POS comm library helper that finds the device API (com.pax.api) classes:
// here they are bundled beside it, so its own class loader is the one to use.
package com.pax.poscomm.posapi.peripheries;

import android.content.Context;

public class NeptuneBase {
    public static ClassLoader loadDex(Context context) {
        return NeptuneBase.class.getClassLoader();
    }
}
