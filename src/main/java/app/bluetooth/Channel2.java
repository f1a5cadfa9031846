/*
 * Connects a BLE button over GATT. connect opens the link; on connection the callback discovers
 * services, then enables notifications on the button characteristic and reports the accessory
 * connected. Each notification's first byte goes to ProvisionListener.onButton as the lock or
 * unlock value. The connected flag, set only after notifications are enabled, decides whether a
 * disconnect is reported, so the listener hears onAccessoryDisconnected at most once per
 * connection.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * A BLE PTT button: over GATT, the button characteristic of the service that the app's BLE
 * buttons have (app.ble.BleManager reads the same), whose notifications carry the button's value.
 */
public class Channel2 extends ProvisionListener {
    private static final UUID BUTTON_SERVICE = UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b");
    private static final UUID BUTTON = UUID.fromString("66339E60-D55A-11E5-B7CB-0002A5D5C51B");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private boolean connected;

    public Channel2(Context context, BluetoothController controller, BluetoothDevice device) {
        super(context, controller, device);
    }

    @Override
    public boolean connect() {
        // autoConnect is false, so the system makes one direct connection attempt; the outcome
        // arrives later through callback.
        gatt = device.connectGatt(context, false, callback);
        return gatt != null;
    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Reports the disconnect here rather than waiting for a state callback, since the GATT
        // object was just closed and dropped.
        disconnected();
    }

    /**
     * Reached from both disconnect and the state callback; the connected check makes the second
     * call a no-op.
     */
    private void disconnected() {
        if (connected) {
            connected = false;
            if (listener != null)
                listener.onAccessoryDisconnected(this);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                disconnected();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BUTTON_SERVICE);
            BluetoothGattCharacteristic button = service != null ? service.getCharacteristic(BUTTON) : null;
            // Any failure (bad status, missing service or characteristic, or a local refusal to
            // enable notifications) returns quietly, leaving connected false and the link open.
            if (status != BluetoothGatt.GATT_SUCCESS || button == null || !gatt.setCharacteristicNotification(button, true))
                return;
            // Enabling notifications locally is not enough; writing the descriptor with
            // ENABLE_NOTIFICATION_VALUE asks the device to send them. A device without the
            // descriptor is still reported connected.
            BluetoothGattDescriptor config = button.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            connected = true;
            if (listener != null)
                listener.onAccessoryConnected(Channel2.this);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the button characteristic counts; its first byte is read as unsigned, e.g. 0x01
            // gives 1 and 0x00 gives 0.
            if (BUTTON.equals(characteristic.getUuid()))
                onButton(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }
    };
}
