package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {
    private Proxy proxy;
    private Thread thread;
    private volatile boolean isRunning;
    private volatile boolean isProcessing;
    private CommSetting commSetting;
    private ProxyFactory proxyFactory;

    public POSListener(ProxyFactory proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    public void start(final Runnable onListenEnded) throws IOException {
        if (proxy == null) {
            if (commSetting != null) {
                proxy = proxyFactory.create(commSetting);
            }
            onListenEnded.run();
            return;
        }
        stop();

        int retOpen = proxy.getPosConnection().open();
        if (retOpen < 0) {
            throw new IOException("Connect Error");
        }

        thread = new Thread(new Runnable() {
            private int retry = 0;

            @Override
            public void run() {
                isRunning = true;
                try {
                    while (!Thread.currentThread().isInterrupted() && true) {
                        if (retry > 5) {
                            LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
                            return;
                        }

                        StringBuffer recvBuf = new StringBuffer();
                        int retRecv = proxy.getPosConnection().recvData(recvBuf, 0x7FFFFFFF /*INT_MAX_VALUE*/);
                        if (retRecv < 0) {
                            retry++;
                            continue;
                        }

                        // acknowledge the received message with ACK
                        int retSendAck = proxy.getPosConnection().writeData("\u0006", 500);
                        if (retSendAck < 0) {
                            retry++;
                            continue;
                        }
                        retry = 0;
                        LogStaticWrapper.getLog().v("[02]" + Log.convert2Hex(recvBuf.toString(), 1));
                        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0006", 0));

                        POSListenerEvent.eventsStart("Start handle command from POS");
                        isProcessing = true;
                        String response = proxy.proxyProcess(recvBuf.substring(2));
                        isProcessing = false;
                        POSListenerEvent.eventsFinish(response);
                        LogStaticWrapper.getLog().d("POSListener while:" + isRunning);
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().d("POSListener exception:" + isRunning);
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                } finally {
                    isRunning = false;
                    isProcessing = false;
                    LogStaticWrapper.getLog().d("POSListener finally:" + isRunning);
                    onListenEnded.run();
                }
            }

        }, "POSListener Thread");
        thread.start();
    }

    public void stop() {
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            proxy.getPosConnection().close();
            commSetting = null;
            int count = 0;
            while (isRunning) {
                try {
                    Thread.sleep(20);
                    count++;
                    LogStaticWrapper.getLog().d("POSListener stop count:" + count);
                    if (count == 25) {
                        stop();
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
        proxy = proxyFactory.create(commSetting);
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isProcessing() {
        LogStaticWrapper.getLog().d("POSListener isProcessing:" + isProcessing);
        return isRunning && isProcessing;
    }
}
