/*
 * Callback for bytes read from a USB serial port.
 */
package serial;

/**
 * Receives the bytes a SerialPort reads, on the port's reader thread.
 */
public interface SerialDataListener {
    /**
     * Each array is a fresh copy sized to one read.
     */
    void onReceived(byte[] data);
}
