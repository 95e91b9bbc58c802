package com.pax.poslink.internal;

import android.view.View;

import com.pax.poslink.peripheries.PedManager;

import java.util.List;
import java.util.Map;

/**
 * The PIN pad keyboard layout of the device (implemented by PedKeyboardLayoutImpl).
 */
public interface PedApi {
    /**
     * Takes key positions from on-screen views mapped by key code. setLayoutFromList takes them
     * from a list instead.
     */
    void setLayoutFromViews(boolean savePowerDown, Map<PedManager.KeyCode, View> keyBinderMap);

    void setLayoutFromList(boolean savePowerDown, List<PedManager.PedKeyInfo> keyPositionInfo);
}
