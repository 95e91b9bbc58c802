// Stand-in for the Casio register SDK (VR7000 series, jp.co.casio.vx.framework.device.DeviceCommon): the two constants
// that com.pax.poslink.uart.serialPort_VR7000 / CasioVr7000SerialPort read by reflection.
package jp.co.casio.vx.framework.device;

public class DeviceCommon {
    public static final int DEVICE_MODE_COMMON = 0;
    public static final String DEVICE_HOST_LOCALHOST = "localhost";
}
