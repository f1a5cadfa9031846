/*
 * Exchanges unicast UDP datagrams with the host and port in the public fields. connect() binds
 * local port 41023, falling back to 41123, and starts two threads. The receive thread passes each
 * incoming datagram to the listener. The send thread drains a FIFO queue that send() fills from
 * any thread, addressing each packet to the resolved host and port. disconnect() and any send
 * error run disconnectInternal, which closes the socket, drops unsent packets and stops both
 * threads. The synchronized open and teardown never overlap.
 */
package app.net;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class UDPClient {

    private Context context;
    private String label;

    private final int bufferSize = 1024 * 100;
    private DatagramSocket socket = null;

    private InetAddress address;
    public String host;
    public int port;

    private UDPListener listener = null;
    private UDPClient client = null;

    // Filled by any thread that sends and emptied by the send thread, so a concurrent deque
    private Deque sendQueue = new ConcurrentLinkedDeque();
    private byte[] buffer = new byte[bufferSize];
    private String identifier = "";
    private boolean stopped = false;
    private boolean connected = false;

    public UDPClient(Context context, String label) {
        super();
        this.context = context;
        this.label = label;
        this.client = this;
    }

    private void disconnectSocket(boolean finish, boolean requestCallback) {
        DLog.log("UDPClient", "disconnectSocket start isError : " + finish + " id : " + this.identifier);
        disconnectInternal();
    }

    /**
     * The host resolved here is the destination for every later send. If both binds fail, the
     * exception reaches the outer catch and the method returns false without starting threads or
     * calling onConnected.
     */
    private synchronized boolean openSocket(String host, int port) {

        try {
            DLog.log("UDPClient", "connect address : " + host + " port : " + port + " receiveThread : " + this.receiveThread);

            this.host = host;
            this.port = port;
            this.address = InetAddress.getByName(host);
            // bind to the primary local port, falling back to the secondary one
            try {
                this.socket = new DatagramSocket(null);
                this.socket.setReuseAddress(true);
                // For example, if 41023 is held by a socket that does not allow reuse, bind throws
                // and the client ends up on 41123.
                this.socket.bind(new InetSocketAddress(41023));
            } catch (Exception e) {
                e.printStackTrace();
                DLog.log("UDPClient", "connect Exception : " + e.getMessage());
                this.socket = new DatagramSocket(null);
                this.socket.setReuseAddress(true);
                this.socket.bind(new InetSocketAddress(41123));
            }

            this.connected = true;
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

            // The old send thread also exits once this field points to the new thread, because its
            // loop compares sendThread with itself.
            if(this.sendThread != null)
            {
                this.sendThread.interrupt();
                try {
                    this.sendThread.join(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.sendThread = new Thread(this.sendRunnable);
            this.sendThread.start();

            // onConnected is called only after both threads are running, so send() from inside the
            // callback is picked up.
            if (this.listener != null) {
                this.listener.onConnected(client);
            }
            return true;
        } catch ( Exception e) {
            e.printStackTrace();
            DLog.log("UDPClient", "connect Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs until sendThread no longer refers to this thread, either because it was replaced or set
     * to null, or until the interrupt flag is set; sendNextPacket restores that flag after an
     * interrupted sleep.
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.log("UDPClient", "sendThread start id : " + getIdentifier());

            while (sendThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                try {
                    sendNextPacket();
                    // 보낼 거 없으면 잠든다.

                } catch (Exception e) {
                }
            }
            DLog.log("UDPClient", "sendThread end id : " + getIdentifier());
        }
    };

    private Thread receiveThread;
    /**
     * Same scheme as the send side: receive() blocks until closing the socket makes it throw,
     * which ends the loop through the empty catch. The 4096-byte buffer is shared by all packets,
     * so onData must copy the data before returning.
     */
    Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DLog.log("UDPClient", "receiveRunnable  : " + getIdentifier() + " receiveThread : " + receiveThread);
                byte receiveBuff[] = new byte[4096];
                while(receiveThread!=null && !receiveThread.isInterrupted()) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
                    socket.receive(receivePacket);
                    if(listener!=null){
                        listener.onData(client, receivePacket.getData(), receivePacket.getLength());
                    }
                }
                disconnectInternal();
            } catch (Exception e) {
            }
            DLog.log("UDPClient", "UDPClient runnable end");
        }
    };

    /**
     * Clearing the queue discards packets not yet sent. Closing the socket first unblocks
     * receive(); each thread join is capped at 100 ms.
     */
    private synchronized void disconnectInternal() {
        DLog.log("UDPClient", "disconnectInternal start id : " + this.getIdentifier());
        try {
            if ( this.socket != null ) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.connected = false;
        this.socket = null;
        this.sendQueue.clear();

        if(this.sendThread != null)
        {
            this.sendThread.interrupt();
            try {
                this.sendThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.sendThread = null;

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
        DLog.log("UDPClient", "disconnectInternal end id : " + this.getIdentifier());
    }

    /**
     * Peeks the head and removes it only after send() succeeds, so packets leave in queue order;
     * if the socket is null the head stays queued. An empty queue costs a 30 ms sleep per pass.
     * Any failure other than an interrupt tears the whole connection down. The return value is
     * always 0.
     */
    private int sendNextPacket() {
        try {
            if (sendQueue.size() <= 0) {
                Thread.sleep(30, 0);
            } else {
                byte[] data = (byte[]) sendQueue.getFirst();
                if (data != null && socket != null) {
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
                    socket.send(packet);
                    sendQueue.removeFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!(e instanceof InterruptedException)) {
                disconnectInternal();
            } else {
                // Re-sets the flag that the caught InterruptedException cleared, so the loop in
                // sendRunnable sees it and exits.
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    private Thread sendThread;

    /**
     * Never blocks and always returns 0. ConcurrentLinkedDeque rejects null elements, so
     * send(null) throws NullPointerException to the caller. A packet queued while the send thread
     * sleeps goes out on its next pass, about 30 ms later at most.
     */
    public int send(byte[] data)
    {
        sendQueue.add(data);
        // call notify
        try {
            if(sendThread != null) {
                synchronized (sendThread) {
                    sendThread.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Clearing the queue before opening means packets queued while disconnected are dropped, not
     * sent after the new connection.
     */
    public void connect() {
        DLog.log("UDPClient", "UDPClient connect");
        this.sendQueue.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UDPClient.this.openSocket(host, port);
            }
        });
        thread.start();
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setListener(UDPListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true, because the teardown runs later on a separate thread.
     */
    public boolean disconnect() {
        DLog.log("UDPClient", "UDPClient disconnect identifier : " + this.identifier);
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

    public String getLabel() {
        return this.label;
    }

    public boolean isConnected() {
        return this.connected;
    }


    /**
     * Called from worker threads: onConnected from the connect thread while the instance lock is
     * held, and onData from the receive thread.
     */
    public interface UDPListener
    {
        public void onConnected(UDPClient plusClient);
        public void onData(UDPClient plusClient, byte[] data, int length);
    }
}
