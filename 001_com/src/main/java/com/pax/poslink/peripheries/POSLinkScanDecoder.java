/*
 * Decodes barcodes from raw image bytes by driving the device's scanner library through
 * reflection. init loads the library class, fetches its singleton and initializes it with the
 * frame size; after that, enableFormat, disableFormat, decode and release each first check that a
 * manager is set. Format names map to numeric codec codes. The two UPC aliases share one codec, so
 * a per-alias disable list is kept and applied after decoding. asyncDecode runs decode on
 * ThreadExecutor, and release clears the manager, so init must run again before further use.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.ThreadExecutor;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Barcode decoder backed by the Neptune {@code ScannerManagerLite}, accessed through reflection.
 */
public class POSLinkScanDecoder {
    /**
     * Maps alias names onto the base format the library reports. disableFormat turns the shared
     * codec off only once every alias of that base is disabled, and decode splits the base back
     * into its aliases.
     */
    private final static Map<String, String> formatAliases = MapBuilder.<String, String>empty()
            .put("UPC-A", "UPC")
            .put("UPC-E", "UPC")
            .getMap(); // one format may have more than one identification

    /**
     * Base format names to the integer codec ids passed to enableCodec and disableCodec; both
     * methods silently ignore a name that is absent here.
     */
    private final static Map<String, Integer> formatCodes = MapBuilder.<String, Integer>empty()
            .put("UPC", 1)
            .put("C39", 2)
            .put("C128", 3)
            .put("I25", 4)
            .put("C93", 5)
            .put("GS1 DATABAR", 6)
            .put("MSI", 7)
            .put("CODEBLOCK F", 8)
            .put("PDF417", 9)
            .put("MICROPDF", 10)
            .put("MAXICODE", 11)
            .put("QR CODE", 12)
            .put("DATA MATRIX", 13)
            .put("AZTEC", 14)
            .put("HAXIN", 15)
            .put("MATRIX 25", 16)
            .put("TRIOPTIC", 17)
            .put("STRAIGHT 25", 18)
            .put("TELEPEN", 19)
            .put("C11", 20)
            .put("NEC25", 21)
            .put("CodaBar", 22)
            .put("HK25", 23)
            .put("POSTAL", 24)
            .getMap();

    private static POSLinkScanDecoder instance;

    private final Context context;
    /**
     * Set by init and cleared by release; checkInitialized treats null as not initialized.
     */
    private Object scannerManager;
    /**
     * Holds only alias names the caller disabled, never base names; decode drops any result whose
     * normalized format is in this list.
     */
    private List<String> disabledFormats = new ArrayList<>(8);

    /**
     * Get the singleton instance of {@code POSLinkScanDecoder}
     */
    public synchronized static POSLinkScanDecoder getInstance(Context context) {
        if (null == instance) {
            instance = new POSLinkScanDecoder(context);
        }

        return instance;
    }

    private POSLinkScanDecoder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class DecodeResult {
        private String format;
        private String content;

        /**
         * Stores the format already split into its alias, so callers and the disabled-list check
         * in decode see UPC-A or UPC-E rather than UPC.
         */
        private DecodeResult(String rawFormat, String rawContent) {
            this.format = normalizeFormat(rawFormat, rawContent);
            this.content = rawContent;
        }

        /**
         * Only UPC with non-null content is refined. 12 characters gives UPC-A, for example
         * "036000291452". 7 or 8 characters starting with 0 or 1 gives UPC-E, for example
         * "01234565". Any other length, leading digit or format is returned unchanged, including
         * null.
         */
        private static String normalizeFormat(final String rawFormat, final String content) {
            if ("UPC".equals(rawFormat) && content != null) {
                if (content.length() == 12) {
                    return "UPC-A";
                } else if (content.length() == 7 || content.length() == 8) {
                    if (content.startsWith("0") || content.startsWith("1")) {
                        return "UPC-E";
                    }
                }
            }

            return rawFormat;
        }

        public String getFormat() {
            return format;
        }

        public String getContent() {
            return content;
        }
    }

    public interface DecodeCallback {
        void onDecoded(DecodeResult result);
    }

    private static Object getScannerInstance(Class<?> scannerClz) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return scannerClz.getMethod("getInstance").invoke(null);
    }

    /**
     * Guards every operation after init by throwing IllegalAccessError; it is an Error, so
     * callers' catch (Exception) blocks do not absorb it.
     */
    private void checkInitialized() {
        if (scannerManager != null) {
            return;
        }

        throw new IllegalAccessError("init() is not called!");
    }

    private Class<?> loadScannerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).
                loadClass("com.pax.api.scanner.lite.ScannerManagerLite");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Returns true only when loading the class, obtaining the instance and invoking init(Context,
     * int, int) all succeed; any exception is logged and false is returned.
     */
    public boolean init(int width, int height) {
        LogStaticWrapper.getLog().v("Init scanner decoder:" + "Width=" + width + ", Height=" + height);

        try {
            Class<?> scannerManagerClz = loadScannerClass(context);
            scannerManager = getScannerInstance(scannerManagerClz);
            Method method = scannerManager.getClass().getMethod("init",
                    Context.class, int.class, int.class);
            method.invoke(scannerManager, context, width, height);
            return true;
        } catch (Exception e) {
            logException(e);
        }

        return false;
    }

    /**
     * Enabling an alias removes it from the disabled list and then turns on the shared base codec.
     * Enabling a base name such as UPC turns on the codec but leaves earlier alias entries, so
     * decode still drops those aliases.
     */
    public void enableFormat(String format) {
        checkInitialized();

        LogStaticWrapper.getLog().v("Enable:" + format);

        if (formatAliases.containsKey(format)) {
            disabledFormats.remove(format);
            format = formatAliases.get(format);
        }

        // Unknown names stop here with no effect and no error.
        Integer code = formatCodes.get(format);
        if (null == code) {
            return;
        }

        try {
            // The library singleton is fetched again here instead of being read from the
            // scannerManager field.
            Class<?> scannerClz = loadScannerClass(context);
            Object scannerManager = getScannerInstance(scannerClz);
            Method method = scannerManager.getClass().getMethod("enableCodec", int.class);
            method.invoke(scannerManager, code);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Disabling an alias is recorded first, and the codec itself is turned off only when every
     * alias of the same base is in the list. For example, disabling UPC-E alone keeps the UPC
     * codec on and only filters UPC-E results in decode; disabling UPC-A as well then disables the
     * UPC codec.
     */
    public void disableFormat(String format) {
        checkInitialized();

        LogStaticWrapper.getLog().v("Disable:" + format);

        if (formatAliases.containsKey(format)) {
            // Each alias is recorded only once, so a single remove in enableFormat clears it.
            if (!disabledFormats.contains(format)) {
                disabledFormats.add(format);
            }
            format = formatAliases.get(format);

            // Gathers the alias keys that map to this base (UPC-A and UPC-E for UPC) and checks
            // that all of them are already in disabledFormats.
            List<String> disableFormatList = ArrayUtil.getKeyListFromValue(formatAliases, format);
            boolean allAliasesDisabled = ArrayUtil.listContainsSubList(disabledFormats, disableFormatList);
            if (!allAliasesDisabled) {
                return;
            }
        }

        Integer code = formatCodes.get(format);
        if (null == code) {
            return;
        }

        try {
            Class<?> scannerClz = loadScannerClass(context);
            Object scannerManager = getScannerInstance(scannerClz);
            Method method = scannerManager.getClass().getMethod("disableCodec", int.class);
            method.invoke(scannerManager, code);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Never returns null. A result with null format and content stands for no barcode, a library
     * failure, or a result whose alias is disabled.
     */
    public DecodeResult decode(byte[] data) {
        checkInitialized();

        try {
            // The library's result object is read through its getFormat and getContent methods,
            // and both values are cast to String.
            Object resultObj = scannerManager.getClass()
                    .getMethod("startDecode", byte[].class).invoke(scannerManager, data);

            if (null == resultObj) {
                return new DecodeResult(null, null);
            }

            Object formatObj = resultObj.getClass().getMethod("getFormat").invoke(resultObj);
            Object contentObj = resultObj.getClass().getMethod("getContent").invoke(resultObj);

            DecodeResult result = new DecodeResult(formatObj == null ? null : (String) formatObj,
                    contentObj == null ? null : (String) contentObj);

            // Filtering runs after normalization, so an individually disabled alias is hidden even
            // while its shared codec remains enabled.
            if (disabledFormats.contains(result.getFormat())) {
                return new DecodeResult(null, null);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().e(e.getMessage());
        }

        return new DecodeResult(null, null);
    }

    /**
     * The callback runs on the executor's thread, not the caller's, and receives the same
     * never-null result as decode; a checkInitialized error is thrown on that thread, not to the
     * caller.
     */
    public void asyncDecode(final byte[] data, final DecodeCallback decodeCallback) {
        ThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                decodeCallback.onDecoded(decode(data));
            }
        });
    }

    /**
     * Invokes the library's unInit and logs any failure, then clears scannerManager in both cases,
     * so later calls fail checkInitialized until init runs again; disabledFormats is kept.
     */
    public synchronized void release() {
        checkInitialized();

        LogStaticWrapper.getLog().v("Release scanner decoder");

        try {
            Method method = scannerManager.getClass().getMethod("unInit");
            method.invoke(scannerManager);
        } catch (Exception e) {
            logException(e);
        }

        scannerManager = null;
    }
}
