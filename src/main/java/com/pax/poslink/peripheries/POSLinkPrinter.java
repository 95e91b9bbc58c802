/*
 * Prints receipts through a single shared instance, either by rendering formatted text and bitmaps
 * on the device's own printer or by sending the text to a remote device over POSLink. printText
 * picks the route: it renders locally when DeviceSupportChecker allows it, otherwise it sends the
 * text to the remote device when a CommSetting is given. Local printing ends in printBitmap, which
 * drives a print manager that is looked up by reflection through a dex class loader on every call.
 * The public print overloads wrap their arguments in PrintTextTask or PrintBitmapTask objects and
 * queue them on a single print thread, or on TaskExecutor when synchronous printing is requested.
 * Later jobs read the stored grey, printWidth and typeface settings, and outcomes reach the caller
 * through PrintListener.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.print.PrintDataItemContainer;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds one process-wide instance. It caches no handle to the print manager: each hardware step
 * calls getPrintManager again.
 */
public class POSLinkPrinter {
	/**
	 * Printer Status Code
	 */
	public static final Map<Integer, String> STATU_CODE_MSG_MAP = new HashMap<Integer, String>() {{
		// The keys are the same values as PrinterStatus, so a raw status can be turned into a
		// readable message here.
		put(0x00, "Success");
		put(0x01, "Printer is busy");
		put(0x02, "Out of paper");
		put(0x03, "The format of print data packet erron");
		put(0x04, "Printer malfunctions");
		put(0x08, "Printer over heats");
		put(0x09, "Printer voltage is too low");
		put(0xF0, "Printing is unfinished");
		put(0xFA, "Cut jam error(only support:E500, E800)");
		put(0xFB, "Cover open error(only suppont: E500, E800, 5K600, SK800)");
		put(0xFC, "The printer has not installed font library");
		put(0xFE, "Data package is too long");
	}};
	/**
	 * RETURN
	 * 0: Printer is normal
	 1: Printer is busy
	 2: Out Of Paper
	 3: The format of print data packet error
	 4: Printer malfunction
	 8: Printer overheats
	 9: Printer voltage is too low
	 240:Printing is unfinished
	 250: Cut jam error
	 251: Cover open error
	 252: The printer does not install font library
	 254: Data package is too long
	 */
	public interface PrinterStatus {
		/**
		 * These values match the keys of STATU_CODE_MSG_MAP.
		 */
		int SUCCESS = 0x00;
		int BUSY = 0x01;
		int OUT_OF_PAPER = 0x02;
		int PRINT_DATA_PACKET_ERROR = 0x03;
		int MALFUNCTIONS = 0x04;
		int OVER_HEATS = 0x08;
		int VOLTAGE_IS_TOO_LOW = 0x09;
		int UNFINISHED = 0xF0;
		int CUT_JAM_ERROR = 0xFA;
		int COVER_OPEN_ERROR = 0xFB;
		int NOT_INSTALLED_FONT_LIBRARY = 0xFC;
		int DATA_PACKAGE_IS_TOO_LONG = 0xFE;

	}

	public interface GreyLevel {
		/**
		 * setGray passes the value straight to prnSetGray and this class checks no range. DEFAULT
		 * is the starting value of the grey field, so it applies until setGray is called.
		 */
		int LOWEST_PERCENTAGE = 50;
		int STANDARD = 1;
		/** The printed data are shown in two layers */
		int TWO_LAYER_THERMAL = 3;
		/** The printed data are shown in two layers and higher density */
		int HIGHER_TWO_LAYER_THERMAL = 4;
		int HIGHEST_PERCENTAGE = 500;

		/** The printed data are shown in two layers and higher density */
		int DEFAULT = HIGHER_TWO_LAYER_THERMAL;
	}
	
	/**
	 * Recommend width for print
	 */
	public interface RecommendWidth {
		/**
		 * These are pixel widths. They become the bitmap width for rendered text and the canvas
		 * width for centered or right-aligned bitmaps.
		 */
		int A920_RECOMMEND_WIDTH = 404;
		int A930_RECOMMEND_WIDTH = 404;
		int A80_RECOMMEND_WIDTH = 404;
		int E600_RECOMMEND_WIDTH = 404;
		int A920Pro_RECOMMEND_WIDTH = 404;
		int E500_RECOMMEND_WIDTH = 576;
		int E700_RECOMMEND_WIDTH = 576;
		int E800_RECOMMEND_WIDTH = 576;
		int SK600_RECOMMEND_WIDTH = 576;
		int SK700_RECOMMEND_WIDTH = 576;
		int SK800_RECOMMEND_WIDTH = 576;
		 Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH =new HashMap<String, Integer>(){
			{
				// Keys must equal Build.MODEL exactly. On a miss, getRecommendWidth uses its
				// prefix fallback.
				put("A920", A920_RECOMMEND_WIDTH);
				put("A920Pro", A920Pro_RECOMMEND_WIDTH);
				put("A930", A930_RECOMMEND_WIDTH);
				put("E500", E500_RECOMMEND_WIDTH);
				put("E600", E600_RECOMMEND_WIDTH);
				put("E700", E700_RECOMMEND_WIDTH);
				put("E800", E800_RECOMMEND_WIDTH);
				put("A80", A80_RECOMMEND_WIDTH);
				put("SK600", SK600_RECOMMEND_WIDTH);
				put("SK700", SK700_RECOMMEND_WIDTH);
				put("SK800", SK800_RECOMMEND_WIDTH);
			}
		};
	}

	public interface CutMode {
		/**
		 * The int is passed unchanged to prnPresetCutPaper or prnCutPaper. DO_NOT_CUT is also what
		 * getCutMode returns when the manager cannot be queried.
		 */
		int FULL_PAPER_CUT = 0;
		int PARTIAL_PAPER_CUT = 1;
		int DO_NOT_CUT = -1;
	}

	private static final Map<Integer, String> errorCodeMap = new HashMap<Integer, String>(16) {{
		// Maps the manager exception's byte exceptionCode to the result code given to
		// ProcessResult; for example, code 2 yields "209904". The lookup widens the byte to int,
		// which is why negative keys such as -16 can match.
		put(0, "000000");
		put(1, "209903");
		put(2, "209904");
		put(3, "209905");
		put(4, "209906");
		put(8, "209907");
		put(9, "209908");
		put(0x61, "209915");
		put(0x15, "209916");
		put(0x10, "209917");
		put(-16, "209909");
		put(-4, "209910");
		put(-2, "209911");
		put(-5, "209913");
		put(-6, "209914");
		put(99, "200099");
		put(98, "200098");
		put(101, "200101");
		put(100, "200100");
		put(102, "200102");
	}};

	final static Object printLock = new Object();
	/**
	 * Holds the last level given to setGray. printBitmap applies it again after prnInit on every
	 * job.
	 */
	private int grey = GreyLevel.DEFAULT;
	private static POSLinkPrinter instance;
	private Context context;

	private static final List<String> cutSupportedModels =
			Arrays.asList("E500",
					"E800");

	/**
	 * Synchronized so that racing first calls create only one instance. Only the application
	 * context is stored, and later calls ignore their context argument.
	 */
	public static synchronized POSLinkPrinter getInstance(Context context) {
		if (instance == null)
			instance = new POSLinkPrinter(context.getApplicationContext());
		return instance;
	}

	/**
	 * Only writes a log line.
	 */
	final void finishPrint(){
		LogStaticWrapper.getLog().v("notify lock");
	}
	
	/**
	 * Supported Device Model
	 */
	public static final List<String> SUPPORT_PRINT_DEVICE_MODEL=Arrays.asList(
			"A920"
			,"A920Pro"
			,"A930"
			,"A80"
			,"E500"
			,"E600"
			,"E700"
			,"E800"
			,"SK600"
			,"SK700"
			,"SK800"
			);

	//single thread executor to run print tasks one by one
	private ExecutorService printExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		// Names the single worker thread. Queued async jobs run on it one after another, in the
		// order they were submitted.
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("POSLinkPrintThread");
			return t;
		}
	});
	/**
	 * Stays 0 until setPrintWidth is called. Any value of 0 or below makes printText use
	 * getRecommendWidth.
	 */
	private int printWidth;
	/**
	 * Stays null until setTypeFace is called. It is passed to the converter on each text job.
	 */
	private Typeface typeface;

	private POSLinkPrinter(Context context) {
		this.context = context;
	}

	/**
	 * Routes a formatted string. Local rendering is preferred, then the remote device; without a
	 * CommSetting the listener gets "209900". Errors on the local route reach the listener on the
	 * current thread, and the handler is used only on the remote route.
	 */
	final void printText(String formatPrintStr, int cutMode,CommSetting commSetting,
                              PrintListener listener, Handler handler) {
		// Covers both null and "", so neither route runs.
		if (TextUtils.isEmpty(formatPrintStr)) {
			listener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
			return;
		}

		LogStaticWrapper.getLog().v("formatPrintStr len:"+formatPrintStr.length()+"; cutMode:"+cutMode+"; Has commSetting:"+(commSetting!=null)+" DeviceModel:"+android.os.Build.MODEL);

		if (DeviceSupportChecker.isLocalPrintSupported(context)) { // device support local print
			Bitmap bitmap;
			// For example, with printWidth 0 on a model in the width table mapped to 576, the text
			// is rendered 576 pixels wide.
			int recommendPrintWidth =printWidth;
			if (recommendPrintWidth<=0)
				recommendPrintWidth =getRecommendWidth();
			// A PrintDataException here is reported as "209918", and nothing is sent to the
			// printer.
			try {
				PrintDataItemContainer imsContainer = PrintDataConverter.parse(formatPrintStr);
				bitmap = PrintDataConverter.convertPrintDataToBitmap(context,imsContainer, recommendPrintWidth,typeface);
			} catch (PrintDataException e) {
				LogStaticWrapper.getLog().exceptionLog(e);
				listener.onError(new ProcessResult("209918"));
				return;
			}
			// printBitmap calls the listener itself, on this thread.
			printBitmap(bitmap, cutMode, listener);
		} else if (commSetting != null) { // device not support local print, print via poslink device
			printViaPoslink(formatPrintStr, commSetting, listener, handler);
		} else { // device not support local print && commSetting is null ;print via poslink device fail
			listener.onError(new ProcessResult("209900"));
		}
	}

	/**
	 * Sends the text as a PRINTER manage request to the device described by commSetting, then
	 * reports the outcome through the listener.
	 */
	private void printViaPoslink(String formatPrintStr, CommSetting commSetting,
			PrintListener listener, final Handler handler) {
		ManageRequest request=new ManageRequest();
		request.TransType=request.ParseTransType("PRINTER");
		request.PrintData=formatPrintStr;

		PosLink posLink = POSLinkCreator.createPoslink(context);
		posLink.ManageRequest = request;
		posLink.SetCommSetting(commSetting);
		// ProcessTrans runs synchronously, so this thread blocks until the remote exchange
		// finishes.
		final ProcessTransResult result = posLink.ProcessTrans();
		
		Runnable notifier = new Runnable() {
			
			@Override
			public void run() {
				// Any result other than OK is reported with the enum constant's name as the code
				// and the result's Msg as the text.
				if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
					listener.onSuccess();
				}else{
					listener.onError(new ProcessResult(result.Code.name(),result.Msg));
				}
					
			}
		};
		
		// The handler exists only when print was called on a Looper thread. Without it, the
		// listener runs on the worker thread.
		if (handler != null) {
			handler.post(notifier);
		} else {
			notifier.run();
		}
		
	}

	/**
	 * Only models listed in cutSupportedModels default to a full cut; every other model gets
	 * DO_NOT_CUT.
	 */
	private int getDefaultCutMode() {
		return cutSupportedModels.contains(Build.MODEL) ? CutMode.FULL_PAPER_CUT : CutMode.DO_NOT_CUT;
	}

	/**
	 * Runs the steps in order: prnInit, grey level, optional cut preset, prnBitmap, then prnStart
	 * with a wait. If the failure's cause carries a byte exceptionCode, it is mapped through
	 * errorCodeMap. A cause without that field, or a null cause, falls to the inner catch and
	 * reports "Printer Init".
	 */
	final void printBitmap(Bitmap bitmap, int cutMode, PrintListener listener) {

		LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "; CutMode:" + cutMode);
		try {
			initPrinter();
			// Applying the grey level after prnInit means every job prints at the stored level.
			setGray(grey);
			Method method;
			Object mgrobj = getPrintManager(context);
			method = mgrobj.getClass().getMethod("prnBitmap",
					new Class[] { Bitmap.class });
			// The preset runs only when the manager reports a cut mode other than -1. It sends the
			// caller's cutMode, not the reported one.
			if (getCutMode() != CutMode.DO_NOT_CUT) {
				presetCutPaper(cutMode);
			}
			// Method.invoke wraps the manager's exception in an InvocationTargetException, which
			// is why the handler below inspects getCause().
			method.invoke(mgrobj, bitmap);
			startPrintAndWait();
			LogStaticWrapper.getLog().v("Print Success...");
			if (listener != null) {
				listener.onSuccess();
			}
		} catch (Exception e) {
			try {
				Throwable t = e.getCause();
				String errorCode = getErrorMessage(t);
				if (listener!= null) {
					listener.onError(new ProcessResult(errorCode));
				}
			} catch (Exception ex) {
				e.printStackTrace();
				LogStaticWrapper.getLog().exceptionLog(e);
				if (listener != null) {
					listener.onError(new ProcessResult("Printer Init", "Printer Init Fail"));
				}
			}
		}
	}
	
	/**
	 * Tells the manager how to cut after the next print; it must run before prnStart.
	 */
	private void presetCutPaper(int cutMode) throws Exception {
		Method method;
		Object mgrobj = getPrintManager(context);
		method = mgrobj.getClass().getMethod("prnPresetCutPaper", new Class[] {
				int.class });
		method.invoke(mgrobj, cutMode);
	}

	/**
	 * Sets up the printer for a new job; printBitmap calls it first.
	 */
	private void initPrinter() throws Exception {
		Method method;
		Object mgrobj = getPrintManager(context);
		method = mgrobj.getClass().getMethod("prnInit", new Class[] {});
		method.invoke(mgrobj);
	}
	/**
	 * Codes missing from the map are logged and returned as "Printer Error".
	 */
	private static String getErrorMessage(Throwable t) throws NoSuchFieldException, IllegalAccessException {
		byte exceptionCode = getExceptionCode(t);
		String errorCode = "Printer Error";
		// The byte is sign-extended when widened, so exceptionCode 0xF0 becomes -16 and matches
		// key -16, giving "209909".
		if (errorCodeMap.containsKey((int) exceptionCode)) {
			errorCode = errorCodeMap.get((int) exceptionCode);
		} else {
			LogStaticWrapper.getLog().e("Print Error:" + exceptionCode);
		}
		LogStaticWrapper.getLog().e("Print Error:" + errorCode);
		return errorCode;
	}

	/**
	 * Any failure, including a missing method or a non-Integer result, yields -1, the same value
	 * as DO_NOT_CUT.
	 */
	private int getCutMode() {
		try {
			Method method;
			Object mgrobj = getPrintManager(context);
			method = mgrobj.getClass().getMethod("prnGetCutMode",
					new Class[] {});
			return (Integer) method.invoke(mgrobj);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * After prnStart, polls getStatus every 100 ms while it reports BUSY, for at most 3000 ms. A
	 * timeout, or any status other than BUSY, ends the wait without an error.
	 */
	private void startPrintAndWait() throws Exception {
		Method method;
		Object mgrobj = getPrintManager(context);
		method = mgrobj.getClass().getMethod("prnStart", new Class[] {});
		method.invoke(mgrobj);

		long start = System.currentTimeMillis();
		long timeout = 3*1000;
		while (System.currentTimeMillis() - start < timeout
				&& getStatus() == PrinterStatus.BUSY) {
			SystemClock.sleep(100);
		}
	}

	/**
	 * Loads the dex class loader and the class again on every call, then calls the static
	 * getInstance with a null receiver.
	 */
	private static Object getPrintManager(Context context) throws Exception {
		ClassLoader classLoader = NeptuneBase.loadDex(context);
		Class<?> clz = classLoader.loadClass("com.pax.api.PrintManager");
		Method method = clz.getMethod("getInstance");
		return method.invoke(null);
	}


	/**
	 * Draws the bitmap in grayscale, centered on a white canvas printCharCount wide. For example,
	 * width 404 and a 300-pixel image give x = (404-300)/2 = 52. A wider image gets a negative
	 * offset and is cropped on both sides.
	 */
	static Bitmap centerBitmap(Bitmap originalBitmap, int printCharCount) {
		Bitmap bmpLogo = Bitmap.createBitmap(printCharCount, originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpLogo);
		canvas.drawColor(Color.WHITE);
		// Saturation 0 turns the drawn image grayscale.
		ColorMatrix matrixGray = new ColorMatrix();
		matrixGray.setSaturation(0);
		//-------绘制白色背景-----------
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrixGray));
		paint.setColor(Color.WHITE);
		// Fills the background with white; the grayscale filter leaves white unchanged.
		canvas.drawRect(0, 0, printCharCount, originalBitmap.getHeight(), paint);
		//-----画logo图片-------------
		Paint paint1 = new Paint();
		paint1.setColorFilter(new ColorMatrixColorFilter(matrixGray));
		//设置居中
		canvas.drawBitmap(originalBitmap, (printCharCount - originalBitmap.getWidth()) / 2, 0, paint1);
		return bmpLogo;
	}
	/**
	 * Same as centerBitmap, except the image is flush right. For example, 404 - 300 = 104 pixels
	 * of left margin.
	 */
	static Bitmap rightAlignBitmap(Bitmap originalBitmap, int printCharCount) {
		Bitmap bmpLogo = Bitmap.createBitmap(printCharCount, originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpLogo);
		canvas.drawColor(Color.WHITE);
		ColorMatrix matrixGray = new ColorMatrix();
		matrixGray.setSaturation(0);
		//-------绘制白色背景-----------
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrixGray));
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, printCharCount, originalBitmap.getHeight(), paint);
		//-----画logo图片-------------
		Paint paint1 = new Paint();
		paint1.setColorFilter(new ColorMatrixColorFilter(matrixGray));
		//设置居右
		canvas.drawBitmap(originalBitmap, printCharCount - originalBitmap.getWidth(), 0, paint1);
		return bmpLogo;
	}

	/**
	 * Reads a public byte field named exceptionCode by reflection. It throws NoSuchFieldException
	 * when the class has no such field, and NullPointerException when t is null.
	 */
	private static byte getExceptionCode(Throwable t) throws NoSuchFieldException, IllegalAccessException {
		return t.getClass().getField("exceptionCode").getByte(t);
	}

	/**
	 * printText and printBitmap may call this on the worker thread; only the remote-route result
	 * is posted to a Handler.
	 */
	public interface PrintListener {
		void onSuccess();

		void onError(ProcessResult result);
	}



	
	/**
	 * Turns "x,y^x,y^..." stroke data into a black-on-white bitmap that fits the points plus a
	 * 10-pixel border. A y of 65535 marks a break between strokes. It returns null on too few
	 * elements or on any exception.
	 */
	public static Bitmap convertSignDataToBitmap(String signData){
		try{
			// '^' is a regex metacharacter, so it is escaped for split.
			String[] points = signData.split("\\^");
			// For example, "10,20" with no separator, or an empty string, stops here.
			if(points.length<=1){
				LogStaticWrapper.getLog().e("Sign Data is Invalid.");
				return null;
			}
			
			List<Integer> listX = new ArrayList<Integer>(points.length);
			List<Integer> listY = new ArrayList<Integer>(points.length);
			
			// Scans every element except the last. An element that fails to parse is skipped
			// silently by the inner catch.
			for(int i=0;i<points.length-1;i++){
				try{
					String item = points[i];
					int indexOfComme = item.indexOf(",");
					String x = item.substring(0,indexOfComme);
					String y = item.substring(indexOfComme+1);
					if(Integer.parseInt(y) == 65535)
						continue;
					
					listX.add(Integer.parseInt(x));
					listY.add(Integer.parseInt(y));
				}catch(Exception e){
				}
			}
			
			// The two lists are sorted on their own only to read the minimum and maximum, so x and
			// y no longer stay paired.
			Collections.sort(listY);
			Collections.sort(listX);
			
			// With no valid point, zeros are added so that get(0) works. The result is then a
			// 21x21 blank bitmap (0 - 0 + 1 + 20).
			if(listX.isEmpty()){
				for(int i=0;i<points.length-1;i++){
					listY.add(0);
					listX.add(0);
				}
			}
			
			int minX = Integer.parseInt(listX.get(0).toString());
			int minY = Integer.parseInt(listY.get(0).toString());
			int border = 10;
			// For example, x values from 5 to 25 give a width of 25 - 5 + 1 + 20 = 41.
			int bmpWidth  = Integer.parseInt(listX.get(listX.size()-1).toString()) - minX+1+border*2;
			int bmpHeight =  Integer.parseInt(listY.get(listY.size()-1).toString()) - minY+1+border*2;
			
			Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.WHITE);
			Point ptSource = new Point();
			Point ptDestination = new Point();
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(2);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bmp);
			// Draws a line for each consecutive pair points[i-1] and points[i]. Unlike the first
			// pass, a malformed element here throws, and the whole method returns null.
			for(int i=1;i<points.length-1;i++){
				String startPoint = points[i-1];
				int index1 = startPoint.indexOf(",");
				String x1 = startPoint.substring(0, index1);
				String y1 = startPoint.substring(index1 + 1);
				if (Integer.parseInt(y1) == 65535)
					continue;
				// Shifts each point so the smallest coordinate lands at the border. minOf caps the
				// result at 65535.
				ptSource.x = minOf(Integer.parseInt(x1) + border - minX, 65535);
				ptSource.y = minOf(Integer.parseInt(y1)+ border - minY, 65535);

				String endPoint = points[i];
				int index2 = endPoint.indexOf(",");
				String x2 = endPoint.substring(0,index2);
				String y2 = endPoint.substring(index2+1);
				if(Integer.parseInt(y2) == 65535)
					continue;
				ptDestination.x = minOf(Integer.parseInt(x2) + border - minX, 65535);
				ptDestination.y = minOf(Integer.parseInt(y2) + border - minY, 65535);
				
				// 在create的Bitmap上画图
				canvas.drawLine(ptSource.x, ptSource.y, ptDestination.x, ptDestination.y, paint);
			}
			canvas.save();
			canvas.restore();
			return bmp;
		}catch(Exception e){
			LogStaticWrapper.getLog().e("Sign Data is Invalid.");
		}
		return null;
	}

	/**
	 * Returns the smaller of a and b.
	 */
	private static int minOf(int a, int b){
		return a > b ? b : a;
	}

	/**
	 * Format Print Data
	 * Print via POS-Link or Current(MobilePOS A920 etc.)
	 * @param formatPrintStr Print Data should be formatted before Print
	 * @param listener print result
	 * @param isSync pass true to print synchronously, otherwise the print is queued on the print thread
	 */
	public void print(String formatPrintStr, PrintListener listener, boolean... isSync) {
		// Passes no CommSetting, so a device that cannot print locally reports "209900".
		print(formatPrintStr,null,listener,isSync);
	}
	/**
	 * Format Print Data
	 * print via POS-Link or Current(MobilePOS A920 etc.)
	 * @param formatPrintStr Print Data should be formatted before Print
	 * @param commSetting pass if it may print out via poslink device,please  complete CommSetting for connection,detail refer to CommSetting
	 * @param listener print result
	 * @param isSync pass true to print synchronously, otherwise the print is queued on the print thread
	 */
	public void print(String formatPrintStr, CommSetting commSetting, PrintListener listener, boolean... isSync) {
		// Cut mode comes from getDefaultCutMode, based on the model.
		print(formatPrintStr, getDefaultCutMode(), commSetting, listener, isSync);
	}
	/**
	 * Format Print Data
	 * Print via POS-Link or Current(MobilePOS A920 etc.)
	 * @param formatPrintStr Print Data should be formatted before Print
	 * @param cutMode paper cut mode, see CutMode
	 * @param listener print result
	 * @param isSync pass true to print synchronously, otherwise the print is queued on the print thread
	 */
	public void print(String formatPrintStr, int cutMode , PrintListener listener, boolean... isSync) {
		// Passes no CommSetting; remote printing is not possible from this overload.
		print( formatPrintStr,  cutMode , null,  listener, isSync);
	}

    /**
     * print the data
     * @param formatPrintStr The first step is to format data before printing the data
     * @param cutMode Paper cutter mode
	 * @param commSetting used to print via a poslink device when the current device cannot print locally, please complete CommSetting for connection
     * @param listener a listener for printing result
	 * @param isSync pass true to print synchronously, otherwise the print is queued on the print thread
     */
	public void print(String formatPrintStr, int cutMode,CommSetting commSetting, PrintListener listener, boolean... isSync) {

		// Creates a Handler bound to the caller's Looper, if it has one. printText uses it only
		// for the remote result.
		Handler handler = null;
		if(Looper.myLooper() != null)//if current thread has a Looper, report the result on it
			handler = new Handler();
		// With no flag, or with false, the task is queued on printExecutor. With true, it goes to
		// TaskExecutor.
		boolean isAsync = (isSync.length == 0 || !isSync[0]);
		PrintTextTask task = new PrintTextTask(this, formatPrintStr, cutMode,commSetting, listener, handler);
		if (isAsync) {
			printExecutor.execute(task);
		} else {
			TaskExecutor.getInstance().execute(task);
		}
	}


	/**
	 * Read when each text job runs, so it affects only jobs that have not run yet.
	 */
	public void setTypeFace(Typeface typeface){
		this.typeface = typeface;
	}

	public void print(Bitmap bitmap, PrintListener listener, boolean... isSync) {
		print(bitmap, getDefaultCutMode(), listener, isSync);
	}

	public void print(Bitmap bitmap, PrintListener listener, int alignment, boolean... isSync){
		print(bitmap, getDefaultCutMode(), listener, alignment, isSync);
	}

	/**
	 * Passes false explicitly, so this overload always queues the job on the print thread.
	 */
	public void print(Bitmap bitmap, PrintListener listener) {
		print(bitmap, this.getDefaultCutMode(), listener, false);
	}

	/**
	 * @param width width used to render formatted print data; if not set (&lt;= 0), the recommended width of the device model is used
	 */
	public void setPrintWidth(int width){
		printWidth = width;
		LogStaticWrapper.getLog().v("PrintWidth:" + width);
		// Widths under 100 are still stored; they only log a warning. Values of 0 or below make
		// printText use the model's recommended width.
		if(width < 100){
			Log.w("POSLinkPrinter", "your print width may be too small");
		}
	}

	/**
	 * A model missing from the table falls back by prefix: models starting with "E" get 576,
	 * others 404. This matches the values in RecommendWidth.
	 */
	public int getRecommendWidth(){
		Integer width = RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(android.os.Build.MODEL);
		return width != null ? width : (Build.MODEL.startsWith("E") ? 576 : 404);
	}

	/**
	 * Alignment uses getRecommendWidth, not printWidth. A null bitmap is reported at once, on the
	 * calling thread.
	 */
	public void print(Bitmap bitmap, int cutMode, PrintListener listener, int alignment, boolean... isSync) {
		if (bitmap == null) {
			listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
			return;
		}
		// 1: center, 2: right, anything else keeps the bitmap as it is
		switch (alignment) {
			// 1 selects centering.
			case 1:
				bitmap = centerBitmap(bitmap, getRecommendWidth());
				break;
			// 2 selects right alignment.
			case 2:
				bitmap = rightAlignBitmap(bitmap, getRecommendWidth());
				break;
		}
		print(bitmap, cutMode, listener, isSync);
	}

	/**
	 * Synchronized on the instance, which covers only creating and submitting the task, not the
	 * printing itself.
	 */
	public synchronized void print(Bitmap bitmap, int cutMode, PrintListener listener, boolean... isSync) {
		if (bitmap == null) {
			listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
			return;
		}
		boolean isAsync = (isSync.length == 0 || !isSync[0]);
		PrintBitmapTask task = new PrintBitmapTask(this, bitmap, cutMode, listener);
		if (isAsync)
			printExecutor.execute(task);
		else
			TaskExecutor.getInstance().execute(task);
	}

	/* Get Printer Status */
	public int getStatus() {
		// Returns the manager's raw status, or SUCCESS when the reflective call fails. A failure
		// therefore looks like a ready printer, which also ends the wait in startPrintAndWait.
		try {
			Method method;
			Object mgrobj = getPrintManager(context);
			method = mgrobj.getClass().getMethod("prnStatus", new Class[] {});
			// The Byte is widened to int with its sign kept, so statuses above 0x7F come back
			// negative; for example, 0xF0 becomes -16.
			return (Byte) method.invoke(mgrobj);
		} catch (Exception e) {
			e.printStackTrace();
			return PrinterStatus.SUCCESS;
		}
	}

	/**
	 * Stores the level before applying it, so later print jobs use it even if the call here fails.
	 * Failures are only logged.
	 */
	public void setGray(int grey) {
		this.grey = grey;
		LogStaticWrapper.getLog().v("Grey:" + grey);
		try {
			Method method;
			Object mgrobj = getPrintManager(context);
			method = mgrobj.getClass().getMethod("prnSetGray",
					new Class[] { int.class });
			method.invoke(mgrobj, grey);
		} catch (Exception e) {
			e.printStackTrace();
			LogStaticWrapper.getLog().exceptionLog(e);

		}
	}

	/**
	 * Cuts at once instead of presetting a cut. A nonzero return, or an exception mapped through
	 * errorCodeMap, is only logged; the caller gets no result.
	 */
	public void cutPaper(int cutMode) {
		LogStaticWrapper.getLog().v("cutPaper:" + cutMode);
		try {
			Method method;
			Object mgrobj = getPrintManager(context);
			method = mgrobj.getClass().getMethod("prnCutPaper",
					new Class[] { int.class });
			int ret = (Integer) method.invoke(mgrobj, cutMode);
			if (ret != 0) {
				LogStaticWrapper.getLog().e("cut paper fail:" + ret);
			}
		} catch (Exception e) {
			try {
				Throwable t = e.getCause();
				byte exceptionCode = getExceptionCode(t);
				String err = "CutPaper Error";
				if (errorCodeMap.containsKey((int) exceptionCode)) {
					err = errorCodeMap.get((int) exceptionCode);
				} else {
					LogStaticWrapper.getLog().e("CutPaper Error:" + exceptionCode);
				}
				// Logs the mapped code together with its message from
				// ProcessResult.MESSAGES_BY_CODE, which may be null.
				LogStaticWrapper.getLog().e("CutPaper Error:" + err + ", Error Message: " + ProcessResult.MESSAGES_BY_CODE.get(err));
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds the escape-token string that print(String, ...) parses. Each add method appends to
	 * one buffer and returns this for chaining.
	 */
	public static class PrintDataFormatter {
		private StringBuilder buffer;

		public PrintDataFormatter() {
			this.buffer = new StringBuilder();
		}

		/**
		 * Starts the buffer with origin.
		 */
		public PrintDataFormatter(String origin) {
			this.buffer = new StringBuilder();
			this.buffer.append(origin);
		}

		/**
		 * Replaces the whole buffer content with origin.
		 */
		public void set(String origin) {
			clear();
			this.buffer.append(origin);
		}

		// 左对齐
		public PrintDataFormatter addLeftAlign() {
			// The Java literal "\\L" appends a backslash followed by L, which is the token form
			// the parser reads.
			buffer.append("\\L");
			return this;
		}

		// 居中对齐
		public PrintDataFormatter addCenterAlign() {
			buffer.append("\\C");
			return this;
		}

		// 右对齐
		public PrintDataFormatter addRightAlign() {
			buffer.append("\\R");
			return this;
		}

		// 添加内容
		public PrintDataFormatter addContent(String content) {
			buffer.append(content);
			return this;
		}

		// 换行
		public PrintDataFormatter addLineSeparator() {
			// Appends a newline character, which ends the current line of print data.
			buffer.append("\n");
			return this;
		}

		// 打印日期
		public PrintDataFormatter addDate() {
			// Appends a placeholder token rather than a date value.
			buffer.append("\\$Date");
			return this;
		}

		// 打印时间
		public PrintDataFormatter addTime() {
			buffer.append("\\$Time");
			return this;
		}

		// 切换小号字体
		public PrintDataFormatter addSmallFont() {
			// The font tokens are backslash-1, -2 and -3, for small, normal and big.
			buffer.append("\\1");
			return this;
		}

		// 切换正常号字体
		public PrintDataFormatter addNormalFont() {
			buffer.append("\\2");
			return this;
		}

		// 切换大号字体
		public PrintDataFormatter addBigFont() {
			buffer.append("\\3");
			return this;
		}

		// 获取Header
		public PrintDataFormatter addHeader() {
			// Appends a named placeholder token, not text.
			buffer.append("\\$Header");
			return this;
		}

		// 获取Trailer
		public PrintDataFormatter addTrailer() {
			buffer.append("\\$Trailer");
			return this;
		}

		public PrintDataFormatter addSN() {
			// Appends a placeholder token; the printed value comes from wherever the string is
			// parsed.
			buffer.append("\\$SN#");
			return this;
		}

		public PrintDataFormatter addInvert() {
			// Appends the backslash-I token.
			buffer.append("\\I");
			return this;
		}

		public PrintDataFormatter addDisclaimer() {
			buffer.append("\\$Disclaimer");
			return this;
		}
		// 添加条形码: \$BARD,type,blockSize,data length,data
		public PrintDataFormatter addBarcode(int type,int blockSize,String data) {

			// The length field counts Java chars. For example, addBarcode(1, 2, "12345") appends
			// \$BARD,1,2,5,12345.
			buffer.append("\\$BARD");
			buffer.append(",").append(type).append(",").append(blockSize).append(",").append(data.length()).append(",").append(data);
			return this;
		}

		/**
		 * Empties the buffer while keeping the same StringBuilder, so the formatter can be reused.
		 */
		public void clear() {
			buffer.delete(0, buffer.length());
		}

		/**
		 * Returns a snapshot and leaves the buffer intact, so more tokens can follow.
		 */
		public String build() {
			return buffer.toString();
		}
	}
}
