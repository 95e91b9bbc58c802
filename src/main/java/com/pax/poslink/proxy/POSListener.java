package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {
    private Proxy proxy;
    private volatile boolean listening;   // indicate the listen receive thread is running or not
    private Thread listenThread;
    private volatile boolean processing;   // indicate Proxy is processing message now or not

    private ProxyFactory proxyFactory;
    private CommSetting commSetting;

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
        if (proxy.getPosConnection().open() < 0) {
            throw new IOException("Connect Error");
        }
        listenThread = new Thread(new Runnable() {
			private int failCount = 0;
			@Override
			public void run() {
				try {
					listening = true;
					failCount = 0;
					while (!Thread.currentThread().isInterrupted()) {
						try {
							if (failCount > 5) {
								LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
								break;
							}
							StringBuffer sbReceiveData = new StringBuffer();
							if (proxy.getPosConnection().recvData(sbReceiveData, 0x7fffffff) < 0) {
								failCount++;
								continue;
							}
							if (proxy.getPosConnection().writeData("\u0006", 500) < 0) {
								failCount++;
								continue;
							}
							failCount = 0;
							LogStaticWrapper.getLog().v("[02]" + Log.convert2Hex(sbReceiveData.toString(), 1));
							LogStaticWrapper.getLog().v(Log.convert2Hex("\u0006", 0));
							POSListenerEvent.notifyStartProcess("Start handle command from POS");
							processing = true;
							String result = proxy.proxyProcess(sbReceiveData.substring(2));
							processing = false;
							POSListenerEvent.notifyFinishProcess(result);
							LogStaticWrapper.getLog().d("POSListener while:" + listening);
						} catch (Exception e) {
							LogStaticWrapper.getLog().d("POSListener exception:" + listening);
							LogStaticWrapper.getLog().exceptionLog(e);
							e.printStackTrace();
							break;
						}

                    }
                } finally {
					listening = false;
					processing = false;
					LogStaticWrapper.getLog().d("POSListener finally:" + listening);
					onListenEnded.run();
				}
			}
		}, "POSListener Thread");

        listenThread.start();
	}
	
    public void stop() {
        if (listenThread == null || listenThread.isInterrupted()) {
            return;
        }
        listenThread.interrupt();
        proxy.getPosConnection().close();
        commSetting = null;
        int count = 0;
        while (listening) {
            try {
                Thread.sleep(20);
                count++;
                LogStaticWrapper.getLog().d("POSListener stop count:" + count);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            if (count == 25) {
                stop();
                break;
            }
        }
    }

    public void setCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
        proxy = proxyFactory.create(commSetting);
    }

    public boolean isRunning() {
        return listening;
    }
    
    public boolean isProcessing() {
		LogStaticWrapper.getLog().d("POSListener isProcessing:" + processing);
    	return listening && processing;
    }
}
