/*
 * Defines three calls that pass a keyboard layout, built from views or from key info lists, or a
 * layout mode byte to an implementation.
 */
package com.pax.poslink.message;

import android.view.View;

import com.pax.poslink.peripheries.PedManager;

import java.util.List;
import java.util.Map;

public interface PedLayoutListener {
    void setLayoutFromViews(boolean isOnce, Map<PedManager.KeyCode, View> codeViewMap);

    void setLayoutFromKeyInfos(boolean isOnce, List<PedManager.PedKeyInfo> keyInfos);

    void setKeyBoardLayoutMode(byte mode);
}
