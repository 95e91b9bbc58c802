package com.pax.poslink.internal.connection;

import com.pax.poslink.CommSetting;
import com.pax.poslink.comm.queue.ConnectionMatcher;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serialises commands that share a connection. Example: with [A(USB), B(TCP), C(USB)] queued in
 * that order, C waits for A, while B runs at once because its protocol differs.
 */
public class ProxyConnectionManager {

    /**
     * Shared by every connection. Insertion order is the order in which matching commands wait for
     * each other.
     */
    private static List<ProxyConnectionHolder> pending = new LinkedList<>();

    /**
     * Queues the command, then polls every 10 ms until no earlier queued command has a matching
     * connection. Each caller must call disconnect when its command finishes, or later
     * matching commands keep waiting.
     */
    public static void connect(ConnectionMatcher matcher, ProxyConnectionHolder newCommand, int timeoutMs) {
        // A null command is never queued, so it needs no disconnect call.
        if (newCommand == null) {
            return;
        }

        /**
         * Waiting for previous command to complete
         */
        addToQueue(newCommand);

        // Checked once before logging, so a command that is not blocked returns without a log
        // line.
        if (!hasBlockingPredecessor(matcher, newCommand)) {
            return;
        }
        LogStaticWrapper.getLog().v("Waiting for completion of last command: queueing=" + pending.size());
        while (hasBlockingPredecessor(matcher, newCommand)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                // Restores the interrupt status for the caller. The wait itself continues.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
       * Adds the command to the commands queue; the command is added at the end of the list.
       *
       * @param command the command queued
     */
    private synchronized static void addToQueue(ProxyConnectionHolder command) {
        // The add and the scans in hasBlockingPredecessor and disconnect all hold the class lock,
        // so a scan never sees the list change under it. connect sleeps without that lock, which
        // lets disconnect run.
        synchronized (pending) {
            pending.add(command);
        }
    }

    /**
     * Pairs the communication setting of a command with its request id.
     */ public static class ProxyConnectionHolder {
        /**
         * Communication setting used by the command.
         */
        private CommSetting setting;

        /**
         * Id used to find the command again when it is removed from the queue.
         */
        private int requestId;

        /**
         * Creates a <tt>ProxyConnectionHolder</tt> for the given communication setting and request id.
         *
         * @param setting communication setting used by the command.
         * @param requestId   id of the command.
         */
        public ProxyConnectionHolder(CommSetting setting, int requestId) {
            this.setting = setting;
            this.requestId = requestId;
        }

        /**
         * Returns the communication setting used by the command.
         *
         * @return the communication setting used by the command.
         */
        public CommSetting getSetting() {
            return setting;
        }

        /**
         * Returns the id of the command.
         *
         * @return the id of the command.
         */
        public int getRequestId() {
            return requestId;
        }
    }

    /**
     * Return whether a command queued before the new command uses a connection that the matcher
     * considers the same as the new command's.
     *
     * @param newCommand the new command that wants to run.
     * @return whether there is command pending execution that blocks the new command.
     */
    private synchronized static boolean hasBlockingPredecessor(ConnectionMatcher matcher, ProxyConnectionHolder newCommand) {
        // indexOf relies on equals, which ProxyConnectionHolder does not override, so this finds this
        // exact instance. A command at the head (0) or not queued (-1) is never blocked.
        int thisIndex = pending.indexOf(newCommand);
        // Only the entries in front of this command are checked. Entries queued after it can never
        // hold it back.
        if (thisIndex <= 0) {
            // Not blocked by anyone
            return false;
        }

        // The scan stops at the first match. An earlier command on another connection does not
        // block.
        for (int i = 0; i < thisIndex; i++) {
            // Index access is linear on a LinkedList, which is acceptable for a short queue.
            ProxyConnectionHolder other = pending.get(i);
            // The earlier command is passed first, as the mother.
            if (matcher.matchesConnection(other, newCommand)) {
                // One matching predecessor is enough to keep waiting. connect polls again after 10
                // ms.
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first queued command with the same request id, even if it is a different
     * instance. Other entries with that id stay queued, and null is ignored.
     */
    public static synchronized void disconnect(ProxyConnectionHolder command) {
        // A null command returns without touching the queue.
        if (command == null) {
            return;
        }
        synchronized (pending) {
            // The loop stops after the first match, so each call removes at most one entry.
            Iterator<ProxyConnectionHolder> iterator = pending.iterator();
            while (iterator.hasNext()) {
                int queueCommandID = iterator.next().getRequestId();
                int reqID = command.getRequestId();
                if (queueCommandID == reqID) {
                    iterator.remove();
                    return;
                }
            }
        }
    }
}
