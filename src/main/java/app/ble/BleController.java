package app.ble;

/**
 * The operations exposed to callers. Results are delivered through BleListener callbacks.
 */
public interface BleController {
    void disconnect();
    void reconnect();
    void addListener(BleListener bleListener);
    void removeListener(BleListener bleListener);
    void identify();
}
