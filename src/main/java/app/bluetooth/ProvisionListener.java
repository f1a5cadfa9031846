/*
 * Base class for Bluetooth PTT accessories. Subclasses implement connect and disconnect and feed
 * raw button values into onButton, which turns them into lock or unlock callbacks on the
 * AccessoryListener. The listener can be null or set late, so it is checked before every callback.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A Bluetooth PTT accessory that BluetoothController holds: it connects to its device and tells
 * its listener when the device's button asks for the lock (pressed, 0x01) and frees it (released,
 * 0x00), the values the app's BLE buttons send.
 */
public abstract class ProvisionListener {
    protected final Context context;
    protected final BluetoothController controller;
    protected final BluetoothDevice device;
    /**
     * Set by setListener after construction; subclasses and onButton check it for null before each
     * callback.
     */
    protected AccessoryListener listener;

    protected ProvisionListener(Context context, BluetoothController controller, BluetoothDevice device) {
        this.context = context;
        this.controller = controller;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setListener(AccessoryListener listener) {
        this.listener = listener;
    }

    public abstract boolean connect();

    public abstract void disconnect();

    /** The channel's lock state; these accessories have no indicator to show it. */
    public void lockChannel(int lockState) {
    }

    public void unlockChannel() {
    }

    protected void onButton(int value) {
        if (listener == null)
            return;
        // Only 1 and 0 map to events; any other value, e.g. 2, produces no callback.
        if (value == 1)
            listener.onAccessoryLocked(this);
        else if (value == 0)
            listener.onAccessoryUnlocked(this);
    }

    public interface AccessoryListener {
        void onAccessoryUnlocked(ProvisionListener accessory);
        void onAccessoryLocked(ProvisionListener accessory);
        void onAccessoryConnected(ProvisionListener accessory);
        void onAccessoryStateChanged(ProvisionListener accessory);
        void onAccessoryActivated(ProvisionListener accessory);
        void onAccessoryDisconnected(ProvisionListener accessory);
        void onAccessoryDeactivated(ProvisionListener accessory);
    }
}
