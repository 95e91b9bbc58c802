/*
 * Decodes barcodes from image frames through the reflected ScannerManagerLite class, reached via
 * NeptuneBase's loader. init must run first and stores the decoder. decode, the format switches
 * and release check for it and throw IllegalAccessError when it is missing, and release clears it,
 * so init is needed again afterwards. Formats are switched by name through a code table, with
 * UPC-A and UPC-E as aliases of UPC. A disabled alias is remembered in disabledFormats, and decode
 * drops any result whose normalized format is in that list.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class POSLinkScanDecoder {
    /**
     * One shared decoder per process; the first caller's context supplies appContext.
     */
    private static POSLinkScanDecoder instance = null;

    public synchronized static POSLinkScanDecoder getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkScanDecoder(context);
        }
        return instance;
    }

    private final Context appContext;
    private Object decoder;
    /**
     * Holds only alias names (UPC-A, UPC-E). Plain formats are switched on the device and never
     * recorded here.
     */
    private List<String> disabledFormats = new ArrayList<String>(8);

    /**
     * Maps the names a caller may use to the key in formatCodes; both aliases share the UPC code.
     */
    private static final Map<String, String> formatAliases = MapBuilder.<String, String>create()
            .put("UPC-A", "UPC")
            .put("UPC-E", "UPC")
            .toMap();

    /**
     * Maps each name to the integer passed to enableCodec and disableCodec. A name not listed here
     * is silently ignored by both methods.
     */
    private static final Map<String, Integer> formatCodes = MapBuilder.<String, Integer>create()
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
            .toMap();

    private POSLinkScanDecoder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 初始化
     *
     * @param width  图像宽度
     * @param height 图像高度
     * @return 是否初始化成功
     */
    public boolean init(int width, int height) {
        LogStaticWrapper.getLog().v("Init scanner decoder:Width=" + width + ", Height=" + height);

        boolean initialized = false;

        try {
            Class<?> scannerManagerClass = loadScannerManagerClass(appContext);

            Object instance = invokeGetInstance(scannerManagerClass);

            decoder = instance;

            instance.getClass().getMethod("init", Context.class, int.class, int.class)
                    .invoke(instance, appContext, width, height);

            initialized = true;
        } catch (Exception e) {
            // Any failure is logged and reported as a false return instead of an exception.
            logException(e);
        }

        return initialized;
    }

    /**
     * 启用条码格式
     *
     * @param format 需要启用的条码格式
     */
    public void enableFormat(String format) {
        checkInitialized();

        LogStaticWrapper.getLog().v("Enable:" + format);

        // Enabling an alias clears it from the filter and enables the whole UPC codec. For
        // example, enabling UPC-E while UPC-A stays disabled turns UPC on, but decode still drops
        // UPC-A results.
        if (formatAliases.containsKey(format)) {
            // 需要重新配置成实际的格式值
            disabledFormats.remove(format);
            format = formatAliases.get(format);
        }

        Integer code = formatCodes.get(format);
        if (code == null) {
            return;
        }

        try {
            Class<?> scannerManagerClass = loadScannerManagerClass(appContext);

            Object instance = invokeGetInstance(scannerManagerClass);

            // The instance is fetched again through getInstance instead of being taken from
            // decoder.
            instance.getClass().getMethod("enableCodec", int.class).invoke(instance, code);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 反启用条码格式（即关闭解码该种格式）
     *
     * @param format 需要关闭的条码格式  <p/>
     *               <pre>
     *               UPC-A和UPC-E都被禁用时才会关闭整个UPC格式
     *               </pre>
     */
    public void disableFormat(String format) {
        checkInitialized();

        LogStaticWrapper.getLog().v("Disable:" + format);

        if (formatAliases.containsKey(format)) {
            // Each alias is listed at most once, so a single enable removes it from the filter.
            if (!disabledFormats.contains(format)) {
                disabledFormats.add(format);
            }

            // 别名所代表的实际格式只有在其全部别名都被禁用时才关闭
            String realFormat = formatAliases.get(format);
            // Example: disabling UPC-A alone leaves the list as [UPC-A], so the check fails and
            // the method returns. The codec stays on, and decode filters out UPC-A results.
            // Disabling UPC-E afterwards passes the check and disables code 1.
            if (ArrayUtil.listContainsSubList(disabledFormats, ArrayUtil.getKeyListFromValue(formatAliases, realFormat))) {
                format = realFormat;
            } else {

                return;
            }
        }

        Integer code = formatCodes.get(format);
        if (code == null) {
            return;
        }

        try {
            Class<?> scannerManagerClass = loadScannerManagerClass(appContext);

            Object instance = invokeGetInstance(scannerManagerClass);

            instance.getClass().getMethod("disableCodec", int.class).invoke(instance, code);
        } catch (Exception e) {
            logException(e);
        }
    }

    private static Object invokeGetInstance(Class<?> clazz)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod("getInstance").invoke(null);
    }

    /**
     * 读取条码图像进行解码，一般用于拍照解码，如果实时解码see{@link #asyncDecode(byte[], DecodeCallback)}
     * 注意图像的尺寸必须与init时指定的一致
     *
     * @param image 需要解码的数据
     * @return 解码结果入see{@link DecodeResult}
     */
    public DecodeResult decode(byte[] image) {
        checkInitialized();

        try {
            Object validData = decoder.getClass().getMethod("startDecode", new Class<?>[]{byte[].class}).invoke(decoder, new Object[]{image});

            // A null return means nothing was decoded. Every path out of decode returns a
            // DecodeResult, never null, with both fields null when nothing usable was found.
            if (validData != null) {

                Object format = validData.getClass().getMethod("getFormat").invoke(validData);

                Object content = validData.getClass().getMethod("getContent").invoke(validData);

                DecodeResult result = new DecodeResult(
                        format == null ? null : (String) format,
                        content == null ? null : (String) content);

                // Filtering uses the normalized format, so a 12-character UPC read counts as UPC-A
                // here.
                if (disabledFormats.contains(result.getFormat())) {

                    return new DecodeResult(null, null);
                }

                return result;
            }

            return new DecodeResult(null, null);

        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().e(e.getMessage());
        }
        return new DecodeResult(null, null);
    }

    /**
     * 异步解码，一般用于实时解码
     *
     * @param image        需要解码的图像数据
     * @param decodeCallback 读取回调
     */
    public void asyncDecode(final byte[] image, final DecodeCallback decodeCallback) {
        // decode runs as a TaskExecutor task, and the callback is called from that task, not from
        // the caller's thread. It always receives a non-null DecodeResult.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DecodeResult data = decode(image);
                decodeCallback.onDecoded(data);
            }
        });
    }

    private void checkInitialized() {
        if (decoder == null) {
            // This is an Error, not an Exception, so callers that catch Exception won't intercept
            // it.
            throw new IllegalAccessError("init() is not called!");
        }
    }

    /**
     * 解码器资源释放
     */
    public synchronized void release() {
        checkInitialized();

        LogStaticWrapper.getLog().v("Release scanner decoder");

        try {
            decoder.getClass().getMethod("unInit").invoke(decoder);
        } catch (Exception e) {
            logException(e);
        }

        // Cleared even when unInit failed, so init must be called again before any further use; a
        // second release throws.
        decoder = null;
    }

    /**
     * Runs on every call, but NeptuneBase caches the loader, so only the class lookup repeats.
     */
    private Class<?> loadScannerManagerClass(Context context) throws Exception {
        ClassLoader loader = NeptuneBase.loadDex(context);

        return loader.loadClass("com.pax.api.scanner.lite.ScannerManagerLite");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * 解码结果类，内含解码后的结果数据
     */
    public static class DecodeResult {
        private String format;
        private String content;

        private DecodeResult(String format, String content) {
            // The format is refined from the content at construction, so getFormat can return an
            // alias instead of UPC.
            this.format = normalizeFormat(format, content);
            this.content = content;
        }

        public String getFormat() {
            return format;
        }

        public String getContent() {
            return content;
        }

        private static String normalizeFormat(String format, String content) {
            // Examples: UPC with 12 characters becomes UPC-A; "01234565" (8 characters, leading 0)
            // becomes UPC-E; an 11-character UPC stays UPC.
            if ("UPC".equals(format) && content != null) {
                if (content.length() == 12) {
                    return "UPC-A";
                }
                if ((content.length() == 7 || content.length() == 8)
                        && (content.startsWith("0") || content.startsWith("1"))) {
                    // UPC-E occurrs 7-8 digit, start with 0 or 1
                    return "UPC-E";
                }
            }

            return format;
        }
    }

    /**
     * 解码回调    see{@link #asyncDecode(byte[], DecodeCallback)}
     */
    public interface DecodeCallback {

        /**
         * 解码读取回调
         *
         * @param data 解码结果       see{@link DecodeResult}
         */
        void onDecoded(DecodeResult data);
    }
}
