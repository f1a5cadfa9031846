/*
 * Drives a USB CDC-ACM serial device through Android's USB host API. create() picks the interfaces
 * and endpoints, and open() claims them, raises the control lines, sends the line coding and
 * starts one reader thread that repeatedly queues a UsbRequest on the IN endpoint. write() is a
 * blocking bulk transfer on the OUT endpoint, and each setter resends the line coding at once.
 * close() stops the reader, closes the request, releases the interfaces and closes the connection,
 * so it must be the last call.
 */
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A USB CDC-ACM serial port: the device's bulk data endpoints and the line settings sent with
 * SET_LINE_CODING. After open() a reader thread hands what arrives to the listener.
 */
public class SerialPort {

    /**
     * The USB bmRequestType for a host-to-device, class-specific request addressed to an
     * interface.
     */
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Limit for each control and bulk transfer; close also waits up to twice this for the reader.
     */
    private static final int TIMEOUT_MS = 500;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Defaults of 9600 baud, 8 data bits, no parity and 1 stop bit, sent by open and resent by
     * every setter.
     */
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    /**
     * Volatile because the reader thread reads listener and reading while other threads change
     * them.
     */
    private volatile SerialDataListener listener;
    private volatile boolean reading;
    private Thread readerThread;
    private UsbRequest inRequest;

    private SerialPort(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * A port for a device with a CDC data interface (two bulk endpoints), else null.
     */
    public static SerialPort create(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        SerialPort port = new SerialPort(device, connection);
        return port.findInterfaces() ? port : null;
    }

    private boolean findInterfaces() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // The first communications-class interface becomes the control interface; any later
            // one, and every other interface, falls through to the data search.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (dataInterface == null) {
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    // If one direction has several bulk endpoints, the last one found is used.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in != null && out != null) {
                    dataInterface = usbInterface;
                    inEndpoint = in;
                    outEndpoint = out;
                }
            }
        }
        // A device with no control interface is still accepted; control requests then use
        // interface index 0.
        return dataInterface != null;
    }

    /**
     * Claims the interfaces, raises DTR and RTS, sends the line settings and starts reading.
     */
    public boolean open() {
        // The true argument forces any kernel driver off the interface before claiming it.
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        // 0x03 sets DTR (bit 0) and RTS (bit 1); the result of the transfer is not checked.
        sendControl(SET_CONTROL_LINE_STATE, 0x03, null);
        sendLineCoding();
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            return false;
        }
        // Kept in a field so close can cancel and close the request the thread waits on.
        inRequest = request;
        reading = true;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is one max-size packet long, so each completed read delivers at most
                // one packet.
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (reading) {
                    // one read at a time: queued, then waited for; a cancel or a close ends it
                    buffer.clear();
                    // requestWait blocks until some request on this connection completes. A null
                    // or different result, as after cancel or a closed connection, ends the loop,
                    // as does a failed queue.
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    SerialDataListener current = listener;
                    // reading is checked again so that a read completing during close is not
                    // delivered; empty reads are skipped.
                    if (reading && buffer.position() > 0 && current != null) {
                        // Only the received bytes are copied, for example 12 bytes out of a
                        // 64-byte buffer, so the listener may keep the array.
                        current.onReceived(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
            }
        }, "SerialPort");
        readerThread.start();
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        // Each setter sends all seven bytes of line coding again, not only the changed field.
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    /**
     * 1, 2, or 15 for one and a half stop bits.
     */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    /**
     * 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /**
     * 0 is no flow control, the only kind a CDC-ACM port has: DTR and RTS stay raised.
     */
    public void setFlowControl(int flowControl) {
        // Any other value is ignored.
        if (flowControl == 0) {
            sendControl(SET_CONTROL_LINE_STATE, 0x03, null);
        }
    }

    public void setListener(SerialDataListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the number of bytes sent, or a negative value on failure.
     */
    public int write(byte[] data) {
        // Blocks the calling thread for up to TIMEOUT_MS.
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MS);
    }

    public void close() {
        // Order matters: clearing reading and cancelling the request wake the reader, and the
        // request is closed only after the thread has been joined.
        reading = false;
        if (inRequest != null) {
            inRequest.cancel();
        }
        if (readerThread != null) {
            try {
                // Waits at most 1000 ms; if the reader has still not finished, close carries on
                // anyway.
                readerThread.join(TIMEOUT_MS * 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            readerThread = null;
        }
        if (inRequest != null) {
            inRequest.close();
            inRequest = null;
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    private void sendLineCoding() {
        // Maps stopBits to the CDC format code: 1 gives 0, 15 (one and a half) gives 1, 2 gives 2,
        // and any other value also gives 0.
        int stopCode = stopBits == 2 ? 2 : (stopBits == 15 ? 1 : 0);
        // The baud rate is sent little-endian, followed by the stop, parity and data-bit bytes;
        // for example, 115200 = 0x0001C200 is sent as 00 C2 01 00.
        byte[] coding = new byte[]{
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                (byte) stopCode, (byte) parity, (byte) dataBits};
        sendControl(SET_LINE_CODING, 0, coding);
    }

    private int sendControl(int request, int value, byte[] data) {
        // wIndex is the control interface's number, or 0 when none was found.
        int index = controlInterface != null ? controlInterface.getId() : 0;
        return connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, index,
                data, data != null ? data.length : 0, TIMEOUT_MS);
    }
}
