/*
 * Opens a serial UART connection on Android, choosing the port object that the inherited
 * connection then drives. open first tries to build the port reflectively from a class name
 * through getClassInstance and loadClass, which swallow every exception and return null. If that
 * yields nothing, open falls back to serialPort_Android on some device models. The chosen port is
 * written to the inherited m_uart field before the parent's open runs.
 */
package com.pax.poslink.usb;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.uart.UartConnection;

import java.lang.reflect.Constructor;

public class UartConnectionAndroid extends UartConnection {
    private final Context context;

    public UartConnectionAndroid(String serialPort, String baudRate, final Context context) {
        super(serialPort, baudRate);
        this.context = context;
    }

    /**
     * Returns true only when reflective construction produced a port, because a failed load or
     * constructor call leaves m_uart null.
     */
    private boolean initSerialPort() {
        String className = "com.pax.poslink." + "uart" + "." + "CommonSerialPort";
        Class<?>[] paramType = new Class[]{Context.class};
        m_uart = (ASerialPort) getClassInstance(className, paramType, context);
        return m_uart != null;
    }

    /**
     * Looks up the constructor whose parameter types exactly match paramType and makes it callable
     * even if it is not public. It then invokes that constructor with arg; a missing class,
     * missing constructor or throwing constructor all give null instead of an exception.
     */
    public static <T> T getClassInstance(String clzzName, Class<?>[] paramType, Object... arg) {
        T resultObj = null;
        Class<T> clzz = loadClass(clzzName);
        if (clzz != null) {
            try {
                Constructor<T> constructor = clzz.getDeclaredConstructor(paramType);
                constructor.setAccessible(true);
                resultObj = constructor.newInstance(arg);
            } catch (Exception e) {
            }
        }

        return resultObj;
    }

    private static <T> Class<T> loadClass(String clzzName) {
        Class<T> clzz = null;
        try {
            clzz = (Class<T>) Class.forName(clzzName);
        } catch (Exception e) {
        }
        return clzz;
    }

    @Override
    public int open() {

        int ret;
        // Only model "A80" or models starting with "E" get the fallback port; any other model
        // returns -10 without calling super.open.
        if (!initSerialPort()) {
            String dev_model = android.os.Build.MODEL;
            if (dev_model.equals("A80")
                    || dev_model.startsWith("E")) {
                m_uart = new serialPort_Android(context);
            } else
                return -10;
        }


        ret = super.open();
        return ret;
    }
}
