/*
 * Finds attached USB terminals, picks their interface and bulk endpoints, and manages the runtime
 * permission needed to open them. getDevice, getDevices and hasPermission ask the comm library's
 * USB host for peer devices and keep only entries flagged by isPaxDevice. Permission requests run
 * in a fixed order. registerPermissionGrantBroadcast registers a one-shot receiver for the
 * package's USB_PERMISSION action, and requestPermission then sends a PendingIntent carrying that
 * same action. The requestUSBPermissionIfNeed methods chain these steps and report the outcome
 * with toasts and log lines.
 */
package com.pax.poslink.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

@TargetApi(12)
public class UsbUtil {

    /**
     * Checks only the first flagged device from getDevice, and returns false when no device is
     * attached or the USB service is unavailable.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice device = getDevice(context);
        if (device != null) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return manager != null && manager.hasPermission(device);
        }
        return false;
    }

    public static boolean hasPermission(Context context, UsbDevice device) {
        if (device != null) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return manager != null && manager.hasPermission(device);
        }
        return false;
    }

    /**
     * Returns the first bulk endpoint whose direction equals the given value, such as
     * UsbConstants.USB_DIR_IN, or null if there is none. Interrupt and control endpoints are
     * skipped even when their direction matches.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @TargetApi(12)
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        // Prefer a CDC data or communication interface; otherwise use the first one
        UsbInterface usbInterface;
        for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
            usbInterface = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == usbInterface.getInterfaceClass()
                    ||
                    UsbConstants.USB_CLASS_COMM == usbInterface.getInterfaceClass()
            ) {
                return usbInterface;
            }
        }
        // With no CDC interface, index 0 is used whatever its class.
        return usbDevice.getInterface(0);
    }

    /**
     * Each call creates a fresh host object from the library and returns the first flagged entry
     * in the order getPeerDevice lists them. It returns null when the list is null or no entry is
     * flagged.
     */
    public static UsbDevice getDevice(Context context) {
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> deviceList = commUsbHost.getPeerDevice();
        if (deviceList == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo deviceInfo : deviceList) {
            if (!deviceInfo.isPaxDevice()) {
                continue;
            }
            return deviceInfo.getDevice();
        }
        return null;
    }

    public static UsbDevice getDevice(Context context, String deviceName) {
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> deviceList = commUsbHost.getPeerDevice();
        if (deviceList == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo deviceInfo : deviceList) {
            if (!deviceInfo.isPaxDevice()) {
                continue;
            }
            // deviceName must be non-null, since equals is called on it; the match is an exact
            // comparison with the system device name.
            if (deviceName.equals(deviceInfo.getDevice().getDeviceName())) {
                return deviceInfo.getDevice();
            }
        }
        return null;
    }

    /**
     * A null peer list gives null, while a list with no flagged entries gives an empty list, so
     * callers must handle both cases.
     */
    public static List<UsbDevice> getDevices(Context context) {
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> deviceList = commUsbHost.getPeerDevice();
        List<UsbDevice> usbDevices = new ArrayList<>();
        if (deviceList == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo deviceInfo : deviceList) {
            if (!deviceInfo.isPaxDevice()) {
                continue;
            }
            usbDevices.add(deviceInfo.getDevice());
        }
        return usbDevices;
    }


    /**
     * The system answers asynchronously with a broadcast of the same action, so a receiver must
     * already be registered, as the requestUSBPermissionIfNeed methods do. Request code 0 with an
     * identical intent makes repeated calls reuse one PendingIntent.
     */
    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice device) {
        PendingIntent pi;
        // API 31 and later require an explicit mutability flag on a PendingIntent. Here that level
        // gets a mutable broadcast intent, limited to this package, so the system can add the
        // device and permission extras, while older levels get a broadcast intent with no flags.
        if (Build.VERSION.SDK_INT > 30) {
            pi = PendingIntent.getBroadcast(context, 0, new Intent("com.pax.poslink.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, new Intent("com.pax.poslink.USB_PERMISSION"), 0);
        }
        usbManager.requestPermission(device, pi);
    }

    /**
     * The receiver calls onGranted only when permission is true and a device extra is present; a
     * grant without a device produces no callback. A denial or a missing permission extra calls
     * onFail.
     */
    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback callback) {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {

            @TargetApi(12)
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pax.poslink.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        // "device" and "permission" are the string values of
                        // UsbManager.EXTRA_DEVICE and UsbManager.EXTRA_PERMISSION.
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                        if (intent.getBooleanExtra("permission", false)) {
                            if (device != null) {
                                callback.onGranted(device);
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                }
                // Unregistering after the first broadcast makes each registration fire at most
                // once, so each permission request needs its own registration.
                context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(usbReceiver, new IntentFilter("com.pax.poslink.USB_PERMISSION"));
    }

    /**
     * Listens for detach events and runs the callback when the detached device's vendor and
     * product ids equal those of the first flagged device that getDevice still reports. This
     * receiver stays registered after it fires, and each call adds another one.
     */
    public static void registerAttachDeviceBroadcast(final Context context, final Runnable attachDeviceCallback) {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice existDevice = getDevice(context);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (existDevice != null &&
                                device.getProductId() == existDevice.getProductId() &&
                                device.getVendorId() == existDevice.getVendorId()) {
                            attachDeviceCallback.run();
                        }
                    }
                }
            }
        };
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * Does nothing when the first flagged device already has permission. The receiver is
     * registered before the request so the answer cannot arrive unheard. When no device is found
     * it is still registered, and stays so until some permission broadcast arrives.
     */
    public static void requestUSBPermissionIfNeed(final Context context) {
        if (!UsbUtil.hasPermission(context)) {
            final UsbDevice device = UsbUtil.getDevice(context);
            registerPermissionGrantBroadcast(context, new UsbUtil.UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice d) {
                    Toast toast = Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT);
                    toast.show();
                    LogStaticWrapper.getLog().v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast toast = Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT);
                    toast.show();
                    LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                }
            });
            if (device == null) {
                Toast toast = Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT);
                toast.show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
                return;
            }
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            requestPermission(context, usbManager, device);
        }
    }



    /**
     * A null device always enters the branch, because hasPermission returns false for null, and
     * then ends at the plug-in toast.
     */
    public static void requestUSBPermissionIfNeed(final Context context, final UsbDevice device) {
        if (!UsbUtil.hasPermission(context, device)) {
            registerPermissionGrantBroadcast(context, new UsbUtil.UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice d) {
                    Toast toast = Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT);
                    toast.show();
                    LogStaticWrapper.getLog().v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast toast = Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT);
                    toast.show();
                    LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                }
            });
            if (device == null) {
                Toast toast = Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT);
                toast.show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
                return;
            }
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            requestPermission(context, usbManager, device);
        }
    }

    /**
     * onGranted receives the device taken from the permission broadcast, not the one passed to the
     * request.
     */
    public interface UsbPermissionCallback {
        public void onGranted(UsbDevice device);

        void onFail();
    }

}
