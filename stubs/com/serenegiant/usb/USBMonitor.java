// Stand-in for UVCCamera's USBMonitor: watches the USB bus for cameras. No UVC driver stands behind
// it, so it never connects a camera: listing devices filters what UsbManager reports (none under a
// test), and a permission request for a device ends in onCancel.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class USBMonitor {

    /** Events of the monitored bus. */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened connection to one device; only a granted permission would create one. */
    public static final class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("a device listener is required");
        }
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        // This only sets a flag. The library's monitor registers a receiver for USB attach, detach
        // and permission broadcasts at this point; nothing listens here, so onAttach, onDettach
        // and onConnect never fire.
        registered = true;
    }

    public synchronized void unregister() {
        registered = false;
    }

    /**
     * Attached devices kept by the filters: a device is listed when the first filter that matches
     * it is not an exclude filter. With no filters every attached device is listed.
     */
    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        List<UsbDevice> result = new ArrayList<>();
        Map<String, UsbDevice> attached = usbManager == null ? null : usbManager.getDeviceList();
        if (attached == null) {
            return result;
        }
        for (UsbDevice device : attached.values()) {
            if (filters == null || filters.isEmpty()) {
                result.add(device);
                continue;
            }
            for (DeviceFilter filter : filters) {
                if (filter != null && filter.matches(device)) {
                    if (!filter.isExclude) {
                        result.add(device);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * No camera can be opened here, so a request for a device while registered is answered with
     * onCancel; a null device or an unregistered monitor is ignored.
     */
    public void requestPermission(UsbDevice device) {
        boolean active;
        synchronized (this) {
            active = registered;
        }
        if (active && device != null) {
            listener.onCancel(device);
        }
    }

    /** Whether UsbManager holds permission for the device; false for none. */
    public boolean hasPermission(UsbDevice device) {
        return device != null && usbManager.hasPermission(device);
    }
}
