/*
 * Keeps one shared controller that connects two kinds of Bluetooth devices: a headset, reached
 * through the headset profile proxy with SCO audio and voice recognition, and accessories, reached
 * over serial or LE channels. Callers pick what to use with setBluetoothType (20 headset, 23
 * accessory, 29 both) and undo it with releaseBluetoothType; between those two calls channelLocked
 * is true, and lockChannel and unlockChannel act only during that time. The button type decides
 * how accessories are found: by an LE scan, or by walking the bonded devices. Each channel reports
 * back through the AccessoryListener callbacks, which keep connectedAccessories keyed by
 * "address,name,majorClass" and pass events on to the single Listener.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorletra.propttsdk.utils.DLog;

import app.model.SettingsStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothController implements ProvisionListener.AccessoryListener {
    public static final UUID AUDIO_SINK_UUID = UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO_SOURCE_UUID = UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    public static final UUID A2DP_UUID = UUID.fromString("0000110D-0000-1000-8000-00805F9B34FB");
    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final UUID AVRCP_CONTROLLER_UUID = UUID.fromString("0000110E-0000-1000-8000-00805F9B34FB");
    public static final UUID AVRCP_TARGET_UUID = UUID.fromString("0000110C-0000-1000-8000-00805F9B34FB");

    public static final UUID OBEX_OBJECT_PUSH_UUID = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * The one shared controller, created by the first getInstance call that passes a non-null
     * context.
     */
    private static BluetoothController instance = null;

    private Context context;
    private AudioManager audioManager;
    /**
     * Can be null on hardware without Bluetooth, which is why the status and headset checks test
     * it before use.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private Listener listener;

    private SettingsStore preferences;

    /**
     * An LE scan result whose address equals this value is accepted whatever its name, unless
     * skipAddressMatch is true.
     */
    private String targetAddress;
    private String alias;

    private boolean scanning = false;
    private BluetoothLeScanner leScanner = null;

    /**
     * Maps "address,name,majorClass" to the ProvisionListener channel for that device.
     * onAccessoryConnected adds entries; onAccessoryDisconnected and disconnectPairedDevices
     * remove them.
     */
    private Map connectedAccessories = new HashMap();

    /**
     * A value of 2 or any value above 3 selects LE scanning in connectPairedDevices and
     * onAccessoryDisconnected. Other values walk the bonded device list instead.
     */
    private int bluetoothButtonType = 0;
    /**
     * The selected device type: 0 for none, otherwise 20, 23 or 29 as in the status codes.
     * setBluetoothType sets it and releaseBluetoothType reduces it.
     */
    private int bluetoothType;
    /**
     * Only stored and returned here; nothing in this class reads it for a decision.
     */
    private int bluetoothState = 0;

    private ScanCallback scanCallback;

    private BluetoothHeadset headset;
    /**
     * Set when scoProfileListener asks for SCO, so that stopHeadsetVoice calls stopBluetoothSco
     * only after SCO was requested here.
     */
    private boolean scoStarted = false;
    private boolean skipAddressMatch = false;
    private BluetoothDevice connectedDevice;
    /**
     * With mode 0, turning the headset on requests the SCO profile. With mode 10, the headset is
     * stopped, and isScoOn reports a connected headset as on whenever bluetoothType includes it.
     */
    private int bluetoothMode = 0;
    /**
     * True from setBluetoothType until releaseBluetoothType. It gates lockChannel and
     * unlockChannel.
     */
    private boolean channelLocked = false;

    /**
     * Name of the LE device whose connection is in progress, so repeated scan results for it do
     * not start a second attempt. It is cleared when the attempt fails, when the accessory
     * connects, and when all accessories are disconnected.
     */
    private String lastDeviceName = "";
    private void disconnectPairedDevices() {
        DLog.log("BluetoothController", "disconnectPairedDeviceWithSPPAndBLE");

        // Iterates over a copy of the values, so callbacks that remove entries from the map cannot
        // disturb the loop if they run during it.
        Iterator iterator = new HashSet(connectedAccessories.values()).iterator();
        while (iterator.hasNext()) {
            ProvisionListener accessory = (ProvisionListener) iterator.next();
            accessory.disconnect();
        }

        if(android.os.Build.VERSION.SDK_INT >= 21) {
            scanning = false;
            try {
                // Any failure to stop the scan is ignored, including a scanner that was never
                // started.
                if (leScanner != null) leScanner.stopScan(scanCallback);
            } catch(Exception e) {

            }
        }

        lastDeviceName = "";
        // Clearing here also drops entries whose disconnect callback has not arrived yet, so the
        // status reports no accessory at once.
        connectedAccessories.clear();
    }

    /**
     * Used by getHeadsetInstance. It only records the proxy and the first connected headset device
     * and notifies the listener; unlike scoProfileListener it starts no SCO audio and no voice
     * recognition.
     */
    protected BluetoothProfile.ServiceListener headsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없는 경우
                    return;
                }
            }
            headset = (BluetoothHeadset) proxy;
            if (headset != null) {
                List<BluetoothDevice> devices = headset.getConnectedDevices();
                DLog.log("BluetoothController", "Profile listener onServiceConnected devices : " + devices);
                // onHeadsetReady fires only when at least one headset device is connected; with an
                // empty list, connectedDevice keeps its old value.
                if (devices.size() > 0) {
                    connectedDevice = devices.get(0);

                    connectedDevice.getName();
                    if (headset.isAudioConnected(connectedDevice)) {
                        DLog.log("BluetoothController", "Profile listener audio already connected");
                    }
                    if (listener != null) listener.onHeadsetReady();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없는 경우
                    return;
                }
            }

            DLog.log("BluetoothController", "Profile listener onServiceDisconnected");
            // Voice recognition is stopped only when both a proxy and a device were recorded
            // earlier. The listener is notified in either case.
            if (headset != null && connectedDevice != null)
                headset.stopVoiceRecognition(connectedDevice);

            if (listener != null) listener.onHeadsetReady();
        }
    };

    /**
     * Used by requestScoProfile. Besides recording the proxy and the first device, it starts SCO
     * audio and headset voice recognition, so the headset microphone becomes the audio path.
     */
    protected BluetoothProfile.ServiceListener scoProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없는 경우
                    return;
                }
            }

            headset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            DLog.log("BluetoothController", "Profile listener onServiceConnected devices : " + devices);
            if (devices.size() > 0) {
                connectedDevice = devices.get(0);

                String deviceName = connectedDevice.getName();
                // One fixed device name is kept out of SCO. For every other name scoStarted is
                // set, and startBluetoothSco is called only if SCO is not already on.
                if (!deviceName.equals("PLT_Legend")) {
                    DLog.log("BluetoothController", "startBluetoothSco start name : " + deviceName);
                    scoStarted = true;
                    if (!audioManager.isBluetoothScoOn()) audioManager.startBluetoothSco();
                }

                // Voice recognition is started only when the headset has no audio link yet; if
                // audio is already connected, it is left as it is.
                if (headset.isAudioConnected(connectedDevice)) {
                    DLog.log("BluetoothController", "Profile listener audio already connected");
                } else {
                    boolean isResult = headset.startVoiceRecognition(connectedDevice);
                    DLog.log("BluetoothController", "startVoiceRecognition isResult : " + isResult);
                }
                if (listener != null) listener.onHeadsetReady();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없는 경우
                    return;
                }
            }

            DLog.log("BluetoothController", "Profile listener onServiceDisconnected");
            if (headset != null && connectedDevice != null)
                headset.stopVoiceRecognition(connectedDevice);

            if (listener != null) listener.onHeadsetReady();
        }
    };

    // 0 : bluetooth off, 10 : nothing connected, 20 : headset, 23 : accessory, 29 : headset and accessory
    public int getBluetoothStatus() {
        // The headset counts as connected only through isScoOn, not through a bare profile
        // connection. For example, with the adapter on, headset audio connected and one entry in
        // the map, the result is 29; with the adapter off it is 0, whatever is recorded.
        if (isBluetoothEnabled()) {
            boolean headsetConnected = isScoOn();
            boolean accessoryConnected = connectedAccessories.size() > 0;
            if (headsetConnected && accessoryConnected)
                return 29;
            if (headsetConnected)
                return 20;
            if (accessoryConnected)
                return 23;
            return 10;
        }
        return 0;
    }

    private void requestScoProfile() {
        DLog.log("BluetoothController", "isHeadsetConnected : " + isHeadsetConnected() +" audioManager.isBluetoothScoAvailableOffCall() : "+audioManager.isBluetoothScoAvailableOffCall());
        // The proxy result arrives later in scoProfileListener, so nothing about SCO is known when
        // this method returns. Nothing happens unless the headset profile is connected and SCO is
        // available outside calls.
        if (isHeadsetConnected() && audioManager.isBluetoothScoAvailableOffCall()) {
            adapter.getProfileProxy(context.getApplicationContext(), scoProfileListener, BluetoothProfile.HEADSET);
        }
    }

    private boolean isHeadsetConnected() {
        return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * Private so that getInstance is the only way in. It reads the status once, then asks for the
     * headset proxy, so headset and connectedDevice are filled if a headset is already connected.
     * The scan callback is created only on API 21 and up; on older versions scanCallback stays
     * null.
     */
    private BluetoothController(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        preferences = SettingsStore.getInstance(context);

        DLog.log("BluetoothController", "getBluetoothStatus() : " + getBluetoothStatus());

        getHeadsetInstance();

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handleScanResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for(ScanResult result: results) {
                        // Stops at the first result that leads to a connection, so later results
                        // in the same batch are skipped.
                        if (handleScanResult(result)) break;
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }

                private boolean handleScanResult(ScanResult result) {
                    boolean isConnected = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothDevice device = result.getDevice();
                        // A result is accepted only if it is LE or dual-mode, has a non-null name,
                        // and either matches targetAddress (while skipAddressMatch is false) or
                        // has one of three fixed names.
                        if((device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) &&
                                device.getName() != null &&
                                ((targetAddress != null && targetAddress.equals(device.getAddress()) && !skipAddressMatch) ||
                                        device.getName().equals("ASBC84CC7") ||
                                        device.getName().equals("SHP612") ||
                                        device.getName().equals("Blu-PTT"))) {
                            // A result with the same name as the attempt in progress is ignored.
                            // On success the scan is stopped and the method returns true; on
                            // failure the name is cleared so a later result can retry.
                            if(!device.getName().equals(lastDeviceName)) {
                                lastDeviceName = device.getName();
                                // getInstance(null) returns the existing singleton here, since
                                // this callback can only run after construction has finished. The
                                // null saved-device set lets connectDevice accept any device that
                                // passed the filter above.
                                if(BluetoothController.getInstance(null).connectDevice(device, null)) {
                                    scanning = false;
                                    try {
                                        leScanner.stopScan(scanCallback);
                                    } catch (Exception e) {}
                                    isConnected = true;
                                } else
                                    lastDeviceName = "";
                            }
                        }
                    }
                    return isConnected;
                }
            };
        }
    }

    public static BluetoothController getInstance(Context context) {
        // A null context before the first creation returns null. After creation, the context
        // argument is ignored.
        if(instance == null && context != null)
            instance = new BluetoothController(context);
        return instance;
    }

    /**
     * Discovery is cancelled and any LE scan is stopped before choosing a path. Then either a new
     * LE scan starts, whose results are handled by scanCallback, or each bonded device is tried
     * directly.
     */
    private void connectPairedDevices() {
        if(Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // 권한이 없는 경우
                return;
            }
        }
        if(adapter != null) {
            if(adapter.isDiscovering())
                adapter.cancelDiscovery();

            if(android.os.Build.VERSION.SDK_INT >= 21) {
                try {
                    leScanner.stopScan(scanCallback);
                } catch(Exception e) {

                }
            }

            // For example, button types 2, 4 and 5 scan over LE, while 0, 1 and 3 use the bonded
            // list.
            if(bluetoothButtonType == 2 || bluetoothButtonType > 3) {
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    if(adapter != null) {
                        scanning = true;
                        leScanner = adapter.getBluetoothLeScanner();

                        try {
                            leScanner.startScan(scanCallback);
                        } catch(Exception e) {

                        }
                    }
                }
            } else {
                // 클래식 블루투스 장치를 검색해서 연결
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if(bondedDevices.size() > 0) {
                    // A saved set of device keys. When it is null, connectDevice accepts any
                    // bonded LE device without checking it against a saved set.
                    Set connectedBluetoothDevices = preferences.getStringSet("KEY_BLUETOOTH_DEVICES", null);
                    Iterator<BluetoothDevice> iterator = bondedDevices.iterator();

                    while(iterator.hasNext()) {
                        BluetoothDevice device = iterator.next();
                        // Built in the same "address,name,majorClass" form as the keys of
                        // connectedAccessories, so the containsKey check below matches accessories
                        // that are already connected.
                        String key =
                                device.getAddress() + "," +
                                        device.getName() + "," +
                                        device.getBluetoothClass().getMajorDeviceClass();
                        DLog.log("BluetoothController",
                                "connectPairedDeviceWithSPPAndBLE key : " + key + " device.getBondState() : " + device.getBondState() +
                                        " connectedBluetoothDevices : " + connectedBluetoothDevices);

                        // If the current device is in Bonded state
                        if(device.BOND_BONDED == device.getBondState()) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                DLog.log("BluetoothController", "device type : " + device.getType());
                                // A bonded LE or dual-mode device is handed to connectDevice. The
                                // serial check below runs on its own as well, so one dual-mode
                                // device can get both a Channel2 and an SppChannel.
                                if((device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                                    connectDevice(device, connectedBluetoothDevices);
                                }
                            }
                            boolean isSupportSPP = isSppSupported(device);
                            DLog.log("BluetoothController", "connectPairedDeviceWithSPPAndBLE isSupportSPP : " + isSupportSPP);
                            if(isSupportSPP) {
                                // A serial channel is opened only when no connected accessory has
                                // this key. The channel reports its connection back through this
                                // controller's callbacks, which is where the map entry is added.
                                if (!connectedAccessories.containsKey(key)) {
                                    DLog.log("BluetoothController", "connectPairedDeviceWithSPPAndBLE isNeedToConnect : true" +
                                            " bluetoothButtonType : " + bluetoothButtonType +
                                            " device.getName() : " + device.getName());
                                    SppChannel sppChannel = new SppChannel(context, this, device);
                                    sppChannel.setListener(this);
                                    sppChannel.connect();
                                }
                            }
                        }
                    }
                }
            }
        }

        DLog.log("BluetoothController", "bluetoothDevices : " + connectedAccessories.keySet());
    }

    /**
     * Returns true if the device's UUID list contains SERIAL_PORT_UUID. Otherwise, whether the
     * UUID list is missing or lacks it, the result is true only for a fixed list of five names.
     * For example, a device with no UUIDs and a name outside that list gives false.
     */
    public static boolean isSppSupported(BluetoothDevice device) {
        boolean isSupportSPP = true;
        if (device.getUuids() != null) {
            isSupportSPP = false;
            for(int i = 0; i < device.getUuids().length; i++) {
                if(device.getUuids()[i].getUuid().equals(SERIAL_PORT_UUID)) {
                    isSupportSPP = true;
                    break;
                }
            }
            if (!isSupportSPP) {
                String deviceName = device.getName();
                if (deviceName.equals("SHP-612") || deviceName.equals("BCP910P") || deviceName.equals("SCP860") || deviceName.equals("SCP960") || deviceName.equals("BCP910H")) {
                    isSupportSPP = true;
                } else {
                    isSupportSPP = false;
                }
            }
        } else {
            String deviceName = device.getName();
            if (deviceName.equals("SHP-612") || deviceName.equals("BCP910P") || deviceName.equals("SCP860") || deviceName.equals("SCP960") || deviceName.equals("BCP910H")) {
                isSupportSPP = true;
            } else {
                isSupportSPP = false;
            }
        }

        return isSupportSPP;
    }

    /**
     * Returns true when the key is already connected or Channel2.connect succeeds. Returns false
     * when the permission is missing, when a non-null saved set does not contain the key, or when
     * connect fails.
     */
    private boolean connectDevice(BluetoothDevice device, Set connectedBluetoothDevices) {
        if(android.os.Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // 권한이 없는 경우
                return false;
            }
        }
        String key =
                device.getAddress() + "," +
                        device.getName() + "," +
                        device.getBluetoothClass().getMajorDeviceClass();

        // An already connected device counts as success without opening a second channel.
        if(connectedAccessories.containsKey(key))
            return true;

        if(connectedBluetoothDevices == null || connectedBluetoothDevices.contains(key)) {
            Channel2 channel = new Channel2(context, this, device);
            channel.setListener(this);
            if (channel.connect()) return true;
        }

        return false;
    }

    /**
     * Turning the headset on requests the SCO profile only in mode 0. Turning it off always stops
     * headset voice. The method always returns true.
     */
    private boolean toggleHeadset(boolean isTurnOn) {
        if(isTurnOn) {
            if (bluetoothMode == 0)
                requestScoProfile();
        } else {
            stopHeadsetVoice();
        }
        return true;
    }

    /**
     * Undoes what scoProfileListener started: SCO, when it was requested here, then voice
     * recognition, then the proxy itself is closed.
     */
    private void stopHeadsetVoice() {
        if (scoStarted) {
            DLog.log("BluetoothController", "startBluetoothSco stop");
            audioManager.stopBluetoothSco();
        }

        if (headset != null)
            headset.stopVoiceRecognition(connectedDevice);

        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Does nothing unless a type is selected. In mode 10, a lock value of 3 or 4 with the headset
     * in bluetoothType also requests SCO, and then the lock value goes to every connected
     * accessory.
     */
    public void lockChannel(int lockChannel) {

        DLog.log("BluetoothController", "BluetoothController lockChannel lockState : "+lockChannel+" bluetoothMode : "+bluetoothMode +" bluetoothType : "+bluetoothType);

        if(channelLocked) {
            if (bluetoothMode == 10 && (lockChannel == 3 || lockChannel == 4) && (bluetoothType == 20 || bluetoothType == 29)) {
                requestScoProfile();
            }

            Iterator iterator = new HashSet(connectedAccessories.values()).iterator();
            while(iterator.hasNext())
                ((ProvisionListener) iterator.next()).lockChannel(lockChannel);
        }
    }

    public void setBluetoothButtonType(int type) {
        // The new value takes effect on the next connectPairedDevices call or accessory
        // disconnect; a scan already running is left as it is.
        bluetoothButtonType = type;

        DLog.log("BluetoothController", "setBluetoothButtonType bluetoothButtonType : " + bluetoothButtonType);
    }

    /**
     * Mode 10 stops headset voice at once. Any other mode requests SCO when bluetoothType includes
     * the headset. The method always returns 0.
     */
    public int setBluetoothMode(int mode) {

        bluetoothMode = mode;

        if (bluetoothMode == 10)
            stopHeadsetVoice();
        else if (bluetoothType == 20 || bluetoothType == 29)
            requestScoProfile();


        return 0;
    }
    public String getTargetAddress() {
        return targetAddress;
    }

    public String getAlias() {
        return alias;
    }

    public void setBluetoothState(int state) {
        bluetoothState = state;
    }

    public int getBluetoothButtonType() {
        return bluetoothButtonType;
    }

    public Map getConnectedAccessories() {
        // Returns the live map, so callers see later changes, and any change they make affects the
        // status and connection checks.
        return connectedAccessories;
    }

    public int getBluetoothState() {
        return bluetoothState;
    }

    public void getHeadsetInstance() {
        DLog.log("BluetoothController", "getHeadsetInstacne isHeadsetConnected() : " + isHeadsetConnected() + " audioManager.isBluetoothScoAvailableOffCall() : "+audioManager.isBluetoothScoAvailableOffCall());

        // Same condition as requestScoProfile, but the proxy goes to headsetProfileListener, so no
        // SCO audio is started.
        if (isHeadsetConnected() && audioManager.isBluetoothScoAvailableOffCall()) {
                adapter.getProfileProxy(context.getApplicationContext(), headsetProfileListener, BluetoothProfile.HEADSET);
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when the recorded headset device has an audio link. In mode 10, a connected headset
     * profile also counts as on while bluetoothType is 20 or 29. For example, mode 10, type 29,
     * headset connected and no audio link gives true.
     */
    public boolean isScoOn() {
        boolean sco = false;
        if (headset != null && connectedDevice != null) {
            sco = headset.isAudioConnected(connectedDevice);
        }
        if (!sco && isHeadsetConnected() && bluetoothMode == 10) {
            if (bluetoothType == 20 || bluetoothType == 29) sco = true;
        }
        DLog.log("BluetoothController", "isScoOn : " + sco + " mBluetoothHeadset : " + headset + " mConnectedHeadset : " + connectedDevice + " bluetoothMode : " + bluetoothMode + " bluetoothType : "+bluetoothType+" mBluetoothHeadset : " + headset);
        return sco;
    }

    public void unlockChannel() {
        DLog.log("BluetoothController", "BluetoothController  unlockChannel bluetoothMode : "+bluetoothMode + " bluetoothType : "+bluetoothType);
        // The mirror of lockChannel: in mode 10 with the headset selected, headset voice is
        // stopped, and then every accessory is unlocked.
        if(channelLocked) {
            if (bluetoothMode == 10 && (bluetoothType == 20 || bluetoothType == 29)) {
                stopHeadsetVoice();
            }

            Iterator iterator = new HashSet(connectedAccessories.values()).iterator();
            while(iterator.hasNext())
                ((ProvisionListener) iterator.next()).unlockChannel();
        }
    }

    @Override
    public void onAccessoryUnlocked(ProvisionListener accessory) {
        // Only logs and forwards to the listener, if one is set.
        DLog.log("BluetoothController", "onBluetoothUnLocked accessory : " + accessory.getDevice().getName());
        if(listener != null)
            listener.onAccessoryUnlocked(accessory);
    }

    @Override
    public void onAccessoryLocked(ProvisionListener accessory) {
        DLog.log("BluetoothController", "onBluetoothLocked accessory : " + accessory.getDevice().getName());
        if(listener != null)
            listener.onAccessoryLocked(accessory);
    }

    @Override
    public void onAccessoryConnected(ProvisionListener accessory) {
        DLog.log("BluetoothController", "onBluetoothConnected accessory : " + accessory.getDevice().getName());

        // Clearing the name lets a later LE scan result with the same name start a new connection
        // attempt.
        lastDeviceName = "";

        BluetoothDevice device = accessory.getDevice();
        String key =
                device.getAddress() + "," +
                        device.getName() + "," +
                        device.getBluetoothClass().getMajorDeviceClass();
        // Stored under the same key form that connectDevice and connectPairedDevices check, so
        // those calls skip this device from now on.
        connectedAccessories.put(key, accessory);
        if(listener != null)
            listener.onAccessoryConnected(accessory);
    }

    @Override
    public void onAccessoryStateChanged(ProvisionListener accessory) {
        if(listener != null)
            listener.onAccessoryStateChanged(accessory);
    }

    // Removes the given type from the current one (20 : headset, 23 : accessory, 29 : both)
    public int releaseBluetoothType(int type) {

        // channelLocked is cleared before the type is checked, so even an unknown type, which
        // returns -1 and leaves bluetoothType unchanged, stops lock and unlock from acting.
        channelLocked = false;
        switch (type) {
            case 20:
                if (bluetoothType == 20)
                    bluetoothType = 0;
                else if (bluetoothType == 29)
                    bluetoothType = 23;
                break;
            case 23:
                if (bluetoothType == 23)
                    bluetoothType = 0;
                else if (bluetoothType == 29)
                    bluetoothType = 20;
                break;
            case 29:
                // Releasing both clears the type whenever any of the three values is set; a type
                // of 0 stays 0.
                if (bluetoothType == 20 || bluetoothType == 23 || bluetoothType == 29)
                    bluetoothType = 0;
                break;
        }

        switch (type) {
            case 23:
                disconnectPairedDevices();
                break;
            case 20:
                toggleHeadset(false);
                break;
            case 29:
                toggleHeadset(false);

                disconnectPairedDevices();
                break;
            default:
                return -1;
        }

        // Example: bluetoothType 29 and release(20) leaves 23 and stops headset voice. With the
        // adapter on and one accessory still mapped, it returns 23.
        return getBluetoothStatus();
    }

    @Override
    public void onAccessoryActivated(ProvisionListener accessory) {
        if(listener != null)
            listener.onAccessoryActivated(accessory);
    }

    @Override
    public void onAccessoryDisconnected(ProvisionListener accessory) {
        DLog.log("BluetoothController", "onBluetoothDisconnected accessory : " + accessory.getDevice().getName());
        BluetoothDevice device = accessory.getDevice();
        // The key is rebuilt from the device in the same form as when it was stored, so the
        // matching entry is removed.
        String key =
                device.getAddress() + "," +
                        device.getName() + "," +
                        device.getBluetoothClass().getMajorDeviceClass();
        connectedAccessories.remove(key);
        if(listener != null)
            listener.onAccessoryDisconnected(accessory);

        // On these button types, while the accessory type is still set, losing an accessory
        // restarts the LE scan so it reconnects as soon as it advertises again.
        if((bluetoothType == 23 || bluetoothType == 29) && (bluetoothButtonType == 2 || bluetoothButtonType > 3)) {
            if(android.os.Build.VERSION.SDK_INT >= 21) {
                if(adapter != null) {
                    scanning = true;
                    leScanner = adapter.getBluetoothLeScanner();

                    try {
                        leScanner.startScan(scanCallback);
                    } catch(Exception e) {

                    }
                }
            }
        }
    }

    @Override
    public void onAccessoryDeactivated(ProvisionListener accessory) {
        if(listener != null)
            listener.onAccessoryDeactivated(accessory);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    public int setBluetoothType(int type) {

        // The lock flag and type are set before the switch, so an unknown type returns -1 but
        // still leaves both set. The returned status reflects only what is connected at that
        // moment; connections that finish later arrive through the accessory callbacks.
        channelLocked = true;
        bluetoothType = type;
        switch (type) {
            case 23:
                connectPairedDevices();
                break;
            case 20:
                toggleHeadset(true);
                break;
            case 29:
                toggleHeadset(true);

                connectPairedDevices();
                break;
            default:
                return -1;
        }

        return getBluetoothStatus();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * onHeadsetReady is called both when a headset proxy connects with a device present and when
     * the proxy disconnects. The other methods mirror the AccessoryListener callbacks this
     * controller forwards.
     */
    public interface Listener {
        public void onHeadsetReady();
        void onAccessoryUnlocked(ProvisionListener accessory);
        void onAccessoryLocked(ProvisionListener accessory);
        void onAccessoryConnected(ProvisionListener accessory);
        void onAccessoryStateChanged(ProvisionListener accessory);
        void onAccessoryActivated(ProvisionListener accessory);
        void onAccessoryDisconnected(ProvisionListener accessory);
        void onAccessoryDeactivated(ProvisionListener accessory);
    }
}
