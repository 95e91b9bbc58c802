/*
 * Keeps a process-wide list of observers and tells each one, in registration order, when the proxy
 * starts and finishes handling a POS command; POSListener calls the two notify methods from its
 * listen thread.
 */
package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POSListenerEvent {

    public  interface Event {
        void onStartProcess(String msg);

        void onFinishProcess(String msg);
    }

    /**
     * Static, so registrations outlive any listener instance until they are removed.
     */
    private static List<Event> listeners = Collections.synchronizedList(new ArrayList<POSListenerEvent.Event>());

    public static void registerEvent(Event event) {
        listeners.add(event);
    }

    public static void unregisterEvent(Event event) {
        listeners.remove(event);
    }

    public static void unregisterAll() {
        listeners.clear();
    }

    static void notifyStartProcess(String msg) {
        for (Event event : listeners) {
            event.onStartProcess(msg);
        }
    }

    static void notifyFinishProcess(String msg) {
        for (Event event : listeners) {
            event.onFinishProcess(msg);
        }
    }
}
