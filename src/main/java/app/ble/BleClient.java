/*
 * Package-private interface that adds nothing to BleController; BleManager implements it.
 */
package app.ble;

interface BleClient extends BleController {
}
