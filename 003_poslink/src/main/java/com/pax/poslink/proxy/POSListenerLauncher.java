/*
 * Keeps a single launcher that starts and stops one POSListener as comm settings change. A
 * listener added when the class initializes reacts to each non-null CommSetting: it ignores the
 * change while the proxy is handling a command, otherwise it applies the setting and starts when
 * proxying is enabled for a supported type, or stops. start returns at once when work is already
 * in hand; otherwise it makes one attempt and then retries every two seconds on a single timer
 * thread. init must supply the POSListener before start can do anything.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class POSListenerLauncher {
    private static volatile POSListenerLauncher instance;

    static {
        POSLinkCommSettingListenerManager.addListener(new POSLinkCommSettingListenerManager.POSLinkCommSettingListener() {
            @Override
            public void onSet(CommSetting comm) {
                if (comm != null) {
                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener:" + comm.isEnableProxy());
                    // A setting that arrives mid-command is dropped, not deferred, so the running
                    // proxy keeps its connection.
                    if (POSListenerLauncher.getInstance().isProxyProcessing()) {
                        return;
                    }
                    if (comm.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(comm.getType())) {
                        POSListenerLauncher.getInstance().setCommSetting(comm);
                        POSListenerLauncher.getInstance().start();
                    } else {
                        POSListenerLauncher.getInstance().stop();
                    }
                }
            }
        });
    }

    public static POSListenerLauncher getInstance() {
        // Locking on the class lets only one instance be created; the volatile field lets the read
        // after the block see the built object.
        synchronized (POSListenerLauncher.class) {
            if (instance == null) {
                instance = new POSListenerLauncher();
            }
        }
        return instance;
    }

    /**
     * isStart is cleared by the listener's end callback or by stop; needReConnect, set when
     * opening fails, lets startListener try again while isStart is still true.
     */
    private volatile boolean isStart;
    private volatile boolean needReConnect;
    private POSListener posListener;
    private ScheduledExecutorService timer;

    private POSListenerLauncher() {
    }

    public void init(POSListener posListener) {
        this.posListener = posListener;
    }

    public void start() {
        if (startListener()) {
            return;
        }
        timerStart();
    }

    private boolean startListener() {
        // True means nothing to do: already started with no reconnect pending, the listener thread
        // is running, or a PosLink transaction is in progress. A false result after an attempt
        // makes start arm the retry timer.
        if ((isStart && !needReConnect) || (posListener != null && posListener.isRunning()) || PosLink.isProcessing()) {
            return true;
        }
        try {
            LogStaticWrapper.getLog().d("start pos listener");
            if (posListener != null) {
                // Set before the call because the end callback can run synchronously, when the
                // listener has no proxy yet, and must be able to clear it.
                isStart = true;
                posListener.start(new Runnable() {
                    public void run() {
                        isStart = false;
                    }
                });
            }
            LogStaticWrapper.getLog().d("start pos listener finish");
        } catch (IOException e) {
            // A later successful start does not clear this flag; only stop resets it.
            needReConnect = true;
            LogStaticWrapper.getLog().d("pos listener connect error");
        }
        return false;
    }

    private void timerStart() {
        if (timer != null) {
            // Shutting down an earlier timer first leaves at most one retry timer after repeated
            // starts.
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {

                Thread thread = new Thread(runnable);
                thread.setName("Timer Single Thread");
                return thread;
            }
        });
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogStaticWrapper.getLog().d("POS listener timer runs");
                if (!timer.isShutdown()) {
                    startListener();
                }
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // Only the retry timer is shut down unless a start was recorded, so a timer left running
        // after isStart was cleared cannot restart the listener.
        if (!isStart) {
            if (timer != null) {
                timer.shutdownNow();
            }
            return;
        }
        // The timer is stopped before the listener so a retry cannot restart it during the stop;
        // the flags are reset last.
        LogStaticWrapper.getLog().d("POS Listener Launcher stop");
        if (timer != null) {
            timer.shutdownNow();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");
        if (posListener != null) {
            posListener.stop();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");
        isStart = false;
        needReConnect = false;
    }

    public void setCommSetting(CommSetting setting) {
        // The launcher is stopped first; while a PosLink transaction runs the new setting is
        // skipped and the listener keeps its old proxy.
        stop();
        if (!PosLink.isProcessing()) {
            if (posListener != null) {
                posListener.setCommSetting(setting);
            }
        }
    }

    public boolean isProxyProcessing() {
        return posListener != null && posListener.isProcessing();
    }
}
