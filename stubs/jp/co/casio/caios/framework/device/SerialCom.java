// Stand-in for the Casio register SDK (VR100 series, jp.co.casio.caios.framework.device.SerialCom), which no registry serves.
// Only the members that com.pax.poslink.uart.serialPort_VR100 / CasioVr100SerialPort call by reflection.
// Port COMn is the device file named by the system property "casio.com<n>" (default /dev/ttyS<n-1>): bytes written go to
// it, and readData hands back what has arrived, without waiting.
package jp.co.casio.caios.framework.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialCom {
    public static final int SERIAL_TYPE_COM1 = 1, SERIAL_TYPE_COM2 = 2, SERIAL_TYPE_COM3 = 3,
            SERIAL_TYPE_COM4 = 4, SERIAL_TYPE_COM5 = 5, SERIAL_TYPE_COM6 = 6;
    public static final int SERIAL_BOUDRATE_1200 = 1200, SERIAL_BOUDRATE_2400 = 2400, SERIAL_BOUDRATE_4800 = 4800,
            SERIAL_BOUDRATE_9600 = 9600, SERIAL_BOUDRATE_14400 = 14400, SERIAL_BOUDRATE_19200 = 19200,
            SERIAL_BOUDRATE_38400 = 38400, SERIAL_BOUDRATE_115000 = 115200;
    public static final int SERIAL_BITLEN_8 = 8, SERIAL_PARITY_NON = 0, SERIAL_STOP_1 = 1, SERIAL_FLOW_NON = 0;

    private FileInputStream in;
    private FileOutputStream out;
    private int endStatus;

    public int open(int com, int mode, String host) {
        String path = System.getProperty("casio.com" + com, "/dev/ttyS" + (com - 1));
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
            return 0;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    /**
     * Line settings are ignored and the device file keeps its own, unlike the SDK, which sets the
     * port up with them; true only tells that open succeeded.
     */
    public boolean connectCom(int baudRate, int bitLen, int parity, int stop, int flow) {
        return out != null;
    }

    public int writeData(byte[] data, int len) {
        try {
            out.write(data, 0, len);
            out.flush();
            endStatus = 0;
            return len;
        } catch (IOException | NullPointerException e) {
            endStatus = -1;
            return -1;
        }
    }

    public int readData(byte[] data) {
        try {
            int n = Math.min(in.available(), data.length);
            endStatus = 0;
            return n > 0 ? in.read(data, 0, n) : 0;
        } catch (IOException | NullPointerException e) {
            endStatus = -1;
            return -1;
        }
    }

    public int getEndStatus() {
        return endStatus;
    }

    public int disconnectCom() {
        return 0;
    }

    public int close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
        return 0;
    }
}
