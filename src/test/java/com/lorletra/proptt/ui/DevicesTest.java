/*
 * Drives the app's talk-device paths under Robolectric. Each test picks a device in a settings
 * screen, fakes the device with the Bluetooth or USB shadows, then feeds button or line events and
 * checks what Bob's SDK client observes, or what main's buttons and the network manager report.
 * Shadow state is always set before the screen action that reads it, and steps that wait on
 * background work go through await. The Bluetooth tests share device and headsetProfile for
 * fixtures and pressAndRelease for the press cycle. The USB tests share attachUsbPttDevice, whose
 * serial connection lets them read the frames the app writes and inject the frames the device
 * sends.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.core.PTTControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import usb.UsbDeviceController;

/**
 * Talk devices: Alice signs in from the launcher against the server stand-in and joins channel
 * 1001, Bob a second SDK client in it; the devices are Robolectric's Bluetooth and USB shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends TeamTest {
    /**
     * Robolectric's application for the running test; the permissions, system-service shadows and
     * broadcasts below all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter, whose shadow supplies enablement, profile proxies, connection states
     * and the LE scanner for the Bluetooth tests.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void beforeSignIn() {
        // Recording and the Bluetooth connect and scan permissions are granted for every test; the
        // BlueParrott test adds coarse location itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Passes StandIn a microphone supplier that answers true each time it is asked.
        StandIn.toneMicrophone(() -> true);
        // The adapter is enabled from the start, so no test sees Bluetooth as off.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Builds a shadow device with the given address, name and transport type and an audio/video
     * major class; the three Bluetooth tests use distinct addresses.
     */
    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        // BluetoothClass is built reflectively through its int constructor from the major-class
        // value.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.AUDIO_VIDEO)));
        return device;
    }

    /** The headset profile, which has that headset connected. */
    private BluetoothHeadset headsetProfile(BluetoothDevice headset) {
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(headset);
        // Registering the proxy on the adapter hands this instance to the app's headset-profile
        // request, so isAudioConnected on the returned proxy reflects what the app did with it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        return proxy;
    }

    /** The button's notifications: pressed, Bob hears Alice take the lock; released, free it. */
    private void pressAndRelease(BluetoothGatt gatt, BluetoothGattCharacteristic talk) {
        // A value of 1 marks the press and 0 the release; each change reaches the app through the
        // GATT callback it registered, as a notification would.
        talk.setValue(new byte[] {1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, talk);
        // The release is only sent once Bob has seen the lock, so each await matches exactly one
        // notification.
        bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        talk.setValue(new byte[] {0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, talk);
        bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example", "Alice");
    }

    @Test
    public void aBleButtonPickedFromTheScanTalksWhileHeldAndItsDisconnectShows() throws Exception {
        // An LE-only button; its address is what the scan pick must store, as the assert after the
        // click checks.
        BluetoothDevice button = device("5C:F3:70:00:00:01", "PTT-Button", BluetoothDevice.DEVICE_TYPE_LE);

        // the settings' BLE row: the type is set, the scan lists the button, Alice picks it
        PttPreferences.getInstance(app).setBluetoothButtonType(PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE);
        // The network manager is given the BLE type as well as the stored preference.
        RootActivity.networkManager.setBluetoothButtonType(PushToTalkActivity.PRO_PTT2_BLE_TYPE);
        ActivityController<BleScanActivity> scanScreen = Robolectric.buildActivity(BleScanActivity.class,
                new Intent(app, BleScanActivity.class).putExtra("BluetoothType", PushToTalkActivity.PRO_PTT2_BLE_TYPE)).setup();
        BleScanActivity scan = scanScreen.get();
        // One scan result with RSSI -50 and no scan record; after the refresh it is the list's
        // only row, position 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(button, null, -50, 0));
        scan.findViewById(R.id.refresh).performClick();
        ((ListView) scan.findViewById(R.id.ble_list_view)).performItemClick(null, 0, 0);
        assertEquals("5C:F3:70:00:00:01", PttPreferences.getInstance(app).getBluetoothButtonId());
        // The scan screen is torn down and main is started again, as on return from settings,
        // before main's Bluetooth button is used.
        scanScreen.pause().stop().destroy();
        new Instrumentation().callActivityOnStart(main);

        // the main screen's Bluetooth button: the button is found and connected over GATT
        View bluetoothButton = main.findViewById(R.id.btn_bluetooth_button);
        bluetoothButton.performClick();
        // Yields null while the button has no GATT client, and the first client once the app opens
        // one.
        BluetoothGatt gatt = await(() -> shadowOf(button).getBluetoothGatts().isEmpty() ? null : shadowOf(button).getBluetoothGatts().get(0));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic talk = new BluetoothGattCharacteristic(UUID.fromString("66339E60-D55A-11E5-B7CB-0002A5D5C51B"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The service is made discoverable and notification on the talk characteristic allowed
        // before the connection is reported, so both are in place when the app reacts to the
        // connect.
        service.addCharacteristic(talk);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(talk);
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The selected state of main's button and BT_STATUS_BUTTON_ENABLED are the two signs of a
        // connected button; both are checked again after the disconnect.
        await(bluetoothButton::isSelected);
        assertEquals(PTTConst.BT_STATUS_BUTTON_ENABLED, RootActivity.networkManager.getBluetoothStatus());

        // held, Alice has the lock; released, it is free
        pressAndRelease(gatt, talk);

        // the button goes away: the screen shows Bluetooth without it
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnect goes straight to the app's callback while the adapter stays enabled, so
        // the status returns to BT_STATUS_AVAILABLE.
        await(() -> !bluetoothButton.isSelected());
        assertEquals(PTTConst.BT_STATUS_AVAILABLE, RootActivity.networkManager.getBluetoothStatus());
    }

    @Test
    public void theBlueParrottHeadsetsButtonTalksWhileHeld() throws Exception {
        // A dual-mode device, reached both through the headset profile and as a connected GATT
        // device of the BluetoothManager.
        BluetoothDevice headset = device("00:1B:66:00:00:03", "BlueParrott B450-XT", BluetoothDevice.DEVICE_TYPE_DUAL);
        BluetoothHeadset proxy = headsetProfile(headset);
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, headset);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // the settings' "blueparrott" row, then the main screen's Bluetooth button: its GATT link is claimed
        ActivityController<PushToTalkActivity> settingsScreen = Robolectric.buildActivity(PushToTalkActivity.class).setup();
        ListView rows = settingsScreen.get().findViewById(R.id.push_to_talk_list_View);
        // Row 18 is the BlueParrott choice; position and id are both 18, and a built row view is
        // passed with the click.
        rows.performItemClick(rows.getAdapter().getView(18, null, rows), 18, 18);
        settingsScreen.pause().stop().destroy();
        new Instrumentation().callActivityOnStart(main);
        main.findViewById(R.id.btn_bluetooth_button).performClick();
        // As in the BLE test, yields null until the app opens a GATT client on the headset.
        BluetoothGatt gatt = await(() -> shadowOf(headset).getBluetoothGatts().isEmpty() ? null : shadowOf(headset).getBluetoothGatts().get(0));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Six readable characteristics sit beside the talk one, each pairing a UUID with a string
        // value stored as its bytes.
        String[][] values = {{"8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B", "1"}, {"A984E520-D55A-11E5-94DE-0002A5D5C51B", "1.0"},
                {"D24B6EC0-D55A-11E5-8476-0002A5D5C51B", "S1"}, {"C3356EE0-D55A-11E5-8C19-0002A5D5C51B", "B450-XT"},
                {"E068B6C0-D55A-11E5-B756-0002A5D5C51B", "H1"}, {"F3F8A600-D55A-11E5-89FD-0002A5D5C51B", "2.1"}};
        for (String[] value : values) {
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(value[0]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            read.setValue(value[1]);
            service.addCharacteristic(read);
        }
        BluetoothGattCharacteristic talk = new BluetoothGattCharacteristic(UUID.fromString("66339E60-D55A-11E5-B7CB-0002A5D5C51B"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(talk);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(talk);
        // Here the connect is delivered straight to the app's GATT callback, after services and
        // notification are set up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The chat state's isConnected is called reflectively; the press is only tried once it
        // answers true.
        await(() -> ReflectionHelpers.<Boolean>callInstanceMethod(PTTRepository2.getInstance().getChatState(), "isConnected"));

        // held, Alice has the lock; released, it is free
        pressAndRelease(gatt, talk);
    }

    @Test
    public void aBluetoothHeadsetCarriesTheTalkAndTheBatterySaveModeOpensItOnlyForTheLock() throws Exception {
        // A classic-only headset.
        BluetoothDevice headset = device("00:1B:66:00:00:02", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothHeadset proxy = headsetProfile(headset);
        // The headset profile reports connected and SCO is available off call; both are set before
        // the headset button is pressed.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf((AudioManager) app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);

        // the main screen's headset button: the headset's audio opens, the screen shows it
        View headsetButton = main.findViewById(R.id.btn_bluetooth_headset);
        headsetButton.performClick();
        // isAudioConnected on the registered proxy turns true once the app has opened the
        // headset's audio.
        await(() -> proxy.isAudioConnected(headset));
        await(headsetButton::isSelected);
        assertEquals(PTTConst.BT_STATUS_HEADSET_ENABLED, RootActivity.networkManager.getBluetoothStatus());

        // the battery-save switch (voice settings): the audio closes, and opens only while a lock is held
        ActivityController<VoicePTTActivity> voiceScreen = Robolectric.buildActivity(VoicePTTActivity.class).setup();
        ListView rows = voiceScreen.get().findViewById(R.id.voice_ptt_list_view);
        // Row 15 of the voice settings is the battery-save switch; the mode assert right after
        // confirms the click took effect.
        rows.performItemClick(rows.getAdapter().getView(15, null, rows), 15, 15);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        assertEquals(PTTConst.BT_MODE_BATTERY_SAVE, RootActivity.networkManager.getBluetoothMode());
        // In battery-save mode the audio is closed at once, while no lock is held.
        assertFalse(proxy.isAudioConnected(headset));
        // Bob's lock, confirmed through his own events, reopens the audio; his unlock closes it
        // again.
        bobTeam.lockNormalChannel();
        bobTeamEvents.await("onLocked", bobTeam, 0, "bob@ptt.example", "Bob");
        await(() -> proxy.isAudioConnected(headset));
        bobTeam.unlockNormalChannel();
        await(() -> !proxy.isAudioConnected(headset));

        // the headset goes away: the SDK's service hears it, the main screen shows it
        voiceScreen.pause().stop().destroy();
        new Instrumentation().callActivityOnStart(main);
        // The SDK's service is created before the broadcast, so it exists to receive it.
        Robolectric.buildService(PTTControllerService.class).create();
        // The adapter's state is set to disconnected first, so anything read back agrees with the
        // broadcast that follows.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        await(() -> !headsetButton.isSelected());
    }

    /**
     * Attaches a CDC serial device of the model the filter names, waits until the app connects to
     * it and returns its connection, through which the test reads what the app sends and writes
     * what the device sends.
     */
    private ShadowUsbDeviceConnection attachUsbPttDevice() throws Exception {
        // Control interface of the communications class, subclass 2 and protocol 1, with no
        // endpoints.
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        // The data interface has a bulk IN endpoint 0x81 with a max packet size of 10, matching
        // the ten-byte reads the split-frame test describes, and a bulk OUT endpoint 0x01 of 64.
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 10, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 100);
        configuration.setInterfaces(new Parcelable[] {control, data});
        // Vendor 0x0483 and product 0x5740 are the ids the device is built with.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "ST", "PTT", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The second argument grants permission up front, so the attach broadcast needs no
        // permission request.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Waits for the network manager to report the USB device as connected.
        await(() -> RootActivity.networkManager.getUSBDeviceStatus() == PTTConst.USB_STATUS_CONNECTED);
        // Reads the controller's device field and then its serialPort field reflectively; await
        // retries while the port is still null.
        Object port = await(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(UsbDeviceController.getInstance(app), "device"), "serialPort"));
        // The port's connection field holds the UsbDeviceConnection, and its shadow gives the test
        // both data streams.
        return Shadow.extract(ReflectionHelpers.getField(port, "connection"));
    }

    @Test
    public void aUsbPttDeviceConnectsWhenAttachedLightsItsLedAndItsSosButtonSendsTheSos() throws Exception {
        // the settings' USB row for the device's model, before the device is there
        PushToTalkActivity settings = Robolectric.buildActivity(PushToTalkActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.push_to_talk_list_View);
        // Row 44 must stay the SMARTSEE USB choice, as the next assert checks; it is picked before
        // the device is attached.
        rows.performItemClick(rows.getAdapter().getView(44, null, rows), 44, 44);
        assertEquals(PttPreferences.UsbDeviceButtonType.SMARTSEE, PttPreferences.getInstance(app).getUsbDeviceButtonType());

        ShadowUsbDeviceConnection connection = attachUsbPttDevice();

        // its LED is told to light: FE FA, flags, sequence, length 3, mode 2, command 0x0D, on
        InputStream sent = connection.getOutgoingDataStream();
        // read may return fewer bytes than asked, so the loop keeps reading until all 10 frame
        // bytes are in.
        byte[] led = new byte[10];
        for (int read = 0; read < led.length; )
            read += sent.read(led, read, led.length - read);
        // led[3], the sequence, and led[9] are left out of the comparison, so their values are not
        // checked here.
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFA, 0x40, 3, 0, 2, 0x0D, 1},
                new byte[] {led[0], led[1], led[2], led[4], led[5], led[6], led[7], led[8]});

        // its SOS button: the SOS goes to the channel
        byte[] sos = {(byte) 0xFE, (byte) 0xFA, 0, 1, 3, 0, 2, (byte) 0x82, 1, 0};
        // Byte 9 becomes the XOR of bytes 2 to 8: 0^1^3^0^2^0x82^1 = 0x83; the two leading bytes
        // are not part of it.
        for (int i = 2; i < 9; i++)
            sos[9] ^= sos[i];
        // Written as data from the device; Bob then sees Alice call the SOS function.
        connection.writeIncomingData(sos);
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void anSosFrameSplitOverTwoSerialReadsStillSendsTheSos() throws Exception {
        PushToTalkActivity settings = Robolectric.buildActivity(PushToTalkActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.push_to_talk_list_View);
        rows.performItemClick(rows.getAdapter().getView(44, null, rows), 44, 44);
        ShadowUsbDeviceConnection connection = attachUsbPttDevice();

        // the port reads 10 bytes at a time: an idle byte ahead of the SOS leaves its last byte
        // to the next read, which the line's idle bytes fill
        byte[] line = {0, (byte) 0xFE, (byte) 0xFA, 0, 1, 3, 0, 2, (byte) 0x82, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The frame starts at index 1 here, so its XOR covers indexes 3 to 9 and lands in index
        // 10, again 0x83; that byte opens the second ten-byte chunk, so the frame is only complete
        // across both reads.
        for (int i = 3; i < 10; i++)
            line[10] ^= line[i];
        connection.writeIncomingData(line);
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void theButtonRowsTheSettingsFilePresetsAreLocked() throws Exception {
        // the phone's /ProPTT2/ProPTT2.ini presets the screen PTT, the external button and the SOS key; the app starts again
        File ini = new File(Environment.getExternalStorageDirectory(), "ProPTT2/ProPTT2.ini");
        // Creates the ProPTT2 folder on external storage if it is missing.
        ini.getParentFile().mkdirs();
        // Three key=value lines, one per preset.
        Files.write(ini.toPath(), "TouchScreenPTT=false\nPTTKeycode=24\nSOSKeycode=131\n".getBytes());
        // IntroActivity is set up only after the file is written, so that start finds the presets.
        Robolectric.buildActivity(IntroActivity.class).setup();

        // the settings' press-and-hold, toggle, external button and SOS rows are dimmed and locked
        ListView rows = Robolectric.buildActivity(PushToTalkActivity.class).setup().get().findViewById(R.id.push_to_talk_list_View);
        // Each listed row must be disabled and drawn at exactly half opacity; the zero delta makes
        // the alpha check exact.
        for (int row : new int[] {3, 4, 23, 24, 25, 26, 37, 38}) {
            View view = rows.getAdapter().getView(row, null, rows);
            assertFalse("row " + row, view.isEnabled());
            assertEquals("row " + row, 0.5f, view.getAlpha(), 0f);
        }
    }
}
