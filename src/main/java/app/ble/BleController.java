/*
 * Public interface for the BLE button controller: connect control, listener registration and
 * identify, with getInstance returning the shared BleManager.
 */
package app.ble;

import android.content.Context;

public interface BleController {
    void disconnect();
    void reconnect();
    void addListener(BleListener bleListener);
    void removeListener(BleListener bleListener);
    void identify();

    /** The process's BLE button controller. */
    static BleController getInstance(Context context) {
        return BleManager.getInstance(context);
    }
}
