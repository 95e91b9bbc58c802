package com.pax.poslink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps the CommBluetooth object from the class loader that ExternalClass returns, and looks up
 * each method by name on every call. Most failures are only logged. connect, send and recv instead
 * turn every failure, including a failed lookup or a null target, into BluetoothException.
 */
class bluetooth 
{
    private Class<?> CommBluetooth = null;
    private Class<?> CommonLibInit = null;
    private Method method = null;
	private Object icomm = null;
	
	//初始化蓝牙通信对象
	public bluetooth(Object context, Class<?> contextType, String MacAddr) 
	{
		try 
		{
			ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.BT);
			CommBluetooth = classLoader.loadClass("com.pax.commonlib.comm.CommBluetooth");
			CommonLibInit = classLoader.loadClass("com.pax.commonlib.init.CommonLibInit");		

			// Both methods are static, so invoke gets null as its target. The library init runs
			// before getInstance is called.
			method = CommonLibInit.getDeclaredMethod("init", contextType);		
			method.invoke(null, context);
			
			method = CommBluetooth.getDeclaredMethod("getInstance", contextType, String.class);
			icomm = method.invoke(null, context, MacAddr);
		} 
		catch (Exception e) 
		{
			// If this fails, icomm or CommBluetooth stays null. Every later call then throws
			// inside its own try; connect, send and recv report it as BluetoothException, the
			// rest only log it.
			Log.exceptionLog(e.getMessage());
		}
	}
	
	public void setConnectTimeout(int timeout)
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("setConnectTimeout", int.class);
			method.invoke(icomm, timeout);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}	
	}
	
	public int getConnectTimeout()
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("getConnectTimeout");
			// The boxed Integer result is unboxed. Any failure returns 0.
			return (int)method.invoke(icomm);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
			return 0;
		}	
	}
	
	public void setTransTimeout(int timeout)
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("setTransTimeout", int.class);
			method.invoke(icomm, timeout);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}	
	}
	
	public int getTransTimeout()
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("getTransTimeout");
			return (int)method.invoke(icomm);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
			return 0;
		}	
	}
	
	public void connect() throws BluetoothException
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("connect");
			method.invoke(icomm);		
		}
		catch (Exception e) 
		{
			// Errors thrown by the library method itself reach the caller directly. A failed
			// lookup or a null target is logged and then also reported as BluetoothException.
			if (e.getClass().equals(InvocationTargetException.class))
				throw new BluetoothException(e.getMessage());
			else
			{
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}	
	}
	
	public void disconnect()
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("disconnect");
			method.invoke(icomm);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}	
	}
	
	public void reset()
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("reset");
			method.invoke(icomm);		
		}
		catch (Exception e) 
		{
			Log.exceptionLog(e.getMessage());
		}
	}
	
	public void send(byte[] data) throws BluetoothException
	{
		try 
		{
			method = CommBluetooth.getDeclaredMethod("send", byte[].class);
			method.invoke(icomm, data);		
		}
		catch (Exception e) 
		{
			if (e.getClass().equals(InvocationTargetException.class))
				throw new BluetoothException(e.getMessage());
			else
			{
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}
	}
	
	public byte[] recv(int len)throws BluetoothException
	{
		// A negative len throws here, outside the try. If a lookup fails, BluetoothException is
		// thrown.
		byte[] tmp = new byte[len];
		
		try 
		{
			method = CommBluetooth.getDeclaredMethod("recv", int.class);
			tmp = (byte[])method.invoke(icomm, len);	
		}
		catch (Exception e) 
		{
			if (e.getClass().equals(InvocationTargetException.class))
				throw new BluetoothException(e.getMessage());
			else
			{
				Log.exceptionLog(e.getMessage());
				throw new BluetoothException(e.getMessage());
			}
		}
		
		return tmp;
	}
}
