/*
 * Manages one Bluetooth LE link to a headset and reports progress, button events and failures to
 * registered listeners. connect gets a device from the profile proxy, then either opens GATT to it
 * at once or scans for its address advertising serviceUuid before opening GATT. Once GATT
 * connects, discovery, characteristic reads and a notification enable are queued and run one step
 * at a time: processNext starts a step and that step's GATT callback calls processNext again, with
 * a 7-second timeout reset at each step. Every listener call is posted to callbackHandler, and the
 * state field (1 while connecting, 2 after the queued connected step, 0 otherwise) gates connect,
 * identify and bleConnect. identify queues identity writes, read-backs and a stats upload the same
 * way.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Only one instance is made, by getInstance; the private constructor keeps the Context from that
 * first call, so later calls with other contexts get the same object.
 */
class BleManager implements BleClient {
    /**
     * Step type codes put in the queue; processNext switches on the literal values 1 to 7, so a
     * code changed here must be changed there too.
     */
    private static final int BLE_OPERATION_REQUEST_SERVICES = 1;
    private static final int BLE_OPERATION_READ_VALUE = 2;
    private static final int BLE_OPERATION_WRITE_VALUE = 3;
    private static final int BLE_OPERATION_REQUEST_NOTIFY = 4;
    private static final int BLE_OPERATION_API_UPDATE = 5;
    private static final int BLE_OPERATION_CONNECTED = 6;
    private static final int BLE_OPERATION_READY = 7;

    private static final String TAG = "a1.a0";

    /**
     * Characteristics read after connecting; each is looked up inside the serviceUuid service, and
     * onCharacteristicRead stores its text in the field of the matching name.
     */
    private static String modelUuid = "C3356EE0-D55A-11E5-8C19-0002A5D5C51B";
    private static String serialUuid = "D24B6EC0-D55A-11E5-8476-0002A5D5C51B";
    private static String hardwareUuid = "E068B6C0-D55A-11E5-B756-0002A5D5C51B";
    private static String firmwareUuid = "F3F8A600-D55A-11E5-89FD-0002A5D5C51B";

    /**
     * Service that scan results must advertise and that every read, write and notify looks up.
     * UUID.fromString ignores case, so the mixed cases here still compare equal by value.
     */
    private static String serviceUuid = "95665a00-8704-11e5-960c-0002a5d5c51b";
    private static String buttonUuid = "66339E60-D55A-11E5-B7CB-0002A5D5C51B";
    private static String modeUuid = "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B";
    private static String versionUuid = "A984E520-D55A-11E5-94DE-0002A5D5C51B";

    private static BleClient instance;
    /**
     * Static count of GATT connect events minus disconnect events, where a status-133 disconnect
     * is not subtracted; bleConnect will not open a new GATT while it is above zero.
     */
    private static int connectionCount = 0;
    /**
     * 0 when idle or failed, 1 while connect works, 2 once the queued connected step runs;
     * connect, isConnected and bleConnect read it.
     */
    private int state = 0;
    /**
     * Set before a scan starts and cleared first in stopScan, so results delivered after a stop
     * are dropped.
     */
    private boolean scanning = false;

    /**
     * Runs timeoutRunnable 7000 ms after a scan or a queued step starts. Made with no Looper
     * argument, so it belongs to the thread that first calls getInstance.
     */
    private Handler timeoutHandler = new Handler();
    private OperationQueue operations = new OperationQueue();
    private BluetoothLeScanner scanner;
    /**
     * Headset taken from the profile proxy in connect; startScan filters on its address and
     * scanCallback compares against it.
     */
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private Context context;
    private Handler callbackHandler;
    /**
     * Peer address recorded when GATT connects; sendStat uploads it.
     */
    private String deviceAddress;
    private String model;
    private String serial;
    private String hardware;
    private String firmware;
    private String version;
    /**
     * First byte of the mode characteristic as a signed Java byte, so a stored 0xFF reads as -1.
     */
    private int mode;
    /**
     * Set by startProcessing; decides whether a timeout reports onOperationFailure(3) or
     * onConnectFailure(10).
     */
    boolean ready;
    /**
     * Raw list of BleListener; addListener keeps out duplicates, and every notification walks it
     * inside a callbackHandler post.
     */
    List listeners;

    private ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "In ScanResult");
            if (!scanning) {
                Log.d(TAG, "Scanning race condition - scanning has been ordered to stop, not scanning but still get a result");
                return;
            }

            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                Log.d(TAG, "Scan record is null");

            } else {
                List<ParcelUuid> suuids = scanRecord.getServiceUuids();
                if (suuids != null) {
                    Log.d(TAG, "found services" + suuids.size());
                    for (int ii = 0; ii < suuids.size(); ++ii) {

                        // Every advertised service UUID is checked; a match reports status 5
                        // before the address is compared.
                        if (suuids.get(ii).getUuid().compareTo(UUID.fromString(serviceUuid)) == 0) {
                            Log.d(TAG, "Found BPService on device  " + device.getName());
                            notifyState(5);
                            // Only the headset chosen in connect is connected to; the scan filter
                            // already limits results to its address and this check repeats it.
                            if (device.getAddress().equals(BleManager.this.device.getAddress())) {
                                if (scanning) {
                                    stopScan();
                                }
                                Log.d(TAG, "About to bleConnect");
                                bleConnect(device);
                            }
                        }
                    }
                }
            }


        }
    };

    /**
     * True only in state 2, which is set when the queue reaches the connected step, after
     * discovery, all six reads and the notify setup.
     */
    public boolean isConnected() {
        return  state == 2;
    }
    public int getMode() {
        return mode;
    }


    /**
     * Ends a step or scan that ran past 7 seconds: drops all queued steps, disconnects, tells
     * listeners and resets state.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "Timed out Killing operations mKillOperations");
            operations.clear();
            // With a GATT this only asks the stack to disconnect, so onDisconnect comes later from
            // the connection callback; without one, listeners get onDisconnect at once.
            disconnect();
            callbackHandler.post(new Runnable() {
                public void run() {
                    Iterator it = listeners.iterator();

                    while(it.hasNext()) {
                        BleListener l = (BleListener)it.next();
                        // ready is read when the posted runnable runs; once startProcessing has
                        // set it, a timeout reports onOperationFailure(3), so only a timeout
                        // before any queue has started, such as a scan on the first connect,
                        // reports onConnectFailure(10).
                        if (BleManager.this.ready){
                            l.onOperationFailure(3);
                        }else {
                            l.onConnectFailure(10);
                        }
                    }
                }
            });
            setState(0);
        }
    };
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Only the button characteristic is handled; its value is read at offset 0 with format
        // code 17 and handed to dispatchButton.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().compareTo(UUID.fromString(buttonUuid)) == 0) {
                int buttonResponse = characteristic.getIntValue(17, 0);
                dispatchButton(buttonResponse);
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int responseCode) {
            // A read with a nonzero status stores nothing and does not call processNext, so the
            // queue stalls until the 7-second timeout fires.
            if (responseCode == 0) {
                byte[] value = characteristic.getValue();
                boolean next = true;
                // A null or empty value stores nothing but still advances the queue; text is
                // decoded with new String(value), the platform default charset.
                if (value != null && value.length > 0) {
                    String textField = new String(value);
                    if (characteristic.getUuid().compareTo(UUID.fromString(modeUuid)) == 0) {
                        mode = value[0];
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(versionUuid)) == 0) {
                        version = textField;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(serialUuid)) == 0) {
                        serial = textField;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(modelUuid)) == 0) {
                        model = textField;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(hardwareUuid)) == 0) {
                        hardware = textField;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(firmwareUuid)) == 0) {
                        firmware = textField;
                        // Only firmware 2.x is accepted; anything else ends the connection
                        if (!firmware.startsWith("2")) {
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    Iterator it = listeners.iterator();

                                    while(it.hasNext()) {
                                        BleListener l = (BleListener)it.next();
                                        l.onConnectFailure(8);
                                    }

                                }
                            });
                            BleManager.this.gatt.disconnect();
                            // Leaving next false stops the queue here, so no later read or the
                            // notify step runs; the disconnect that follows is handled in
                            // onConnectionStateChange.
                            next = false;
                        }
                    }
                }

                if (next) {
                    BleManager.this.processNext("onCharactersiticRead");
                }
            }

        }

        // Advances on any status, so a failed write does not stop the sequence.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleManager.this.processNext("onCharacteristicWrite");
        }

        // Completion of the descriptor write started in enableNotification; advances on any
        // status.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleManager.this.processNext("onDescriptorWrite");
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(BleManager.TAG, "onConnectionStateChange newState is " + newState);
            // newState 2 is handled as connected and 0 as disconnected; any other value does
            // nothing.
            if (newState == 2) {
                ++connectionCount;
                Log.i(BleManager.TAG, "Connected to GATT server. with status " + status);
                BleManager.this.deviceAddress = gatt.getDevice().getAddress();
                notifyState(7);
                // Steps left from an earlier link are dropped before the startup sequence is
                // queued. Discovery goes first because every later step looks up serviceUuid among
                // the discovered services; the connected marker goes last so onConnect fires only
                // after the reads and notify setup.
                operations.clear();
                operations.add(BLE_OPERATION_REQUEST_SERVICES);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, modeUuid);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, versionUuid);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, serialUuid);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, modelUuid);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, hardwareUuid);
                operations.addWithUuid(BLE_OPERATION_READ_VALUE, firmwareUuid);
                operations.addWithUuid(BLE_OPERATION_REQUEST_NOTIFY, buttonUuid);
                operations.add(BLE_OPERATION_CONNECTED);
                // startProcessing runs the first step; each later one is started by the callback
                // of the step before.
                BleManager.this.startProcessing(false);
            } else if (newState == 0) {
                // A status-133 disconnect is skipped entirely: connectionCount, state and gatt
                // stay as they are and listeners are not told.
                if (status == 133) {
                    Log.d(TAG, "Status 133 - Ignoring Disconnect");
                } else {
                    --connectionCount;
                    Log.i(TAG, "Disconnected from GATT server. with status " + status);
                    // State is reset before listeners hear onDisconnect, and gatt is closed and
                    // nulled so disconnect and identify see no link.
                    setState(0);
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            Iterator it = listeners.iterator();

                            while(it.hasNext()) {
                                BleListener l = (BleListener)it.next();
                                l.onDisconnect();
                            }

                        }
                    });
                    BleManager.this.gatt.close();
                    BleManager.this.gatt = null;
                }
            }

        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status 0 advances to the first read; any other status sets state 0 without advancing
            // or telling listeners, leaving the pending timeout to report the failure.
            if (status == 0) {
                Log.d(TAG, "onServicesDiscovered - " + gatt.getServices().size());
                BleManager.this.processNext("onServices Discovered");
            } else {
                setState(0);
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

        }
    };

    /**
     * Creates callbackHandler with no Looper argument, so the constructing thread needs a Looper
     * and every listener call runs on that thread.
     */
    private BleManager(Context c) {
        context = c;
        state = 0;
        listeners = new ArrayList();
        callbackHandler = new Handler();
    }

    /**
     * Failures reach listeners as onConnectFailure codes: 1 below SDK 21, 3 or 4 when already
     * connected or connecting and retry is false, 2 when the adapter is missing or off, 5 when the
     * profile lists no device, 7 for a listed name, 9 when the profile service drops.
     */
    public synchronized void connect(boolean retry) {
        // Status 1 goes out before any check, so listeners see it even when the attempt fails at
        // once.
        notifyState(1);
        if (Build.VERSION.SDK_INT < 21) {
            callbackHandler.post(new Runnable() {
                public void run() {
                    Iterator it = listeners.iterator();

                    while(it.hasNext()) {
                        BleListener l = (BleListener)it.next();
                        l.onConnectFailure(1);
                    }

                }
            });
        } else {
            // retry true, as from reconnect, skips this busy check and restarts even from state 1
            // or 2.
            if (!retry && (state == 2 || state == 1)) {
                callbackHandler.post(new Runnable() {

                    public void run() {
                        Iterator it = listeners.iterator();

                        while(it.hasNext()) {
                            BleListener l = (BleListener)it.next();
                            // state is read when the runnable runs, not when it was posted, so a
                            // change in between can turn code 3 into 4.
                            if (state == 2) {
                                l.onConnectFailure(3);
                            } else {
                                l.onConnectFailure(4);
                            }
                        }
                    }
                });
            } else {
                // State 1 is set before the asynchronous proxy lookup, so a second non-retry
                // connect is rejected meanwhile.
                setState(1);
                stopScan();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    // The proxy arrives later in onServiceConnected; connect returns before any
                    // device is known.
                    adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // Takes the first connected device when the callback's profile is 1
                            // and reports status 2; device stays null when none is listed.
                            device = null;
                            boolean headsetFound = false;
                            Iterator it = proxy.getConnectedDevices().iterator();

                            while(it.hasNext()) {
                                BluetoothDevice d = (BluetoothDevice)it.next();
                                if (profile == 1) {
                                    headsetFound = true;
                                    notifyState(2);
                                    device = d;
                                    break;
                                }
                            }

                            if (!headsetFound) {
                                setState(0);
                                callbackHandler.post(new Runnable() {
                                    public void run() {
                                        Iterator it = listeners.iterator();

                                        while(it.hasNext()) {
                                            BleListener l = (BleListener)it.next();
                                            l.onConnectFailure(5);
                                        }

                                    }
                                });
                            } else {
                                // Headsets on these names run firmware that is too old
                                List<String> supportedDevices = new ArrayList();
                                supportedDevices.add("Vxi Redline");
                                supportedDevices.add("Redline");
                                supportedDevices.add("VXi B350-XT ver. 1.0");
                                supportedDevices.add("VXi B350-XT ver. X801p");
                                supportedDevices.add("VXi B350-XT ver. 2.0");
                                supportedDevices.add("VXi B350-XT ver. 2.1");
                                supportedDevices.add("VXi B350-XT ver. 2.2");
                                supportedDevices.add("B350v23");
                                supportedDevices.add("B350v24");
                                supportedDevices.add("B350v25");
                                supportedDevices.add("B350v26");
                                supportedDevices.add("B350v27");
                                supportedDevices.add("B350v28");
                                supportedDevices.add("B350v29");
                                // BluetoothDevice.getName can return null; the list holds no null,
                                // so contains is false and the connect goes on.
                                if (supportedDevices.contains(device.getName())) {
                                    Log.d(TAG, "Headset needs new firmware");
                                    setState(0);
                                    callbackHandler.post(new Runnable() {
                                        public void run() {
                                            Iterator it = listeners.iterator();

                                            while(it.hasNext()) {
                                                BleListener l = (BleListener)it.next();
                                                l.onConnectFailure(7);
                                            }

                                        }
                                    });
                                } else {
                                    // If the headset already has a connection listed for profile
                                    // 7, GATT is opened to it now (status 3); otherwise a scan for
                                    // its address starts (status 4).
                                    if (connectToConnectedDevice(device)) {
                                        notifyState(3);
                                    } else {
                                        notifyState(4);
                                        startScan();
                                    }

                                }
                            }

                            // The proxy is closed on every path through this callback, after
                            // device has been taken from it.
                            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                        }

                        public void onServiceDisconnected(int profile) {
                            setState(0);
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    Iterator it = listeners.iterator();

                                    while(it.hasNext()) {
                                        BleListener l = (BleListener)it.next();
                                        l.onConnectFailure(9);
                                    }

                                }
                            });
                        }
                    }, 1);
                } else {
                    setState(0);
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            Iterator it = listeners.iterator();

                            while(it.hasNext()) {
                                BleListener l = (BleListener)it.next();
                                l.onConnectFailure(2);
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Stops any scan first. With no GATT it reports onDisconnect at once, so even a call while
     * idle gives each listener one onDisconnect.
     */
    public void disconnect(){
        Log.d(TAG, "About to disconnect BLE");
        stopScan();

        if (gatt != null) {
            Log.d(TAG, "About to disconnect Gatt");
            gatt.disconnect();
        } else {
            setState(0);
            callbackHandler.post(new Runnable() {
                public void run() {
                    Iterator it = listeners.iterator();

                    while(it.hasNext()) {
                        BleListener l = (BleListener)it.next();
                        l.onDisconnect();
                    }

                }
            });
        }
    }

    public void reconnect(){
        connect(true);
    }

    /**
     * Needs both a GATT object and state 2; otherwise each listener gets onOperationFailure(1) and
     * nothing is queued.
     */
    public void identify() {
        if (gatt !=null && isConnected()){
            writeIdentity("sdk", "sdk", context.getApplicationContext().getPackageName());
        }else{
            callbackHandler.post(new Runnable() {
                public void run() {
                    Iterator it = listeners.iterator();

                    while(it.hasNext()) {
                        BleListener l = (BleListener)it.next();
                        l.onOperationFailure(1);
                    }

                }
            });
        }
    }

    /**
     * Queues writes of mode, serial and model, their read-backs, a stats upload tagged with
     * bundleId and the marker that calls onIdentified, then starts at once; it expects the startup
     * sequence to be done, which identify checks through state 2.
     */
    public void writeIdentity(String serial, String model, String bundleId) {
        // Mode carries the int 2 and no string, so processNext takes the writeValue branch; serial
        // and model carry strings and go through writeString.
        operations.addWithInt(BLE_OPERATION_WRITE_VALUE, modeUuid, 2);
        operations.addWithString(BLE_OPERATION_WRITE_VALUE, serialUuid, serial);
        operations.addWithString(BLE_OPERATION_WRITE_VALUE, modelUuid, model);
        operations.addWithUuid(BLE_OPERATION_READ_VALUE, modeUuid);
        operations.addWithUuid(BLE_OPERATION_READ_VALUE, serialUuid);
        operations.addWithUuid(BLE_OPERATION_READ_VALUE, modelUuid);
        // A step with no UUID: it runs sendStat instead of a GATT call and advances by itself.
        operations.addWithString(BLE_OPERATION_API_UPDATE, null, bundleId);
        operations.add(BLE_OPERATION_READY);
        startProcessing(true);
    }

    private void startProcessing(boolean after_startup) {
        // Set before the first step runs, so a timeout from here on is reported as an operation
        // failure.
        ready = true;
        processNext("processOperations");
    }

    /**
     * The parameter shadows the state field; it is captured for the posted runnable and passed to
     * each listener's onStatusChanged.
     */
    public void notifyState(final int state) {
        callbackHandler.post(new Runnable() {
            public void run() {
                Iterator it = listeners.iterator();

                while(it.hasNext()) {
                    BleListener l = (BleListener)it.next();
                    l.onStatusChanged(state);
                }

            }
        });
    }


    public void addListener(BleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public void removeListener(BleListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

    /**
     * synchronized so two first calls cannot make two instances; only the first call's context is
     * kept.
     */
    static synchronized BleClient getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }

        return instance;
    }

    /**
     * 0 maps to button up, 1 down, 2 tap, 3 double tap, 4 long press, each called with 1; any
     * other value is logged once per listener.
     */
    private void dispatchButton(final int button) {
        callbackHandler.post(new Runnable() {
            public void run() {
                Iterator it = listeners.iterator();

                while(it.hasNext()) {
                    BleListener l = (BleListener)it.next();
                    switch(button) {
                        case 0:
                            l.onButtonUp(1);
                            break;
                        case 1:
                            l.onButtonDown(1);
                            break;
                        case 2:
                            l.onTap(1);
                            break;
                        case 3:
                            l.onDoubleTap(1);
                            break;
                        case 4:
                            l.onLongPress(1);
                            break;
                        default:
                            Log.d(TAG, "Unknown button status " + button);
                    }
                }

            }
        });
    }

    /**
     * Only one GATT request is pending at a time because each step waits for its callback to call
     * this again; step 5 calls it directly, and steps 6 and 7 end the chain without calling it.
     */
    private void processNext(String from) {
        // The previous step's timeout is cancelled first so each step gets a fresh 7 seconds; an
        // empty queue posts no new timeout.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        final OperationQueue.Operation operation = operations.next();
        if (operation != null) {
            timeoutHandler.postDelayed(timeoutRunnable, 7000L);
            Log.d(TAG,"AcmeReadWrite HandleNext found operation of type " + operation.getType());
            switch(operation.getType()) {
                case 1:
                    gatt.discoverServices();
                    break;
                case 2:
                    // The result of readCharacteristic is ignored; if no read request is made no
                    // callback comes and the timeout ends the sequence.
                    readCharacteristic(operation.getUuid());
                    break;
                case 3:
                    // A string value chooses writeString, whatever the int value holds.
                    if (operation.getStringValue() != null) {
                        writeString(operation.getUuid(), operation.getStringValue());
                    } else {
                        writeValue(operation.getUuid(), operation.getIntValue());
                    }
                    break;
                case 4:
                    enableNotification(operation.getUuid());
                    break;
                case 5:
                    sendStat(operation.getStringValue());
                    break;
                // No GATT callback follows this step, so it cancels the timeout it just posted,
                // sets state 2 and calls onConnect; the queue then waits until new steps are added
                // and started.
                case 6:
                    setState(2);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            Iterator it = listeners.iterator();

                            while(it.hasNext()) {
                                BleListener l = (BleListener)it.next();
                                Log.d(TAG, "BLE_OPERATION_CONNECTED calling l.onConnect");
                                l.onConnect();
                            }

                        }
                    });
                    break;
                // Last step of writeIdentity; cancels its own timeout and calls onIdentified.
                case 7:
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            Iterator it = listeners.iterator();

                            while(it.hasNext()) {
                                BleListener l = (BleListener)it.next();
                                l.onIdentified();
                            }

                        }
                    });
            }
        }

    }

    /**
     * Posts a JSON body of bdaddr, mode, platform and app_id; for mode 2 and bundle id
     * com.example.app the body has mode "2" and app_id "sdk:com.example.app". Both response
     * listeners are empty, and each call makes a new Volley queue.
     */
    private void sendStat(String bundleId) {
        Map<String, String> params = new HashMap();
        params.put("bdaddr", this.deviceAddress);
        params.put("mode", getMode() + "");
        params.put("platform", "android");
        params.put("app_id", "sdk:" + bundleId);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, "https://api.acme.example/api/add_acme_stat", new JSONObject(params), new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
        Volley.newRequestQueue(this.context).add(jsObjRequest);
        // Advances right away without waiting for the HTTP request, so the upload cannot hold up
        // the queue or trip the timeout.
        this.processNext("updateServer");
    }

    /**
     * Sends at most the first 20 characters, so a 25-character serial goes out as its first 20.
     * With no service found nothing is written, no write callback comes, and the timeout ends the
     * sequence.
     */
    private void writeString(String suuid, String stringVal) {
        String truncatedString = stringVal.substring(0, Math.min(stringVal.length(), 20));
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w(TAG, "Custom BLE Service not found");
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(suuid));
            characteristic.setValue(truncatedString);
            if (!gatt.writeCharacteristic(characteristic)) {
                Log.w(TAG, "AcmeReadWrite FAILED to write mode characteristic try again " + suuid + " with value " + truncatedString);
            } else {
                Log.w(TAG, "AcmeReadWrite complete for " + suuid + " with value " + truncatedString);
            }

        }
    }

    /**
     * Writes value at offset 0 with format code 0x11; as in writeString, a missing service or
     * refused write leaves the queue to the timeout.
     */
    private void writeValue(String suuid, Integer value) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w(TAG, "Custom BLE Service not found");
        } else {
            Log.d(TAG, "Custom BLE Servicefound ready to write");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(suuid));
            characteristic.setValue(value, 0x11, 0);
            if (!gatt.writeCharacteristic(characteristic)) {
                Log.w(TAG, "AcmeReadWrite Failed  " + suuid);
            } else {
                Log.w(TAG, "AcmeReadWrite Success characteristic" + suuid + "  " + value);
            }

        }
    }

    /**
     * Returns whether the read request was accepted; processNext does not look at the result.
     */
    private boolean readCharacteristic(String suuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w(TAG, "Custom BLE Service not found");
            return false;
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(suuid));
            if (!gatt.readCharacteristic(characteristic)) {
                Log.w(TAG, "Failed to request read of characteristic " + suuid);
                return false;
            } else {
                Log.w(TAG, "Request successful to read characteristic" + suuid);
                return true;
            }
        }
    }

    /**
     * Turns on local delivery with setCharacteristicNotification, then writes
     * ENABLE_NOTIFICATION_VALUE to the descriptor looked up below so the device sends button
     * changes.
     */
    private void enableNotification(String suuid) {
        Log.d(TAG, "Ready to askfornot " + suuid);
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w(TAG, "Custom BLE Service not found");
        } else {
            Log.d(TAG, "Custom BLE Service found");
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(suuid));
            // The local enable result is only logged; the descriptor write is tried either way.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Log.w(TAG, "Failed to read characteristic " + suuid);
            } else {
                Log.w(TAG, "Success in read characteristic" + suuid);
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }

            // Once the descriptor write starts, onDescriptorWrite advances the queue; otherwise
            // it is advanced here directly. If the service is missing, the queue is not advanced
            // and the timeout fires.
            this.processNext("askfornot");
        }
    }

    /**
     * Looks for d among the devices BluetoothManager lists as connected for profile 7, matching by
     * address, and opens GATT to the listed one; false tells connect to fall back to scanning.
     */
    private boolean connectToConnectedDevice(BluetoothDevice d) {

        // "bluetooth" is the Context.BLUETOOTH_SERVICE name.
        BluetoothManager bm = (BluetoothManager)this.context.getSystemService("bluetooth");
        if (bm == null) {
            Log.d(TAG, "bm is NULL !");
            return false;
        } else {
            List<BluetoothDevice> devices = bm.getConnectedDevices(7);
            Log.d(TAG, "Devices found " + devices.size());

            for(int ii = 0; ii < devices.size(); ++ii) {
                if (devices.get(ii).getAddress().equals(d.getAddress())) {
                    Log.d(TAG, "Connecting to already connected device  " + devices.get(ii).getName());
                    // Any pending timeout is cancelled because this path connects without a scan.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    bleConnect(devices.get(ii));
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Opens GATT with autoConnect true unless a connection is already counted or state is 2; it
     * returns true on every path, including a skip or a failed reflective call.
     */
    private boolean bleConnect(BluetoothDevice device) {
        Log.d(TAG, "in bleConnect");
        // A scan can report the device more than once; this check stops a second result from
        // opening another GATT while one is counted.
        if (connectionCount > 0) {
            Log.d(TAG, "Kill asked to connect but abandoning - already mConnections is  " + connectionCount);
            return true;
        } else if (state == 2) {
            Log.d(TAG, "Kill asked to connect but already connectedin bleConnect  - current state is " + state);
            return true;
        } else {
            // An earlier GATT object is disconnected and closed before a new one is made.
            if (gatt != null) {
                Log.d(TAG, "kill mBluetooth gatt is not null killing");
                gatt.disconnect();
                gatt.close();
            }

            notifyState(6);
            Class<?> bluetoothDeviceClass = device.getClass();

            // connectGatt with an explicit LE transport is looked up by reflection
            try {
                Method m = bluetoothDeviceClass.getDeclaredMethod("connectGatt", Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE);
                Field transport_le = bluetoothDeviceClass.getDeclaredField("TRANSPORT_LE");
                // The field value is only logged; the call below passes
                // BluetoothDevice.TRANSPORT_LE.
                int TRANSPORT_LE = transport_le.getInt((Object)null);
                Log.d(TAG, "Transport is " + TRANSPORT_LE);
                this.gatt = (BluetoothGatt)m.invoke(device, this.context, true, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.d(TAG, "About to do bluetoothGatt connect");
                this.gatt.connect();
            } catch (NoSuchMethodException e) {
                // Each reflection failure is logged and swallowed; no listener is told and state
                // is left as it was.
                e.printStackTrace();
                Log.d(TAG, "No Such Method");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Log.d(TAG, "InvocationTargetException");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                Log.d(TAG, "NoSuchFieldException");
            } catch (IllegalAccessException e) {
                Log.d(TAG, "IllegalAccessException");
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * synchronized like connect, which reads state.
     */
    private synchronized void setState(int newstate) {
        state = newstate;
    }

    /**
     * Needs device set by connect; a scan that finds nothing within 7 seconds ends through
     * timeoutRunnable.
     */
    private void startScan() {
        stopScan();

        this.timeoutHandler.postDelayed(this.timeoutRunnable, 7000L);
        this.scanning = true;
        ScanSettings.Builder b = new ScanSettings.Builder();
        b.setScanMode(2);
        ScanSettings ss = b.build();
        List<ScanFilter> filters = new ArrayList();
        Log.d(TAG, "creating filter for device " + this.device.getAddress());
        // Only advertisements from the chosen headset's address reach scanCallback.
        filters.add((new ScanFilter.Builder()).setDeviceAddress(this.device.getAddress()).build());
        this.scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        Log.d(TAG, "starting scan");
        this.scanner.startScan(filters, ss, this.scanCallback);
    }

    private void stopScan() {
        // Cleared before stopping so late results are ignored; scanner keeps its reference, so
        // each later call stops it again, and any exception is caught and only logged.
        this.scanning = false;
        try {
            if (scanner != null) {
                Log.d(TAG, "Scanner is not null so calling stopscan");
                this.scanner.stopScan(this.scanCallback);
            } else {
                Log.d(TAG, "Scanner was null so not calling stopscan");
            }
        } catch (Exception e) {
            Log.d(TAG, "Something went wrong doing stopBLEScan");
        }

    }
}
