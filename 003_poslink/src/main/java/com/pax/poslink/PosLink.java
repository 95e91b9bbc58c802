/*
 * Wraps every AbstractPosLink transaction in a command-queue gate keyed on the current comm
 * settings. beforeProcessTrans builds a wrapper from the settings and this object's hash code,
 * hands it to CommandQueueManager.waitIfNeed with a timeout, and then stops the POS listener.
 * afterProcessTrans may restart that listener and then dequeues the same wrapper. The wrapper
 * field is shared by the two hooks, so each before call must be matched by its after call.
 */
package com.pax.poslink;

import com.pax.poslink.internal.PaxStringUtil;
import com.pax.poslink.internal.cmdQueue.CommandQueueManager;
import com.pax.poslink.internal.cmdQueue.JavaCommSettingComparator;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;

/**
 * PosLink built on AbstractPosLink.
 */
public class PosLink extends AbstractPosLink
{
    private Proxy proxy;
    private ProxyFactory proxyFactory;
    private CommandQueueManager.CommSettingWrapper commSettingWrapper;

    /**
     * Construct PosLink with the default ProcessFactoryDefault and ProxyFactory.
     */
    public PosLink()
    {
        this(new ProcessFactoryDefault(), new ProxyFactory());
    }

    /**
     * Construct PosLink and its components.
     *
     * @param processFactory custom ProcessFactoryDefault
     * @param proxyFactory   custom ProxyFactory
     */
    public PosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory)
    {
        super(processFactory, proxyFactory);
        this.proxyFactory = proxyFactory;
        appDataFolder = "./";
    }

    @Override
    protected void afterProcessTrans()
    {
        // The listener restarts only for USB settings with the proxy enabled; other connection
        // types leave it stopped.
        if (commsetting != null && commsetting.getType().equals("USB") && commsetting.isEnableProxy())
            POSListenerLauncher.getInstance().start();
        // Dequeues the exact wrapper stored by beforeProcessTrans, so this hook must not run
        // before it.
        CommandQueueManager.dequeue(commSettingWrapper);
    }

    @Override
    protected void beforeProcessTrans()
    {
        int timeout = PaxStringUtil.parseInt(commsetting.getTimeOut());
        // The hash code sets this instance's queue entry apart from other PosLink objects that use
        // equal settings.
        commSettingWrapper = new CommandQueueManager.CommSettingWrapper(commsetting, hashCode());
        // The wait timeout never drops below 10000: "5000" gives 10000, while "30000" stays 30000.
        CommandQueueManager.waitIfNeed(new JavaCommSettingComparator(), commSettingWrapper, timeout <= 10000 ? 10000 : timeout);
        POSListenerLauncher.getInstance().stop();
    }
}
