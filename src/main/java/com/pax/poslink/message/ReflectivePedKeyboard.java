/*
 * Packs keyboard key positions into a fixed 256-byte layout and hands it to a PedManager class
 * that is loaded at runtime through NeptuneBase.loadDex and reached only by reflection. The
 * constructor fills the shared key-code table, loads the class, takes its getInstance() object and
 * looks up three methods. Each listener call then builds the byte layout, from views or from key
 * info objects, and invokes the matching method on that object. The constructor's lookups must
 * therefore succeed before any listener call can reach the device, and reflective failures during
 * invoke are logged rather than thrown.
 */
package com.pax.poslink.message;

import android.content.Context;
import android.view.View;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.peripheries.PedManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("JavaDoc")
public class ReflectivePedKeyboard implements PedLayoutListener {
    /**
     * Shared by all instances and by the static buildLayoutBytes; it is filled only in the
     * constructor, so a static call made before any instance exists finds it empty and writes '0'
     * for every key.
     */
    private static Map<PedManager.KeyCode, Byte> keyCodeToByte = new HashMap<>();

    /**
     * Object returned by the loaded class's getInstance(); it and any Method field whose lookup
     * comes after a thrown exception in the constructor stay null.
     */
    private Object pedManagerInstance;
    private Method setCustomLayoutMethod;
    private Method setCustomLayoutOnceMethod;
    private Method setKeyBoardLayoutModeMethod;

    @Override
    public void setLayoutFromViews(boolean isOnce, Map<PedManager.KeyCode, View> codeViewMap) {
        // Built before the try, so an exception from the layout builder leaves this method instead
        // of being logged; positions come from the views' current screen placement, so the views
        // should already be laid out.
        byte[] buffer = buildLayoutBytesFromViews(codeViewMap);
        try {
            // isOnce selects pedSetCustomKeyBoardLayoutOnce instead of pedSetCustomKeyBoardLayout;
            // both receive the same 256-byte buffer.
            if (isOnce) {
                setCustomLayoutOnceMethod.invoke(pedManagerInstance, buffer);
            } else {
                setCustomLayoutMethod.invoke(pedManagerInstance, buffer);
            }
        } catch (Exception e) {
            // Any invoke failure, including one on a method left null by a failed constructor
            // lookup, is only logged, so the caller gets no signal that the layout was not
            // applied.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public void setLayoutFromKeyInfos(boolean isOnce, List<PedManager.PedKeyInfo> keyInfos) {
        // Same dispatch as setLayoutFromViews, but the bytes come from explicit offsets and sizes
        // rather than from views; this call also sits outside the try.
        byte[] buffer = buildLayoutBytes(keyInfos);
        try {
            if (isOnce) {
                setCustomLayoutOnceMethod.invoke(pedManagerInstance, buffer);
            } else {
                setCustomLayoutMethod.invoke(pedManagerInstance, buffer);
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public void setKeyBoardLayoutMode(byte mode) {
        try {
            // The byte is boxed for invoke and unboxed to match the byte parameter type looked up
            // in the constructor.
            setKeyBoardLayoutModeMethod.invoke(pedManagerInstance, mode);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    public ReflectivePedKeyboard(Context context) {
        // Digits map to their ASCII characters and Enter, Clear and Cancel to CR, backspace and
        // ESC; each construction rewrites the same entries into the static map.
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_0, (byte) '0');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_1, (byte) '1');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_2, (byte) '2');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_3, (byte) '3');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_4, (byte) '4');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_5, (byte) '5');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_6, (byte) '6');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_7, (byte) '7');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_8, (byte) '8');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_9, (byte) '9');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_ENTER, (byte) '\r');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_CLEAR, (byte) '\b');
        keyCodeToByte.put(PedManager.KeyCode.KEYCODE_CANCEL, (byte) '\033');
        try {
            // The class comes from a dex loaded at runtime, so its methods are found by name and
            // signature; a mismatch surfaces here only as a logged exception.
            Class<?> pedClz = loadPedClass(context);
            Method getInstanceMethod = pedClz.getMethod("getInstance");
            pedManagerInstance = getInstanceMethod.invoke(null);
            setCustomLayoutMethod = pedClz.getMethod("pedSetCustomKeyBoardLayout", byte[].class);
            setCustomLayoutOnceMethod = pedClz.getMethod("pedSetCustomKeyBoardLayoutOnce", byte[].class);
            setKeyBoardLayoutModeMethod = pedClz.getMethod("pedSetKeyBoardLayoutMode", byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private Class<?> loadPedClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.PedManager");
    }


    // 16 slots of 16 bytes: key code, x and y (2 bytes each), width and height (4 bytes each), 3 reserved bytes
    public static byte[] buildLayoutBytes(List<PedManager.PedKeyInfo> keyInfos) {
        // Slot i occupies bytes i*16 to i*16+15; only the first 16 list entries are used and later
        // ones are dropped.
        byte[] buffer = new byte[256];

        try {
            for (int i = 0; i < 16; i++) {
                byte code;
                int x, y, width, height;
                // Positions with no list entry become an all-zero slot, so a list of 3 keys fills
                // slots 0-2 and zeroes slots 3-15.
                if (i < keyInfos.size()) {
                    PedManager.PedKeyInfo pedKeyInfo = keyInfos.get(i);
                    PedManager.KeyCode keyCode = pedKeyInfo.getKeyCode();
                    if (keyCodeToByte.containsKey(keyCode)) {
                        code = keyCodeToByte.get(keyCode);
                    } else {
                        // Key codes outside the table are sent as the character '0', not as an
                        // empty slot.
                        code = '0';
                    }
                    x = pedKeyInfo.getOffsetX();
                    y = pedKeyInfo.getOffsetY();
                    width = pedKeyInfo.getWidth();
                    height = pedKeyInfo.getHeight();
                } else {
                    code = 0;
                    x = y = height = width = 0;
                }

                buffer[i * 16 + 0] = code;
                // x and y keep only their low 16 bits, big-endian: x = 300 gives 0x01, 0x2C, while
                // x = 70000 wraps to 0x11, 0x70.
                buffer[i * 16 + 1] = (byte) (x >> 8);
                buffer[i * 16 + 2] = (byte) (x & 0x00FF);
                buffer[i * 16 + 3] = (byte) (y >> 8);
                buffer[i * 16 + 4] = (byte) (y & 0x00FF);
                // Width and height are written as full 32-bit big-endian values; width 120 gives
                // 0x00, 0x00, 0x00, 0x78.
                buffer[i * 16 + 5] = (byte) (width >> 24);
                buffer[i * 16 + 6] = (byte) ((width >> 16) & 0x00FF);
                buffer[i * 16 + 7] = (byte) ((width >> 8) & 0x00FF);
                buffer[i * 16 + 8] = (byte) (width & 0x00FF);
                buffer[i * 16 + 9] = (byte) (height >> 24);
                buffer[i * 16 + 10] = (byte) ((height >> 16) & 0x00FF);
                buffer[i * 16 + 11] = (byte) ((height >> 8) & 0x00FF);
                buffer[i * 16 + 12] = (byte) (height & 0x00FF);
                // The last three bytes of each slot are always zero.
                buffer[i * 16 + 13] = 0;
                buffer[i * 16 + 14] = 0;
                buffer[i * 16 + 15] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and then rethrown, so a null list or a null key info still
            // reaches the caller.
            throw e;
        }
        return buffer;
    }

    private byte[] buildLayoutBytesFromViews(Map<PedManager.KeyCode, View> map) {
        byte[] buffer = new byte[256];

        try {
            // Slot order follows the map's iteration order, so with a HashMap the keys land in no
            // fixed sequence, while a LinkedHashMap keeps insertion order.
            Iterator<Map.Entry<PedManager.KeyCode, View>> iterator = map.entrySet().iterator();

            for (int i = 0; i < 16; i++) {
                byte code;
                int x, y, width, height;
                if (iterator.hasNext()) {
                    //iterate by 16 keys at most.
                    Map.Entry<PedManager.KeyCode, View> entry = iterator.next();
                    View v = entry.getValue();
                    PedManager.KeyCode keyCode = entry.getKey();
                    // A null view still takes a slot with its key code, but with zero position and
                    // size.
                    if (null != v) {
                        int[] pos = new int[2];
                        // getLocationOnScreen gives absolute screen coordinates, which are then
                        // cut to 16 bits exactly as in the key-info path.
                        v.getLocationOnScreen(pos);
                        x = pos[0];
                        y = pos[1];
                        width = v.getWidth();
                        height = v.getHeight();
                    } else {
                        x = y = height = width = 0;
                    }
                    if (keyCodeToByte.containsKey(keyCode)) {
                        code = keyCodeToByte.get(keyCode);
                    } else {
                        code = '0';
                    }
                } else {
                    code = 0;
                    x = y = height = width = 0;
                }

                buffer[i * 16 + 0] = code;
                buffer[i * 16 + 1] = (byte) (x >> 8);
                buffer[i * 16 + 2] = (byte) (x & 0x00FF);
                buffer[i * 16 + 3] = (byte) (y >> 8);
                buffer[i * 16 + 4] = (byte) (y & 0x00FF);
                buffer[i * 16 + 5] = (byte) (width >> 24);
                buffer[i * 16 + 6] = (byte) ((width >> 16) & 0x00FF);
                buffer[i * 16 + 7] = (byte) ((width >> 8) & 0x00FF);
                buffer[i * 16 + 8] = (byte) (width & 0x00FF);
                buffer[i * 16 + 9] = (byte) (height >> 24);
                buffer[i * 16 + 10] = (byte) ((height >> 16) & 0x00FF);
                buffer[i * 16 + 11] = (byte) ((height >> 8) & 0x00FF);
                buffer[i * 16 + 12] = (byte) (height & 0x00FF);
                buffer[i * 16 + 13] = 0;
                buffer[i * 16 + 14] = 0;
                buffer[i * 16 + 15] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown as in buildLayoutBytes; since setLayoutFromViews calls this outside its
            // try, the exception propagates past that method.
            throw e;
        }
        return buffer;
    }
}
