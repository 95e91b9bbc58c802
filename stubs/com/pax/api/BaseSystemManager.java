// Stand-in for the maker's base system API (com.pax.api.BaseSystemManager): LEDs, beeper, cradle, cash
// drawer, random numbers, serial number. It keeps what it is told; a test sets the device's state
// (printer, cradle, drawer, serial number) through the public fields.
package com.pax.api;

import com.pax.api.model.DeviceInfo;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BaseSystemManager {
    private static BaseSystemManager instance;

    /** LED index -> on (1) / off (0); the device has LEDs 1 to 4. */
    public final Map<Integer, Integer> leds = new HashMap<>();
    /** Each beep as "frequency:ms" ("default" for the plain beep). */
    public final java.util.List<String> beeps = new java.util.ArrayList<>();
    public boolean onBase = true;
    public boolean hasPrinter = true;
    public boolean hasCashDrawer = true;
    public int cashDrawerOpened;
    public String serialNumber = "";

    public static synchronized BaseSystemManager getInstance() {
        if (instance == null) {
            instance = new BaseSystemManager();
        }
        return instance;
    }

    public void ledControl(byte led, byte mode) throws DeviceException {
        if (led < 1 || led > 4 || (mode != 0 && mode != 1)) {
            throw new DeviceException(0x62, "invalid argument");
        }
        leds.put((int) led, (int) mode);
    }

    public void beep() {
        beeps.add("default");
    }

    public void beepF(byte freq, int ms) throws DeviceException {
        if (freq < 0 || freq > 6 || ms < 0) {
            throw new DeviceException(0x62, "invalid argument");
        }
        beeps.add(freq + ":" + ms);
    }

    public int getBaseStatus() {
        return onBase ? 1 : 0;
    }

    public byte[] pciGetRandom(int len) {
        byte[] random = new byte[len];
        new SecureRandom().nextBytes(random);
        return random;
    }

    public void devNotifyLight(byte light, byte status) {
    }

    public String readSN() {
        return serialNumber;
    }

    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.isPrinterSupport = hasPrinter ? 1 : 0;
        return info;
    }

    public void cashBoxPopup() throws DeviceException {
        if (!hasCashDrawer) {
            throw new DeviceException(0x64, "no cash drawer");
        }
        cashDrawerOpened++;
    }

    /** 1: drawer open, 0: closed (it stays open once popped). */
    public int cashBoxStatus() throws DeviceException {
        if (!hasCashDrawer) {
            throw new DeviceException(0x64, "no cash drawer");
        }
        return cashDrawerOpened > 0 ? 1 : 0;
    }
}
