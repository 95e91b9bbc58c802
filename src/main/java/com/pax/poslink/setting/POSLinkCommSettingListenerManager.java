/*
 * Keeps a static list of listeners. handle passes one CommSetting to each listener in the order
 * they were added, on the caller's thread.
 */
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners (the POSListener launcher) about each CommSetting handed to a PosLink.
 */
public class POSLinkCommSettingListenerManager {

    public interface POSLinkCommSettingListener {
        void onSet(CommSetting cs);
    }

    /**
     * CopyOnWriteArrayList lets addListener run while handle is looping; the loop sees the list as
     * it was when the loop started. Duplicates are kept, so a listener added twice is called
     * twice.
     */
    private static final List<POSLinkCommSettingListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(POSLinkCommSettingListener listener) {
        listeners.add(listener);
    }

    public static void handle(CommSetting cs) {
        for (POSLinkCommSettingListener listener : listeners) {
            listener.onSet(cs);
        }
    }
}
