/*
 * Joins a UDP multicast group and hands each received datagram to a listener. The public host and
 * port fields must be set before connect(). connect() and disconnect() return at once and do their
 * work on a new thread each. While connected, a dedicated receive thread blocks on the socket and
 * calls onData for every packet. openSocket and disconnectInternal are synchronized on the
 * instance, so an open and a teardown never overlap.
 */
package app.net;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public class MulticastClient {

    private Context context;

    private final int bufferSize = 1024 * 100;
    private MulticastSocket socket = null;

    private InetAddress address;
    public String host;
    public int port;

    private MulticastListener listener = null;
    /**
     * Holds this instance so the anonymous runnables can pass the client object to listener
     * callbacks.
     */
    private MulticastClient client = null;

    private byte[] receiveBuffer = new byte[bufferSize];


    private String identifier = "";

    private boolean active = false;
    private boolean connected = false;

    public MulticastClient(Context context) {
        super();
        this.context = context;
        this.client = this;
    }

    /**
     * Both flags are only used for logging here; the teardown is the same either way.
     */
    private void disconnectSocket(boolean finish, boolean requestCallback) {
        DLog.log("MulticastClient", "disconnectSocket start isError : " + finish + " id : " + this.identifier);
        disconnectInternal();
    }

    /**
     * Returns false only when an exception escapes the inner try, such as host resolution failing.
     * A failed bind or group join is logged and leaves connected unset, so no receive thread
     * starts and onConnected is not called, yet the method still returns true.
     */
    private synchronized boolean openSocket(String host, int port) {

        try {
            DLog.log("MulticastClient", "connect address : " + host + " port : " + port + " receiveThread : " + this.receiveThread);

            this.host = host;
            this.port = port;
            this.address = InetAddress.getByName(host);

            try {
                this.socket = new MulticastSocket(null);
                // Address reuse must be enabled before bind so other sockets on this device can
                // share the same multicast port.
                this.socket.setReuseAddress(true);
                // Binds the port on all local interfaces rather than on the group address, then
                // joins the group so datagrams sent to it arrive here.
                this.socket.bind(new InetSocketAddress(port));
                this.socket.joinGroup(InetAddress.getByName(host));
                this.connected = true;
            } catch ( Exception e) {
                e.printStackTrace();
                DLog.log("MulticastClient", "connect Exception : " + e.getMessage());
            }

            if (this.connected) {
                // Stops a receive thread left from an earlier open; the 100 ms join caps how long
                // a reconnect can block while holding the lock.
                if(this.receiveThread != null)
                {
                    this.receiveThread.interrupt();
                    try {
                        this.receiveThread.join(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.receiveThread = new Thread(this.receiveRunnable);
                this.receiveThread.start();
                if (this.listener != null) {
                    // onConnected runs on the connect worker thread while this instance's lock is
                    // held.
                    this.listener.onConnected(client);
                }
            }
            return true;
        } catch ( Exception e) {
            e.printStackTrace();
            DLog.log("MulticastClient", "connect Exception : " + e.getMessage());
            return false;
        }
    }

    private Thread receiveThread;
    /**
     * receive() blocks and does not react to interrupt(), so in practice the loop ends when
     * disconnectInternal closes the socket and receive throws into the empty catch. The same
     * 4096-byte buffer is reused for every packet, so a listener must copy the first length bytes
     * of data before returning; longer datagrams are truncated to 4096 bytes.
     */
    Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DLog.log("MulticastClient", "receiveRunnable  : " + getIdentifier() + " receiveThread : " + receiveThread);
                byte receiveBuff[] = new byte[4096];
                while(receiveThread!=null && !receiveThread.isInterrupted()) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
                    socket.receive(receivePacket);
                    if(listener!=null){
                        listener.onData(client, receivePacket.getData(), receivePacket.getLength());
                    }
                }
                // Reached only when the loop ends on its own: receiveThread has been set to null
                // or its interrupt flag was seen.
                disconnectInternal();
            } catch (Exception e) {
            }
            DLog.log("MulticastClient", "MulticastClient runnable end");
        }
    };

    /**
     * Closes the socket first so a receive thread blocked in receive() is released, then
     * interrupts it and waits at most 100 ms before dropping the reference.
     */
    private synchronized void disconnectInternal() {
        DLog.log("MulticastClient", "disconnectInternal start id : " + this.getIdentifier());
        try {
            if ( this.socket != null ) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connected = false;
        this.socket = null;

        if(this.receiveThread != null)
        {
            this.receiveThread.interrupt();
            try {
                this.receiveThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.receiveThread = null;
        DLog.log("MulticastClient", "disconnectInternal end id : " + this.getIdentifier());
    }

    /**
     * Reads host and port when the worker runs; success is reported only through onConnected, and
     * there is no failure callback.
     */
    public void connect() {
        DLog.log("MulticastClient", "MulticastClient connect");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MulticastClient.this.openSocket(host, port);
            }
        });
        thread.start();
    }

    public void setListener(MulticastListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true, because the teardown happens later on another thread.
     */
    public boolean disconnect() {
        DLog.log("MulticastClient", "MulticastClient disconnect identifier : " + this.identifier);
        final boolean requestCallback = this.isConnected();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                disconnectSocket(false, requestCallback);
            }
        });
        thread.start();

        return true;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Both callbacks run on worker threads, either the connect thread or the receive thread, not
     * on the caller's thread.
     */
    public interface MulticastListener
    {
        public void onConnected(MulticastClient plusClient);
        public void onData(MulticastClient plusClient, byte[] data, int length);
    }
}
