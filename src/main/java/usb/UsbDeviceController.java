/*
 * Keeps one process-wide controller that finds an attached USB device by product and vendor id,
 * wraps it in a UsbSerialDevice and starts its connection. The serial device reports SOS, connect
 * and disconnect events back to this controller as its StateListener, and the controller passes
 * each to a single ControllerListener when one is set. setDeviceType must run before
 * connectDevice, because the type decides which ids are searched. Only one wrapped device is held
 * at a time, and connecting again first disconnects the previous one.
 */
package usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.channel.AppLogger;

import app.model.SettingsStore;

import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceController implements UsbPeripheral.StateListener {
    private static UsbDeviceController instance = null;
    private Context context = null;
    private SettingsStore settings = null;
    private UsbSerialDevice device = null;
    private UsbManager usbManager = null;
    /**
     * Selects the id pair searched in connectDevice and whether the serial device sends an LED
     * frame after opening; 1 is the only value with special handling.
     */
    private int deviceType = 0;

    private UsbDeviceController(Context context) {
        this.context = context;
        this.settings = SettingsStore.getInstance(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The first call with a non-null context creates the instance and later contexts are ignored;
     * a call with null before any instance exists returns null.
     */
    public static UsbDeviceController getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new UsbDeviceController(context);
        }
        return instance;
    }

    public interface ControllerListener {
        void onSos(UsbPeripheral peripheral);
        void onDisconnected(UsbPeripheral peripheral);
        void onConnected(UsbPeripheral peripheral);
    }

    /**
     * Only one listener is held, so setting another replaces it, and events that arrive while it
     * is null are dropped.
     */
    private ControllerListener listener = null;

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSos(UsbPeripheral peripheral) {
        if (listener != null) {
            listener.onSos(peripheral);
        }
    }

    @Override
    public void onConnected(UsbPeripheral peripheral) {
        AppLogger.getInstance().writeLog("PRT", "USBDeviceController" + "," + "onUSBDeviceConnected" + "," + "event" + listener);
        if (listener != null) {
            listener.onConnected(peripheral);
        }
    }

    @Override
    public void onDisconnected(UsbPeripheral peripheral) {
        if (listener != null) {
            listener.onDisconnected(peripheral);
        }
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    /**
     * Returns the serial device's state (1 while its port is open and configured, 0 otherwise), or
     * 0 when no device has been wrapped.
     */
    public int getConnectionState() {
        return (device != null) ? device.getState() : 0;
    }

    public void reset() {
    }

    public void connectDevice(String usbdeviceSerial) {
        AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "connectUSBDevice" + "," + "start" + "," + "usbdeviceSerial=" + device);

        // Stops the old reader thread and closes its port before the search, which also fires
        // onDisconnected for the old device.
        if(device != null) {
            device.disconnect();
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        int modelId = 0;
        int vendorId = 0;
        // For type 1 the ids are parsed from base-16 strings; for any other type both stay 0, so
        // only a device reporting product and vendor id 0 would match.
        if(deviceType == 1) {
            try {
                modelId = Integer.parseInt("5740", 16);
                vendorId = Integer.parseInt("0483", 16);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }

        AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "connectUSBDevice" + "," + "deviceList" + "," + deviceList.size());
        AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "connectUSBDevice" + "," + modelId + ":" + vendorId + ",");

        Iterator<String> deviceIterator = deviceList.keySet().iterator();
        UsbDevice usbDevice = null;
        // The loop stops at the first device whose ids both match, and each non-matching entry
        // resets usbDevice to null, so it ends non-null only on a match.
        while(deviceIterator.hasNext()) {
            usbDevice = deviceList.get(deviceIterator.next());
            AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "connectUSBDevice" + "," + usbDevice.getProductId() + ":" + usbDevice.getVendorId() + ",");

            if(usbDevice.getProductId() == modelId && usbDevice.getVendorId() == vendorId) {
                AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "connectUSBDevice" + "," + "device" + "," + usbDevice);

                break;
            } else {
                usbDevice = null;
            }
        }

        // With no match, device still refers to the previous, already disconnected object, so
        // getConnectionState reports 0.
        if(usbDevice != null) {
            // setListener(this) routes the device's events here; connect only starts the retrying
            // reader thread, so the port opens later on that thread.
            device = new UsbSerialDevice(context, this,usbDevice);
            device.setListener(this);
            device.connect();
        }
    }

    public void disconnect() {
        AppLogger.getInstance(context).writeLog("PRT", "USBDeviceController" + "," + "disconnectUSBDevice" + "," + "start" + "," + "usbdeviceSerial=" + device);

        if(device != null) {
            device.disconnect();
            device = null;
        }
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
