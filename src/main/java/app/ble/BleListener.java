/*
 * Callbacks a BLE button manager raises for connection, identification, disconnection, failures,
 * status changes and each button gesture, one method per event.
 */
package app.ble;

/**
 * Callbacks of a BLE PTT button, run on the handler of the thread that created the manager.
 * Failure reasons are the manager's step numbers; button numbers start at 1.
 */
public interface BleListener {

    void onConnect();

    void onIdentified();

    void onDisconnect();

    void onConnectFailure(int reason);

    void onOperationFailure(int reason);

    void onStatusChanged(int state);

    void onButtonDown(int button);

    void onButtonUp(int button);

    void onTap(int button);

    void onDoubleTap(int button);

    void onLongPress(int button);
}
