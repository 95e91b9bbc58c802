/*
 * Adapts the shared POSLink flow to Android. The Context constructor chooses the process and proxy
 * factories by SDK level, each ProcessTrans overload refuses to run on the main thread, and two
 * hooks wrap a transaction in a proxy connection. beforeProcessTrans creates the connectionHolder
 * that afterProcessTrans later disconnects, so the two hooks must run as a pair, in that order.
 * beforeProcessTrans also stops the POS listener, which afterProcessTrans restarts only when the
 * proxy is enabled for a supported comm type.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.pax.poslink.internal.connection.ProxyConnectionManager;
import com.pax.poslink.internal.connection.ProxyConnectionManager.ProxyConnectionHolder;
import com.pax.poslink.internal.connection.ProxyConnector;
import com.pax.poslink.internal.util.PaxStringUtil;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandBHandler;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

public class PosLink extends AbstractPosLink {


	public PosLink() {
		super(new ProcessFactoryDefault(), new ProxyFactory());
	}

	public PosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
		super(processFactory, proxyFactory);
	}

	private Context appContext;

	/**
	 * Keeps the application context rather than the one passed in, and sets appDataFolder to the
	 * app's files directory. Below HONEYCOMB_MR1 the plain factories are used. Otherwise the
	 * Android factories are built, with six command handlers added through an anonymous ArrayList
	 * subclass and a host connection bound to the given context.
	 */
	public PosLink(Context context) {
		super();
		appContext = context.getApplicationContext();
		appDataFolder = context.getFilesDir().getAbsolutePath();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			processFactory = new ProcessFactoryDefault();
			proxyFactory = new ProxyFactory();
		} else {
			processFactory = new ProcessFactoryAndroid(appContext);

			proxyFactory = new ProxyFactoryAndroid(context, new ArrayList<CommandHandler>() {
				{
					add(new CommandP00Handler());
					add(new CommandP02Handler());
					add(new CommandP04Handler());
					add(new CommandP06Handler());
					add(new CommandTHandler());
					add(new CommandBHandler());
				}
			}, new ProxyHostConnectionAndroid(context)
			);
		}

	}

	/**
	 * True when the calling thread is the one behind the main Looper.
	 */
	private static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}


	@Override
	public ProcessTransResult ProcessTrans() {
		// On the main thread this returns the shared m_transResult, overwritten with ERROR and a
		// message, and never calls the base flow; other threads go on to super.ProcessTrans(). The
		// two overloads below follow the same rule.
		if (isMainThread()) {
			LogStaticWrapper.getLog().v("ProcessTrans Start...");
			m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
			m_transResult.Msg = "Cannot Run in Main Thread.";
			LogStaticWrapper.getLog().v(m_transResult.Msg);
			LogStaticWrapper.getLog().v("ProcessTrans End...");
			return m_transResult;
		} else {
			return  super.ProcessTrans();
		}
	}

	@Override
	public ProcessTransResult ProcessTrans(String reqStr) {
		if (isMainThread()) {
			LogStaticWrapper.getLog().v("ProcessTrans Start...");
			m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
			m_transResult.Msg = "Cannot Run in Main Thread.";
			LogStaticWrapper.getLog().v(m_transResult.Msg);
			LogStaticWrapper.getLog().v("ProcessTrans End...");
			return m_transResult;
		} else {
			return  super.ProcessTrans(reqStr);
		}
	}

	@Override
	public ProcessTransResult ProcessTrans(List<String> reqStrList) {
		if (isMainThread()) {
			LogStaticWrapper.getLog().v("ProcessTrans Start...");
			m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
			m_transResult.Msg = "Cannot Run in Main Thread.";
			LogStaticWrapper.getLog().v(m_transResult.Msg);
			LogStaticWrapper.getLog().v("ProcessTrans End...");
			return m_transResult;
		} else {
			return  super.ProcessTrans(reqStrList);
		}
	}

	private ProxyConnectionHolder connectionHolder;

	@Override
	protected void beforeProcessTrans() {
		final int timeout =
				PaxStringUtil.parseInt(commsetting.getTimeOut());

		connectionHolder = new ProxyConnectionHolder(commsetting, this.hashCode());
		// The connect timeout never falls below 10000: a TimeOut of "5000" gives 10000, while
		// "30000" stays 30000.
		ProxyConnectionManager.connect(new ProxyConnector(), connectionHolder, timeout <= 10000 ? 10000 : timeout);

		// The listener is stopped for the transaction whatever the settings are; the warning below
		// only logs the case of a supported comm type with the proxy turned off.
		POSListenerLauncher.getInstance().stop();
		if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())
				&& !commsetting.isEnableProxy()) {
			android.util.Log.w("POSLink", "You close the proxy. It will disable health report and AppLoad function");
		}
	}

	@Override
	protected void afterProcessTrans() {
		if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())
				&& commsetting.isEnableProxy()) {
			POSListenerLauncher.getInstance().start();
		}

		// Disconnects the holder made in beforeProcessTrans; this runs even when the listener is
		// not restarted.
		ProxyConnectionManager.disconnect(connectionHolder);
	}

}
