/*
 * Keeps a single POS listener running whenever the comm settings ask for a proxy. A static hook on
 * comm-setting changes gives supported settings to the listener and starts it, or stops it
 * otherwise, but ignores changes while a proxy exchange is in progress. start() tries once right
 * away and, if that attempt returns false, schedules a retry every two seconds. The started and
 * connectError flags are shared between the caller and the timer thread, and they decide whether a
 * retry is needed. init() must supply the listener before anything can start.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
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
            public void onSet(CommSetting cs) {
                if (cs != null) {
                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener:" + cs.isEnableProxy());
					if(getInstance().isProxyProcessing()) {
						return;
					}
                    if (cs.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(cs.getType())) {
                        getInstance().setCommSetting(cs);
                        getInstance().start();
                    } else {
						getInstance().stop();
                    }
                }
            }
        });
    }

    public static POSListenerLauncher getInstance() {
        synchronized (POSListenerLauncher.class) {
            if (instance == null) {
                instance = new POSListenerLauncher();
            }
        }
        return instance;
    }

    private ScheduledExecutorService timer;
    private POSListener listener;
    private volatile boolean started;
    private volatile boolean connectError;

    private POSListenerLauncher() {

    }

    private boolean tryStartListener() {
        // Returns true when no attempt is needed: the listener is started without a connect error,
        // its thread is running, or another POSLink operation is busy. Otherwise it tries to start
        // and returns false even on success, so start() still sets up the retry timer.
        if ((started && !connectError) || (listener != null && listener.isRunning()) || AbstractPosLink.isProcessing()) {
            return true;
        }
        try {
	        LogStaticWrapper.getLog().d("start pos listener");
            if (listener != null) {
                // Set before the start so the timer sees the attempt; the end callback clears it
                // when the listen thread finishes, or at once when POSListener has no proxy yet.
                started = true;
                listener.start(new Runnable() {
                    @Override
                    public void run() {
                        started = false;
                    }
                });
            }
	        LogStaticWrapper.getLog().d("start pos listener finish");
        } catch (IOException e) {
            // With connectError set, the first check fails on the next tick, so the timer retries.
            connectError = true;
			LogStaticWrapper.getLog().d("pos listener connect error");
        }
		return false;
    }

    private void scheduleTimer() {
        // Shuts down any earlier timer so that only one retry loop runs.
        if (timer != null) {
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("Timer Single Thread");
                return t;
            }
        });
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogStaticWrapper.getLog().d("POS listener timer runs");
                // Skips a tick that races with shutdownNow from stop().
                if (!timer.isShutdown()) {
                    tryStartListener();
                }
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);
    }

    public void init(POSListener listener) {
        this.listener = listener;
    }

    public void start() {
		if(tryStartListener()) {
			return;
		}
        scheduleTimer();
    }

    public void stop() {
        // With nothing started, only the retry timer needs stopping, and the flags are left as
        // they are.
        if (!started) {
            if (timer != null) {
                timer.shutdownNow();
            }
            return;
        }
		LogStaticWrapper.getLog().d("POS Listener Launcher stop");
        if (timer != null) {
            timer.shutdownNow();
        }
		LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");
		if(listener != null) {
            listener.stop();
        }
		LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");
        started = false;
        connectError = false;
    }

    public void setCommSetting(CommSetting cs) {
        // Stops first so the listener never keeps running on the old setting; the new setting is
        // dropped while another POSLink operation is processing.
        stop();
        if (!AbstractPosLink.isProcessing()) {
            if (listener != null) {
                listener.setCommSetting(cs);
            }
        }
    }
	
	public boolean isProxyProcessing() {
		return listener != null ? listener.isProcessing() : false;
	}
}
