/*
 * Finds PAX devices on the Android USB host, checks and requests permission to use them, and
 * registers broadcast receivers for permission results and device detach. Each device lookup
 * builds a new PAX GL USB host object and walks its peer device list, keeping only entries flagged
 * as PAX devices. requestPermission and registerPermissionGrantBroadcast are paired by the same
 * action string, and requestUSBPermissionIfNeed combines them with user-facing toasts.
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbUtil {
    /**
     * Check if usb permission is granted.
     *
     * @param context context
     * @return if permission is granted
     */
    public static boolean hasPermission(Context context) {
        // Only the first PAX device is checked; the result is false when none is attached or the
        // USB service is unavailable.
        UsbDevice usbDevice = getDevice(context);
        if (usbDevice == null) return false;
        boolean hasPermission = false;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            hasPermission = usbManager.hasPermission(usbDevice);
        }
        return hasPermission;
    }

    /**
     * Get the first bulk usb endpoint with the specified direction.
     *
     * @param intf         the UsbInterface
     * @param endpointType the endpoint direction, e.g. UsbConstants.USB_DIR_IN
     * @return the matching bulk usb endpoint, or null
     */
    public static UsbEndpoint getEndPoint(UsbInterface intf, int endpointType) {
        UsbEndpoint ep;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            ep = intf.getEndpoint(i);
            // endpointType is compared with the endpoint direction (such as USB_DIR_IN or
            // USB_DIR_OUT), not its transfer type; only bulk endpoints qualify, and the first
            // match in index order is returned.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == endpointType) {
                return ep;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        UsbInterface intf;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            intf = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == intf.getInterfaceClass() || UsbConstants.USB_CLASS_COMM == intf.getInterfaceClass()) {
                return intf;
            }
        }
        // With no CDC data or communications interface, interface 0 is returned as a fallback.
        return usbDevice.getInterface(0);
    }

    /**
     * Get PAX usb device
     *
     * @param context context
     * @return PAX usb device
     */
    public static UsbDevice getDevice(Context context) {
        // Peers are taken in the order getPeerDevice lists them, so with several PAX devices
        // attached the first listed one is returned; null covers both a null list and no PAX
        // entry.
        ICommUsbHost comm = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devIfAry = comm.getPeerDevice();
        if (devIfAry == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo devIf : devIfAry) {
            if (devIf.isPaxDevice()) {
                return devIf.getDevice();
            }
        }
        return null;
    }

    /**
     * Get PAX usb device with specific device name
     *
     * @param context    context
     * @param deviceName targeted device name
     * @return PAX usb device
     */
    public static UsbDevice getDevice(Context context, String deviceName) {
        ICommUsbHost tmpCommUsbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devIfAry = tmpCommUsbHost.getPeerDevice();
        if (devIfAry == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo devIf : devIfAry) {
            // Needs both the PAX flag and an exact device-name match; deviceName must not be null,
            // since equals is called on it.
            if (devIf.isPaxDevice() && deviceName.equals(devIf.getDevice().getDeviceName())) {
                return devIf.getDevice();
            }
        }
        return null;
    }


    /**
     * Get all PAX usb devices
     *
     * @param context context
     * @return devices list
     */
    public static List<UsbDevice> getDevices(Context context) {
        ICommUsbHost comm = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devIfAry = comm.getPeerDevice();
        List<UsbDevice> usbDevice = new ArrayList<>();
        // A null peer list gives null, while a list with no PAX devices gives an empty list, so
        // callers must handle both.
        if (devIfAry == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo devIf : devIfAry) {
            if (devIf.isPaxDevice()) {
                usbDevice.add(devIf.getDevice());
            }
        }
        return usbDevice;
    }


    /**
     * Request permission to access usb device
     *
     * @param context     context
     * @param usbManager  {@link UsbManager}
     * @param usbDevice   {@link UsbDevice}
     */
    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        // The result is sent as a broadcast with this action, which only a receiver registered
        // through registerPermissionGrantBroadcast with the same string will catch; request code
        // and flags are 0.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.pax.poslink.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
    }


    /**
     * Register a broadcast receiver to wait for the result of a permission request
     *
     * @param permissionCallback {@link UsbPermissionCallback}
     */
    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback permissionCallback) {
        context.registerReceiver(new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other actions are ignored here but still reach the unregister call below.
                if ("com.pax.poslink.USB_PERMISSION".equals(intent.getAction())) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A granted result with no device extra calls neither callback.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                permissionCallback.onGranted(usbDevice);
                            }
                        } else {
                            permissionCallback.onFail();
                        }
                    }
                }
                // The receiver unregisters itself after its first broadcast, so each permission
                // request needs a fresh registration.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("com.pax.poslink.USB_PERMISSION"));
    }

    /**
     * Register a broadcast receiver to wait for a usb detach event
     */
    public static void registerAttachDeviceBroadcast(Context context, Runnable attachDeviceCallback) {
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Though the method is named for attach, this receiver reacts only to detach
                // events.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    // The detached device is compared by vendor and product id with whatever PAX
                    // device is listed when the broadcast arrives; with none listed the callback
                    // is not run.
                    UsbDevice paxDevice = UsbUtil.getDevice(context);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && paxDevice != null
                            && usbDevice.getProductId() == paxDevice.getProductId()
                            && usbDevice.getVendorId() == paxDevice.getVendorId()) {
                        attachDeviceCallback.run();
                    }
                }
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public interface UsbPermissionCallback {
        void onGranted(UsbDevice usbDevice);

        void onFail();
    }

    /**
     * When permission is missing, registers the result receiver, then either shows a plug-in
     * prompt if no PAX device is attached or asks the system for permission; the outcome is shown
     * as a toast.
     */
    public static void requestUSBPermissionIfNeed(final Context context) {
        if (!hasPermission(context)) {
            UsbDevice paxDevice = getDevice(context);
            // The receiver is registered before requestPermission so it is already listening when
            // the system sends the result.
            registerPermissionGrantBroadcast(context, new UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice usbDevice) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                }
            });
            // hasPermission also returns false when no device is attached, so this branch handles
            // that case after the receiver is registered.
            if (paxDevice == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
                return;
            }
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbUtil.requestPermission(context, usbManager, paxDevice);
        }
    }
}
