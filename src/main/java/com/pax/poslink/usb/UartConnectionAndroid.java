package com.pax.poslink.usb;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.uart.UartConnection;

/**
 * Connection type for Android pos client APP to connect to A80 by UART
 *
 */
public class UartConnectionAndroid extends UartConnection {

    private Context context;
    /**
     * constructor
     *
     * @param strName uart device name
     * @param strBaud uart baud(should select suitable baud, and develop need to make sure this case works fine)
     * @param context context
     */
    public UartConnectionAndroid(String strName, String strBaud, Context context) {
        super(strName, strBaud);
        this.context = context;
    }

    @Override
    public int open() {
        // Returns -10 without opening unless the model is "A80" or starts with "E".
        String THIS_MODEL = Build.MODEL;
        if (!THIS_MODEL.equals("A80") && !THIS_MODEL.startsWith("E"))
            return -10;
        // The Android serial port must be in place before the superclass open uses m_uart.
        m_uart = new serialPort_Android(context);
        return super.open();
    }
}
