/*
 * connect starts a background thread that opens an RFCOMM socket to the serial port service,
 * reports connected, then reads bytes until the stream ends or fails, passing each to onButton.
 * disconnect closes the socket, which ends the blocking read and lets the thread finish. The
 * disconnected callback fires only if the socket had connected.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A classic Bluetooth PTT accessory on the serial port profile: each byte that it sends is its
 * button's value.
 */
public class SppChannel extends ProvisionListener {
    /**
     * volatile because the reader thread assigns it while disconnect, called from another thread,
     * closes it.
     */
    private volatile BluetoothSocket socket;

    public SppChannel(Context context, BluetoothController controller, BluetoothDevice device) {
        super(context, controller, device);
    }

    @Override
    public boolean connect() {
        new Thread(this::run, "SppChannel").start();
        // Always returns true; a failed connection shows only as the absence of
        // onAccessoryConnected.
        return true;
    }

    private void run() {
        boolean connected = false;
        try {
            socket = device.createRfcommSocketToServiceRecord(BluetoothController.SERIAL_PORT_UUID);
            socket.connect();
            connected = true;
            if (listener != null)
                listener.onAccessoryConnected(this);
            InputStream in = socket.getInputStream();
            for (int value; (value = in.read()) >= 0; )
                onButton(value);
        } catch (IOException e) {
            // the device went away, or disconnect closed the socket
        }
        // Closes the socket on every way out of the loop, including a normal end of stream, before
        // reporting the disconnect.
        disconnect();
        if (connected && listener != null)
            listener.onAccessoryDisconnected(this);
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }
}
