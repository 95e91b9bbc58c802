/*
 * Builds 256-byte custom pinpad keyboard layouts and hands them to a PedManager service loaded at
 * run time. Key positions come either from on-screen Views keyed by KeyCode or from a list of
 * PedKeyInfo. Both builders encode up to 16 keys as 16-byte records. The constructor fills the
 * shared key-code table and resolves the two setter methods, and each setLayout call picks one
 * setter by its savePowerDown flag. Setter failures are logged and swallowed, so callers see no
 * error.
 */
package com.pax.poslink.internal;

import android.content.Context;
import android.view.View;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.peripheries.PedManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pinpad keyboard layout implementation
 */
public class PedKeyboardLayoutImpl implements PedApi {

    private Object instance;

    private Method setLayoutMethod;
    private Method setLayoutOnceMethod;

    /**
     * Shared by all instances and by the static buildLayoutFromList. It is filled only in the
     * constructor, so before any instance exists every lookup misses and each key byte falls back
     * to '0'.
     */
    private static Map<PedManager.KeyCode, Byte> keyCodeBytes = new HashMap<>();

    public PedKeyboardLayoutImpl(Context context) {

        // Each construction puts the same entries again; the repeats overwrite existing keys
        // rather than growing the map. Digits map to their ASCII characters, ENTER to carriage
        // return, CLEAR to backspace and CANCEL to 27.
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_0, (byte) '0');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_1, (byte) '1');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_2, (byte) '2');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_3, (byte) '3');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_4, (byte) '4');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_5, (byte) '5');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_6, (byte) '6');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_7, (byte) '7');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_8, (byte) '8');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_9, (byte) '9');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_ENTER, (byte) '\r');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_CLEAR, (byte) '\b');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_CANCEL, (byte) 27);
        try {
            final Class<?> clazz = loadPedClass(context);
            instance = clazz.getMethod("getInstance").invoke(null);

            setLayoutMethod = clazz.getMethod("pedSetCustomKeyBoardLayout", byte[].class);
            setLayoutOnceMethod = clazz.getMethod("pedSetCustomKeyBoardLayoutOnce", byte[].class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private Class<?> loadPedClass(Context context) throws Exception {
        final ClassLoader classLoader = NeptuneBase.loadDex(context);
        return classLoader.loadClass("com.pax.api.PedManager");
    }

    /**
     * keyCount is both the record count and the record size. Sixteen records of 16 bytes give 256
     * bytes, and record i starts at byte i * 16.
     */
    private byte[] buildLayoutFromViews(Map<PedManager.KeyCode, View> keyBinderMap) {
        int keyCount = 16;
        byte[] layoutData = new byte[keyCount * keyCount];
        try {
            // Records follow the map's iteration order, so a HashMap gives no fixed key order.
            // Entries after the sixteenth are ignored, and missing ones become all-zero records.
            Iterator<Map.Entry<PedManager.KeyCode, View>> it = keyBinderMap.entrySet().iterator();
            for (int i = 0; i < keyCount; i++) {

                byte keyValue;
                int x;
                int y;
                int w;
                int h;
                if (it.hasNext()) {
                    Map.Entry<PedManager.KeyCode, View> entry = it.next();
                    View view = entry.getValue();

                    PedManager.KeyCode keyCode = entry.getKey();
                    // A null View still produces a record with the key's value, but with zero
                    // position and size.
                    if (view != null) {
                        int[] location = new int[2];
                        // getLocationOnScreen fills the array with the view's absolute screen x
                        // and y, not its position inside its parent.
                        view.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        w = view.getWidth();
                        h = view.getHeight();
                    } else {
                        x = 0;
                        y = 0;
                        w = 0;
                        h = 0;
                    }

                    // Key codes absent from keyCodeBytes are sent as '0', the same byte as
                    // KEYCODE_0.
                    if (keyCodeBytes.containsKey(keyCode)) {
                        keyValue = keyCodeBytes.get(keyCode);
                    } else {
                        keyValue = '0';
                    }
                } else {
                    x = 0;
                    y = 0;
                    w = 0;
                    h = 0;
                    keyValue = 0;
                }

                // Byte 0 is the key value. Bytes 1-2 hold x and bytes 3-4 hold y, each as 16-bit
                // big-endian. Bytes 5-8 hold the width and bytes 9-12 the height, each as 32-bit
                // big-endian, and bytes 13-15 are zero. For x = 300 (0x012C), byte 1 is 0x01 and
                // byte 2 is 0x2C. Only the low 16 bits of x and y survive, so x = 70000 is stored
                // as 4464.
                layoutData[i * keyCount + 0] = keyValue;
                layoutData[i * keyCount + 1] = (byte) (x >> 8 & 0xff);
                layoutData[i * keyCount + 2] = (byte) (x & 0xff);
                layoutData[i * keyCount + 3] = (byte) (y >> 8 & 0xff);
                layoutData[i * keyCount + 4] = (byte) (y & 0xff);
                layoutData[i * keyCount + 5] = (byte) (w >> 24 & 0xff);
                layoutData[i * keyCount + 6] = (byte) (w >> 16 & 0xff);
                layoutData[i * keyCount + 7] = (byte) (w >> 8 & 0xff);
                layoutData[i * keyCount + 8] = (byte) (w & 0xff);
                layoutData[i * keyCount + 9] = (byte) (h >> 24 & 0xff);
                layoutData[i * keyCount + 10] = (byte) (h >> 16 & 0xff);
                layoutData[i * keyCount + 11] = (byte) (h >> 8 & 0xff);
                layoutData[i * keyCount + 12] = (byte) (h & 0xff);
                layoutData[i * keyCount + 13] = (byte) 0;
                layoutData[i * keyCount + 14] = (byte) 0;
                layoutData[i * keyCount + 15] = (byte) 0;
            }
            return layoutData;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void setLayoutFromViews(boolean savePowerDown, Map<PedManager.KeyCode, View> keyBinderMap) {
        final byte[] layout = buildLayoutFromViews(keyBinderMap);

        // true sends the layout through pedSetCustomKeyBoardLayoutOnce and false through
        // pedSetCustomKeyBoardLayout. In both cases a build failure is thrown before any call,
        // while a failed call is only logged.
        if (savePowerDown) {
            try {
                setLayoutOnceMethod.invoke(instance,layout);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        } else {
            try {
                setLayoutMethod.invoke(instance, layout);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
    }

    /**
     * Uses the same 256-byte encoding as buildLayoutFromViews. Here records follow list order, and
     * offsets and sizes come from each PedKeyInfo instead of a View.
     */
    public static byte[] buildLayoutFromList(final List<PedManager.PedKeyInfo> keyPositionInfo) {
        int keyCount = 16;
        byte[] layoutData = new byte[keyCount * keyCount];
        try {
            for (int i = 0; i < keyCount; i++) {

                byte keyValue;
                int x;
                int y;
                int w;
                int h;
                // Lists shorter than 16 are padded with all-zero records, and elements past index
                // 15 are never read.
                if (i < keyPositionInfo.size()) {
                    PedManager.PedKeyInfo info = keyPositionInfo.get(i);
                    PedManager.KeyCode keyCode = info.getKeyCode();

                    if (keyCodeBytes.containsKey(keyCode)) {
                        keyValue = keyCodeBytes.get(keyCode);
                    } else {
                        keyValue = '0';
                    }

                    x = info.getOffsetX();
                    y = info.getOffsetY();
                    w = info.getWidth();
                    h = info.getHeight();
                } else {
                    x = 0;
                    y = 0;
                    w = 0;
                    h = 0;
                    keyValue = 0;
                }

                layoutData[i * keyCount + 0] = keyValue;
                layoutData[i * keyCount + 1] = (byte) (x >> 8 & 0xff);
                layoutData[i * keyCount + 2] = (byte) (x & 0xff);
                layoutData[i * keyCount + 3] = (byte) (y >> 8 & 0xff);
                layoutData[i * keyCount + 4] = (byte) (y & 0xff);
                layoutData[i * keyCount + 5] = (byte) (w >> 24 & 0xff);
                layoutData[i * keyCount + 6] = (byte) (w >> 16 & 0xff);
                layoutData[i * keyCount + 7] = (byte) (w >> 8 & 0xff);
                layoutData[i * keyCount + 8] = (byte) (w & 0xff);
                layoutData[i * keyCount + 9] = (byte) (h >> 24 & 0xff);
                layoutData[i * keyCount + 10] = (byte) (h >> 16 & 0xff);
                layoutData[i * keyCount + 11] = (byte) (h >> 8 & 0xff);
                layoutData[i * keyCount + 12] = (byte) (h & 0xff);
                layoutData[i * keyCount + 13] = (byte) 0;
                layoutData[i * keyCount + 14] = (byte) 0;
                layoutData[i * keyCount + 15] = (byte) 0;
            }

            return layoutData;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void setLayoutFromList(boolean savePowerDown, List<PedManager.PedKeyInfo> keyPositionInfo) {
        final byte[] layout = buildLayoutFromList(keyPositionInfo);

        if (savePowerDown) {
            try {
                setLayoutOnceMethod.invoke(instance, layout);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        } else {
            try {
                setLayoutMethod.invoke(instance, layout);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
    }
}
