/*
 * Talks to one USB serial device through a background reader thread and a byte-stream frame
 * parser. connect starts ReaderThread, which tries connectToDevice once a second until the port is
 * open and then calls onConnected. connectToDevice configures the port and registers readCallback,
 * which rebuilds frames from incoming bytes and raises onSos for SOS button frames. disconnect
 * stops and joins the thread, closes the port and calls onDisconnected. The connected flag is
 * shared by the reader thread, sendData and getState, and the parser fields keep their values
 * between callbacks so that a frame can span reads.
 */
package usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.channel.AppLogger;

import com.lorletra.propttsdk.utils.DLog;

import device.protocol.ActionState;
import device.protocol.ButtonFrame;
import device.protocol.Frame;
import device.protocol.LedFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import serial.SerialDataListener;
import serial.SerialPort;

public class UsbSerialDevice extends UsbPeripheral {

    private Context context = null;
    /**
     * Set by a successful connectToDevice and cleared by connect, disconnectDevice or a failed
     * attempt; sendData refuses to write while it is false.
     */
    private boolean connected = false;
    private ReaderThread readerThread = null;
    private SerialPort serialPort = null;

    public UsbSerialDevice(Context context, UsbDeviceController controller, UsbDevice device) {
        this.device = device;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public int getState() {
        return connected ? 1 : 0;
    }

    /**
     * Returns true only when a port exists, connected is set and write does not throw; any
     * exception is swallowed and reported as false.
     */
    public boolean sendData(byte[] data) {
        try {
            AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "sendData" + "," + serialPort + ":" + connected + ",");

            if (serialPort != null && connected) {
                serialPort.write(data);

                return true;
            }

        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Parser state: headerSeen is set after byte 0xFE and frameStarted after the following 0xFA,
     * and neither marker byte is stored in values.
     */
    private boolean frameStarted = false;
    private boolean headerSeen = false;
    private boolean lengthKnown = false;

    /**
     * Once a frame has started, the first four stored bytes are counted in headerBytes; after them
     * lengthKnown is set and each later byte is counted in receivedCount.
     */
    private int receivedCount = 0;
    private int headerBytes = 0;
    private int expectedLength = 0;

    private SerialDataListener readCallback = new SerialDataListener() {
        // Kept with the counters across calls, so bytes collected in an earlier call survive
        // when a frame spans reads.
        private final ArrayList<Byte> values = new ArrayList<>();

        @Override
        public void onReceived(byte[] data) {
            // Builds a hex dump of the whole chunk, which is logged only after parsing.
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                temp.append(String.format("0x%02X", data[i]) + "    ");
            }


            AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "onReceivedData" + "," + "data.length" + "," + data.length);


            for (int i = 0; i < data.length; i++) {
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "onReceivedData" + "," + "start" + "," + frameStarted);

                // Outside a frame, a byte that is not the expected marker falls through to the
                // reset, so a mismatch after 0xFE is dropped rather than rechecked as a new 0xFE;
                // for example, FE FE FA does not start a frame.
                if (frameStarted == false) {
                    if (headerSeen == false) {
                        if (data[i] == (byte) -2) {
                            headerSeen = true;
                            continue;
                        }
                    } else {
                        if (frameStarted == true) {
                            continue;
                        } else {
                            if (data[i] == (byte) -6) {
                                frameStarted = true;
                                continue;
                            }
                        }
                    }

                    // reset.
                    headerSeen = false;
                    frameStarted = false;

                } else {
                    values.add(data[i]);
                    if (lengthKnown == true) {
                        receivedCount++;
                        // The frame completes when receivedCount exceeds expectedLength, so values
                        // then holds 4 + expectedLength + 1 bytes; with a length field of 3, the
                        // bytes after the first four are counted 1 to 4 and parsing happens on the
                        // fourth, with 8 bytes collected.
                        if (expectedLength < receivedCount) {
                            //값 만들어서 넣어주기.
                            byte[] value = toPrimitiveBytes(values.toArray(new Byte[values.size()]));
                            for (byte b : value) {
                                String.format("%02X", b);
                            }

                            // Frame.parse receives the collected bytes and the length field, and
                            // only a non-null result with SUCCESS is inspected.
                            Frame frame = Frame.parse(value, (short)expectedLength);
                            if(frame != null && frame.result == Frame.ResultCode.SUCCESS) {
                                if(frame instanceof ButtonFrame) {
                                    ButtonFrame button = (ButtonFrame)frame;
                                    Frame.ButtonEvent buttonEvent = button.button;
                                    if(buttonEvent != null) {
                                        // onSos fires only for a button frame whose event's string
                                        // form is exactly "SOS"; other frames are parsed and
                                        // dropped.
                                        if(buttonEvent.toString().equals("SOS")) {
                                            if(listener != null) {
                                                listener.onSos(UsbSerialDevice.this);
                                            }
                                        }
                                    }
                                }
                            }

                            // reset
                            values.clear();
                            // With values cleared, every parser field returns to its start value,
                            // so the next byte, even one later in the same chunk, is again
                            // searched for 0xFE.
                            headerSeen = false;
                            frameStarted = false;
                            receivedCount = 0;
                            headerBytes = 0;
                            expectedLength = 0;
                            lengthKnown = false;
                        }
                    } else {
                        headerBytes++;
                        // Counting starts at the first byte after the 0xFA marker, so values
                        // indexes 2 and 3 are the third and fourth frame bytes.
                        if (headerBytes == 4) {
                            // bytes 2 and 3 of the frame hold its length, little-endian
                            ByteBuffer buffer = ByteBuffer.allocate(2);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            buffer.put(new byte[]{values.get(2), values.get(3),});

                            // getShort is signed: a high byte of 0x80 or more gives a negative
                            // length, which the very next byte already exceeds, so parsing starts
                            // at once; bytes 0x05, 0x00 give 5.
                            expectedLength = buffer.getShort(0);
                            lengthKnown = true;
                        }
                    }
                }
            }

            AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "onReceivedData" + "," + "builder.toString" + "," + temp.toString());

        }

    };

    /**
     * Copies the boxed bytes collected in values into a primitive array for Frame.parse.
     */
    byte[] toPrimitiveBytes(Byte[] objects) {
        byte[] bytevalue = new byte[objects.length];
        for (int i = 0; i < objects.length; i++) {
            bytevalue[i] = objects[i];
        }
        return bytevalue;
    }

    /**
     * Opens and configures the port for the reader thread and returns the connected flag, which is
     * false when permission is missing, when the port cannot be created or opened, or when any
     * step throws.
     */
    private boolean connectToDevice() {
        try {
            // Any earlier port is closed first, so a retry does not keep the previous one.
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }

            // Without USB permission nothing opens and the method returns false.
            if (controller.getUsbManager().hasPermission(device)) {
                UsbDeviceConnection connection = controller.getUsbManager().openDevice(device);
                serialPort = SerialPort.create(device, connection);

                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connectToDevice" + "," + "mSerialPort" + "," + serialPort);

                if (serialPort != null) {
                    if (serialPort.open()) {
                        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connectToDevice" + "," + "mSerialPort open" + "," + "");
                        serialPort.setBaudRate(115200);

                        serialPort.setDataBits(8);
                        serialPort.setStopBits(1);
                        serialPort.setParity(0);
                        serialPort.setFlowControl(0);

                        // The listener is attached only after the line settings, and connected is
                        // set before the LED frame is sent, because sendData refuses to write
                        // while it is false.
                        serialPort.setListener(readCallback);
                        connected = true;

                        // Only for device type 1, an LED frame in state ON is written right after
                        // opening, and its result is ignored.
                        if(controller.getDeviceType() == 1) {
                            LedFrame led = new LedFrame();
                            led.setState(ActionState.ON);
                            sendData(Frame.serialize(led));
                        }

                    } else {
                        // A port that fails to open is dropped and the method returns false.
                        connected = false;
                        serialPort = null;

                        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connectToDevice" + "," + "mSerialPort not open" + "," + "");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DLog.log("USBDeviceAccessory", "connectToDevice fail device name : " + "");

            AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connectToDevice" + "," + "Exception" + "," + ex.getMessage());

            try {
                connected = false;
            } catch (Exception e) {

            }

            return false;
        }
        // When creation returned null, connected is still false here, since connect clears it
        // before the thread starts.
        return connected;
    }

    /**
     * Closes and forgets the port; if close throws, the port reference and the connected flag keep
     * their values.
     */
    private void disconnectDevice() {
        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "disconnectDevice" + "," + "");

        try {
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            connected = false;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always returns true, because the port opens later in the new reader thread; any previous
     * thread is first flagged, interrupted and joined.
     */
    public boolean connect() {
        DLog.log("USBDeviceAccessory", "USBDeviceSerial" + " connect device : name " + "");
        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connect" + "," + "," + "");

        if(readerThread != null) {
            try {
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connect" + "," + "11," + "," + "tid=" + readerThread.getId());

                readerThread.requestStop();
                readerThread.interrupt();

                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connect" + "," + "22," + "," + "tid=" + readerThread.getId());

                readerThread.join();
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "connect" + "," + "33," + "," + "tid=" + readerThread.getId());

            readerThread = null;
        }

        // Clearing connected makes the new thread call connectToDevice on its first pass, which
        // also closes any port left open.
        connected = false;

        readerThread = new ReaderThread();
        readerThread.start();

        return true;
    }

    /**
     * Stops the reader before closing the port so the thread cannot reopen it in between;
     * onDisconnected fires whenever a listener is set, even if nothing was connected.
     */
    public boolean disconnect() {
        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "disconnect" + "," + "");

        if(readerThread != null) {
            try {
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "disconnect" + "," + "11," + "tid=" + readerThread.getId());
                readerThread.requestStop();
                readerThread.interrupt();

                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "disconnect" + "," + "22," + "tid=" + readerThread.getId());
                readerThread.join();
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "disconnect" + "," + "33," + "tid=" + readerThread.getId());
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            readerThread = null;
        }

        disconnectDevice();

        if (listener != null) {
            listener.onDisconnected(this);
        }

        return true;
    }

    /**
     * Polls once a second: while not connected it retries connectToDevice and reports each success
     * through onConnected, and once connected it only sleeps.
     */
    private class ReaderThread extends Thread {
        boolean stopRequested = false;

        /**
         * The interrupt that follows this flag wakes the sleep early, and the swallowed exception
         * lets the loop recheck the flag and end.
         */
        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while (!stopRequested) {
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "run" + "," + "" + "isConnected=" + connected + ",tid=" + Thread.currentThread().getId());

                if (!connected) {
                    AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "run" + "," + "" + "call connectToDevice,");

                    if (connectToDevice()) {
                        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial" + "," + "run" + "," + "" + "connected,");

                        if (listener != null) {
                            listener.onConnected(UsbSerialDevice.this);
                        }

                    }
                }

                try {
                    Thread.sleep(1000);
                } catch(Exception ex) {
                }
            }
        }
    }
}
