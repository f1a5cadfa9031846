/*
 * Base type for USB peripherals: holds the listener, USB device and controller that subclasses
 * fill in, and requires each subclass to report a numeric connection state.
 */
package usb;

import android.hardware.usb.UsbDevice;

public abstract class UsbPeripheral {

    public interface StateListener {
        void onSos(UsbPeripheral peripheral);
        void onDisconnected(UsbPeripheral peripheral);
        void onConnected(UsbPeripheral peripheral);
    }

    protected StateListener listener;
    protected UsbDevice device;
    protected UsbDeviceController controller;

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public abstract int getState();
}
