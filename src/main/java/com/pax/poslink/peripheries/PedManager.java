/*
 * Keeps one shared PedLayoutListener, a ReflectivePedKeyboard built from the first context given
 * to getInstance, and forwards keyboard layouts to it. A layout arrives either as views keyed by
 * KeyCode or as PedKeyInfo rectangles. Each layout call first sets layout mode 0 and then sends
 * the layout.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.view.View;

import com.pax.poslink.message.PedLayoutListener;
import com.pax.poslink.message.ReflectivePedKeyboard;

import java.util.List;
import java.util.Map;

public class PedManager {

	public enum KeyCode {
		KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9, KEYCODE_ENTER, KEYCODE_CLEAR, KEYCODE_CANCEL
	}

	/**
	 * One key's rectangle: x and y offsets and size, plus the key it stands for. Values are stored
	 * as given, without validation.
	 */
	public static class PedKeyInfo{
		private int offsetX;
		private int offsetY;
		private int height;
		private int width;
		private KeyCode keyCode;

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

	private static PedManager instance;

	private PedLayoutListener keyboardLayout;

	/**
	 * Lazily creates the singleton under the class lock. Only the first call's context is used;
	 * contexts passed later are ignored.
	 */
	public static synchronized PedManager getInstance(Context context) {
		if (instance == null) {
			instance = new PedManager(context);
		}
		return instance;
	}

	private PedManager(Context context) {
		keyboardLayout = new ReflectivePedKeyboard(context);
	}

	public void setPedKeyBoardLayout(boolean isOnce, Map<KeyCode, View> layoutList) {
		// Mode 0 is set again before every layout, ahead of the layout itself.
		keyboardLayout.setKeyBoardLayoutMode((byte) 0x00);
		keyboardLayout.setLayoutFromViews(isOnce, layoutList);
	}

	/**
	 * Same flow as the view-based overload, with explicit key rectangles instead of views.
	 */
	public void setPedKeyBoardLayout(boolean isOnce, List<PedKeyInfo> layoutList) {
		keyboardLayout.setKeyBoardLayoutMode((byte) 0x00);
		keyboardLayout.setLayoutFromKeyInfos(isOnce, layoutList);
	}
}
