/*
 * Keeps one process-wide list of callbacks told when a proxied POS command starts and finishes;
 * registration is public, while eventsStart and eventsFinish are package-private and are called by
 * the listener thread.
 */
package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POSListenerEvent {

    public interface Event {
        void onStartProcess(String msg);
        void onFinishProcess(String response);
    }

    /**
     * Callbacks run in registration order; a duplicate registration is notified twice.
     */
    private static List<Event> eventList = Collections.synchronizedList(new ArrayList<Event>());

    public static void registerEvent(Event event) {
        eventList.add(event);
    }

    public static void unregisterEvent(Event event) {
        eventList.remove(event);
    }

    public static void unregisterAll() {
        eventList.clear();
    }

    static void eventsStart(String msg) {
        for (Event event : eventList) {
            event.onStartProcess(msg);
        }
    }

    static void eventsFinish(String response) {
        for (Event event : eventList) {
            event.onFinishProcess(response);
        }
    }
}
