// Stand-in for the Casio register SDK (VR100 series, jp.co.casio.caios.framework.device.DeviceCommon): the two constants
// that com.pax.poslink.uart.serialPort_VR100 / CasioVr100SerialPort read by reflection.
package jp.co.casio.caios.framework.device;

public class DeviceCommon {
    public static final int DEVICE_MODE_COMMON = 0;
    public static final String DEVICE_HOST_LOCALHOST = "localhost";
}
