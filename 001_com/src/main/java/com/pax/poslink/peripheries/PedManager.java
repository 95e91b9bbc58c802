/*
 * Keeps one PedManager for the whole process and passes PED keyboard layouts to a
 * PedKeyboardLayoutImpl built from the first Context it receives. Callers describe key positions
 * in one of two ways: as a map from KeyCode to existing Views, or as a list of PedKeyInfo
 * rectangles. Each overload passes its arguments, with the persistent flag, straight to the
 * matching delegate method.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.view.View;

import com.pax.poslink.internal.PedApi;
import com.pax.poslink.internal.PedKeyboardLayoutImpl;

import java.util.List;
import java.util.Map;

public class PedManager {

    /**
     * Set once in the constructor and never replaced, so every layout call on the singleton
     * reaches the same delegate.
     */
    private PedApi layoutDelegate;

    private static PedManager instance;

    /**
     * Synchronized so that two threads cannot both see null and build two delegates. Only the
     * Context from the first call is used; Contexts passed to later calls are ignored.
     */
    public static synchronized PedManager getInstance(Context context) {
        if (instance == null) {
            instance = new PedManager(context);
        }
        return instance;
    }

    private PedManager(Context context) {
        layoutDelegate = new PedKeyboardLayoutImpl(context);
    }

    public void setPedKeyBoardLayout(boolean persistent, Map<KeyCode, View> keyboardInputs) {
        layoutDelegate.setLayoutFromViews(persistent, keyboardInputs);
    }

    public void setPedKeyBoardLayout(boolean persistent, List<PedKeyInfo> pedKeyInfoList) {
        layoutDelegate.setLayoutFromList(persistent, pedKeyInfoList);
    }

    /**
     * Thirteen keys: the ten digits plus enter, clear and cancel. Both layout forms identify keys
     * by these constants.
     */
    public enum KeyCode {
        KEYCODE_0,
        KEYCODE_1,
        KEYCODE_2,
        KEYCODE_3,
        KEYCODE_4,
        KEYCODE_5,
        KEYCODE_6,
        KEYCODE_7,
        KEYCODE_8,
        KEYCODE_9,
        KEYCODE_ENTER,
        KEYCODE_CLEAR,
        KEYCODE_CANCEL
    }

    public static class PedKeyInfo {
        private int height;
        private int width;
        private KeyCode keyCode;
        private int offsetX;
        private int offsetY;

        /**
         * The arguments run keyCode, offsetX, offsetY, width, height, which is not the order the
         * fields are declared in, so positional calls must follow this signature.
         */
        public PedKeyInfo(KeyCode keyCode, int offsetX, int offsetY, int width, int height) {
            this.height = height;
            this.width = width;
            this.keyCode = keyCode;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public KeyCode getKeyCode() {
            return keyCode;
        }

        public void setKeyCode(KeyCode keyCode) {
            this.keyCode = keyCode;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
}
