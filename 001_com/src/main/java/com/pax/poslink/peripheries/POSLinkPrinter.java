/*
 * Prints formatted text or bitmaps on the terminal printer through a single shared instance. A
 * format string, usually built with PrintDataFormatter, enters print(String, ...), which checks
 * that it is not empty and then hands the work to a pool thread. On A920 and E500 models the
 * string is rendered to a bitmap at the model's recommended width and passed to the bitmap print
 * path. On other models it is sent to PosLink as a PRINTER ManageRequest over the given
 * CommSetting. The bitmap path turns DAL printer error codes into ProcessResult codes before it
 * calls the PrintListener.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pax.dal.IPrinter;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.POSLinkThreadPool;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSLinkPrinter {
    private Context context;
    private static POSLinkPrinter instance;
    public static final List<String> SUPPORT_PRINT_DEVICE_MODEL = Arrays.asList(DeviceModel.A920, DeviceModel.E500);
    /**
     * Creates the instance lazily under the class lock and keeps only the application context from
     * the first call. The context passed on later calls is ignored.
     */
    public static synchronized POSLinkPrinter getInstance(Context context){
        if (instance == null){
            instance = new POSLinkPrinter(context.getApplicationContext());
        }
        return instance;
    }
    private POSLinkPrinter(Context context) {
        this.context = context;
    }

    /**
     * Passes a null CommSetting, so on models outside SUPPORT_PRINT_DEVICE_MODEL this text is not
     * sent to PosLink.
     */
    public void print(String print, final PrintListener listener) {
        print(print, null, listener);
    }
    public void print(final String formatPrintStr, final CommSetting commSetting, final PrintListener listener) {
        print(formatPrintStr, getDefaultCutMode(), commSetting, listener);
    }

    public void print(final String print, final int cutMode, final PrintListener listener) {
        print(print, cutMode, null, listener);
    }

    public void print(final String formatPrintStr, final int cutMode, final CommSetting commSetting, final PrintListener listener) {
        // A null or empty string is reported right away on the caller's thread, before any thread
        // change, so the listener must not be null here.
        if (TextUtils.isEmpty(formatPrintStr)){
            listener.onError(new ProcessResult(ProcessResult.CODE_ILLEGLAL_ARGUMENT, "Illegal Argument: Print string is empty"));
            return;
        }
        // This is true on any thread that has a Looper, not only the main thread. The Handler is
        // bound to that Looper so PosLink results are posted back to the caller's thread. Without
        // a Looper the result runnable runs on the pool thread.
        boolean isMainThread = Looper.myLooper() != null;
        final Handler handler = isMainThread ? new Handler() : null;
        POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
            @Override
            public void run() {
                // Build.MODEL must equal "A920" or "E500" exactly.
                if(SUPPORT_PRINT_DEVICE_MODEL.contains(Build.MODEL)) {
                    // The width comes from RecommendWidth for the model. For example, an E500
                    // renders the parsed markup 576 wide and an A920 renders it 384 wide.
                    Bitmap printBitmap = PrintDataConverter.convertPrintDataToBitmap(context,
                            PrintDataConverter.parse(formatPrintStr),
                            RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL));
                    print(printBitmap, cutMode, listener);
                } else {
                    if (commSetting != null) {
                        ManageRequest request = new ManageRequest();
                        request.TransType = request.ParseTransType("PRINTER");
                        request.PrintData = formatPrintStr;
                        PosLink posLink = POSLinkCreator.createPoslink(context);
                        posLink.ManageRequest = request;
                        posLink.SetCommSetting(commSetting);
                        // ProcessTrans returns its result synchronously, so this pool thread waits
                        // for the terminal's answer before it reports.
                        final ProcessTransResult transResult = posLink.ProcessTrans();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (transResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                                    listener.onSuccess();
                                } else {
                                    // The enum constant's name becomes the ProcessResult code and
                                    // the PosLink message becomes its text.
                                    listener.onError(new ProcessResult(transResult.Code.name(), transResult.Msg));
                                }
                            }
                        };
                        if (handler != null) {
                            handler.post(runnable);
                        } else {
                            runnable.run();
                        }
                    }
                }
            }
        });
    }

    public void print(final Bitmap bitmap, final PrintListener listener) {
        print(bitmap, getDefaultCutMode(), listener);
    }
    /**
     * An E500 gets FULL_PAPER_CUT (0); every other model gets DO_NOT_CUT (-90).
     */
    private int getDefaultCutMode() {
        if (fullCutModels.contains(Build.MODEL)){
            return CutMode.FULL_PAPER_CUT;
        }else
            return CutMode.DO_NOT_CUT;
    }
    private static final List<String> fullCutModels =  Arrays.asList(DeviceModel.E500);
    /**
     * The bitmap must not be null, because its size is logged first. The listener may be null
     * here, and the callbacks come from the DAL printer listener.
     */
    public void print(final Bitmap bitmap, final int cutMode, final PrintListener listener) {
        LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth()
                + ", h=" + bitmap.getHeight()+ "; CutMode:" + cutMode);
        try {
            IPrinter.IPinterListener pinterListener = new IPrinter.IPinterListener() {

                @Override
                public void onSucc() {
                    LogStaticWrapper.getLog().v("Print Success...");
                    if (listener!=null){
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(int code) {
                    LogStaticWrapper.getLog().e("Print Error:" + code);
                    String rtnValue = "Printer Error";
                    // Known codes map to ProcessResult codes; for example, 2 becomes
                    // CODE_OUT_OF_PAPER. A code not in the table, such as 5, falls back to
                    // "Printer Error".
                    if (codeMessages.containsKey(code)){
                        rtnValue = codeMessages.get(code);
                    }
                    if (listener != null){
                        listener.onError(new ProcessResult(rtnValue));
                    }
                }
            };
            // DO_NOT_CUT uses the DAL overload that takes no cut argument. Any other value,
            // including 1 for a partial cut, is passed through unchanged.
            if(cutMode == CutMode.DO_NOT_CUT) {
                getPrinter(context).print(bitmap, pinterListener);
            } else {
                getPrinter(context).print(bitmap, cutMode, pinterListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            if (listener != null){
                listener.onError(new ProcessResult("Printer Init", "Printer Init Fail"));
            }
        }
    }
    // Printer error code -> ProcessResult code
    private static final Map<Integer, String> codeMessages = new HashMap<Integer, String>(16){{
        put(0, ProcessResult.CODE_OK);
        put(1, ProcessResult.CODE_PRINTER_IS_BUSY);
        put(2, ProcessResult.CODE_OUT_OF_PAPER);
        put(3, ProcessResult.CODE_FORMAT_OF_PRINT_DATA_ERROR);
        put(4, ProcessResult.CODE_PRINTER_MALFUNCTIONS);
        put(8, ProcessResult.CODE_PRINTER_OVER_HEATS);
        put(9, ProcessResult.CODE_PRINTER_VOLTAGE_TOO_LOW);
        put(-16, ProcessResult.CODE_PRINTING_IS_UNFINISHED);
        put(-4, ProcessResult.CODE_PRINTER_NOT_INSTALLED_FONT);
        put(-2, ProcessResult.CODE_DATA_PACKAGE_TOO_LONG);
    }};
    /**
     * Fetches the printer from the DAL each time it is called; this instance does not cache it.
     */
    private IPrinter getPrinter(Context context) {
        return NeptuneDiamondUser.getInstance().getDal(context).getPrinter();
    }
    /**
     * The value goes to the DAL printer unchecked. Failures are only logged, so the caller gets no
     * signal.
     */
    public void setGray(int grey){
        LogStaticWrapper.getLog().v("Grey:" + grey);
        try {
            getPrinter(context).setGray(grey);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }
    /**
     * Cut page.
     * @param mode:
     *          0 - Full-cut
     *          1 - Part-cut
     *         -90 - Not cut
     */
    public void cutPaper(int mode){
        LogStaticWrapper.getLog().v("cutPaper:" + mode);
        try {
            // As with setGray, an exception is logged and swallowed.
            getPrinter(context).cutPaper(mode);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    public interface PrintListener{
        void onSuccess();
        void onError(ProcessResult result);
    }
    /**
     * Builds the markup string that print(String, ...) accepts by appending escape tokens such as
     * \L, \C and \$Date alongside plain content. The add methods return this so calls can be
     * chained. set and clear return nothing and empty the buffer first.
     */
    public static class PrintDataFormatter{
        private StringBuilder builder;
        public PrintDataFormatter(){
            builder = new StringBuilder();
        }
        public PrintDataFormatter(String src){
            this();
            builder.append(src);
        }
        public void set(String src){
            clear();
            builder.append(src);
        }
        public PrintDataFormatter addLeftAlign(){
            builder.append("\\L");
            return this;
        }
        public PrintDataFormatter addCenterAlign(){
            builder.append("\\C");
            return this;
        }
        public PrintDataFormatter addRightAlign(){
            builder.append("\\R");
            return this;
        }
        public PrintDataFormatter addContent(String content){
            builder.append(content);
            return this;
        }
        public PrintDataFormatter addLineSeparator(){
            builder.append("\n");
            return this;
        }
        public PrintDataFormatter addDate(){
            builder.append("\\$Date");
            return this;
        }
        public PrintDataFormatter addTime(){
            builder.append("\\$Time");
            return this;
        }
        public PrintDataFormatter addSmallFont(){
            builder.append("\\1");
            return this;
        }
        public PrintDataFormatter addNormalFont(){
            builder.append("\\2");
            return this;
        }
        public PrintDataFormatter addBigFont(){
            builder.append("\\3");
            return this;
        }
        public PrintDataFormatter addHeader(){
            builder.append("\\$Header");
            return this;
        }
        public PrintDataFormatter addTrailer(){
            builder.append("\\$Trailer");
            return this;
        }
        public PrintDataFormatter addSN(){
            builder.append("\\$SN#");
            return this;
        }
        public PrintDataFormatter addInvert(){
            builder.append("\\I");
            return this;
        }
        public PrintDataFormatter addDisclaimer(){
            builder.append("\\$Disclaimer");
            return this;
        }
        public void clear(){
            // Deleting the whole range reuses the same StringBuilder rather than allocating a new
            // one.
            builder.delete(0,builder.length());
        }
        public String build(){
            return builder.toString();
        }
    }

    /**
     * Named grey values; setGray does not check an argument against them.
     */
    public interface GreyLevel{
        int DEFAULT = 1;
        int TWO_LAYER_THERMAL = 3;
        int HIGHER_TWO_LAYER_THERMAL = 4;
        int LOWEST_PERCENTAGE = 50;
        int HIGHEST_PERCENTAGE = 500;
    }
    /**
     * These are the raw DAL cut values, and they match the modes documented on cutPaper.
     */
    public interface CutMode{
        int FULL_PAPER_CUT = 0;
        int PARTIAL_PAPER_CUT = 1;
        int DO_NOT_CUT = -90;
    }
    /**
     * The map's keys are compared with Build.MODEL. The width constants are compile-time
     * constants, so the map gets their values even though they are declared after it.
     */
    public interface RecommendWidth{
        Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH = new HashMap<String, Integer>(){{
            put(DeviceModel.A920, A920_RECOMMEND_WIDTH);
            put(DeviceModel.E500, E500_RECOMMEND_WIDTH);
        }};
        int A920_RECOMMEND_WIDTH = 384;
        int E500_RECOMMEND_WIDTH = 576;
    }
}
