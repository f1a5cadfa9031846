// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Link is the process's one TCP link to the peer process on the loopback host ("localhost"), port
// the system property wearable.port (8097 if unset). Started by the first client: it connects to
// the port; if that is refused it listens on it and takes each peer that connects (a reconnecting
// peer replaces the old link). A connector whose link drops tries again, and listens if nobody
// does. This process is one node: a random id and the display name android.os.Build.MODEL. Frames, each a type byte then its fields: hello (node id, name),
// message (path, data), data item (path, DataMap bytes with assets inline), channel open (token,
// path), channel data (token, bytes), channel close (token). Its threads are daemons.
package com.google.android.gms.wearable;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class Link {
    private static final byte HELLO = 1, MESSAGE = 2, DATA = 3, CHANNEL_OPEN = 4, CHANNEL_DATA = 5, CHANNEL_CLOSE = 6;

    static final String localId = String.format("%08x", new SecureRandom().nextInt());
    static final String localName = Build.MODEL;

    private static final Object lock = new Object();
    private static Thread thread;
    private static final CountDownLatch firstTry = new CountDownLatch(1);
    /** The link to the peer, or null. */
    private static volatile Session session;

    private Link() {}

    /** Starts the link once; waits (briefly) until it has connected or is listening. */
    static void start() {
        synchronized (lock) {
            if (thread == null) {
                int port = Integer.getInteger("wearable.port", 8097);
                thread = new Thread(() -> run(port), "wearable-link");
                thread.setDaemon(true);
                thread.start();
            }
        }
        try {
            firstTry.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void run(int port) {
        InetAddress host;
        try {
            host = InetAddress.getByName("localhost");
        } catch (IOException e) {
            host = InetAddress.getLoopbackAddress();
        }
        while (true) {
            Socket socket = connect(host, port);
            if (socket != null) {
                firstTry.countDown();
                new Session(socket).run();
            } else {
                ServerSocket server = listen(host, port);
                firstTry.countDown();
                if (server != null) {
                    accept(server);
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Socket connect(InetAddress host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 2000);
            // a socket connected to itself (its own port, nobody listening) is no peer
            if (socket.getLocalPort() == port && socket.getLocalAddress().equals(socket.getInetAddress())) {
                socket.close();
                return null;
            }
            socket.setTcpNoDelay(true);
            return socket;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    private static ServerSocket listen(InetAddress host, int port) {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(host, port));
            } catch (IOException e) {
                server.close();
                return null;
            }
            return server;
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes each peer that connects, each link on its own thread; returns if the port fails. */
    private static void accept(ServerSocket server) {
        try {
            while (true) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Thread reader = new Thread(new Session(socket)::run, "wearable-link-peer");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The peer, while linked (waits briefly for its hello on a link just made). */
    static List<Node> connectedNodes() throws InterruptedException {
        Session current = session;
        if (current != null) {
            current.hello.await(2, TimeUnit.SECONDS);
        }
        // Lists at most the one linked peer, where the library's getConnectedNodes can list
        // several nodes at once.
        List<Node> nodes = new ArrayList<>();
        current = session;
        if (current != null && current.peer != null) {
            nodes.add(current.peer);
        }
        return nodes;
    }

    // Sending: a message or a channel's frames go to nodeId, which must be the linked peer.

    private interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    private static Session to(String nodeId) throws IOException {
        Session current = session;
        DataLayer.Peer peer = current == null ? null : current.peer;
        // Only that single peer can be addressed, where the library sends to whichever connected
        // node the id names.
        if (peer == null || !peer.id.equals(nodeId)) {
            throw new IOException("node " + nodeId + " is not connected");
        }
        return current;
    }

    static void sendMessage(String nodeId, String path, byte[] data) throws IOException {
        to(nodeId).write(MESSAGE, out -> {
            out.writeUTF(path);
            writeBlob(out, data, 0, data.length);
        });
    }

    /** A data item goes to the peer if one is linked; it is kept here either way. */
    static void sendData(String path, byte[] data) {
        Session current = session;
        if (current != null && current.peer != null) {
            try {
                current.write(DATA, out -> {
                    out.writeUTF(path);
                    writeBlob(out, data, 0, data.length);
                });
            } catch (IOException e) {
                // the link went down: the item stays here only
            }
        }
    }

    static void channelOpen(String nodeId, String token, String path) throws IOException {
        to(nodeId).write(CHANNEL_OPEN, out -> {
            out.writeUTF(token);
            out.writeUTF(path);
        });
    }

    static void channelData(String nodeId, String token, byte[] bytes, int offset, int length) throws IOException {
        to(nodeId).write(CHANNEL_DATA, out -> {
            out.writeUTF(token);
            writeBlob(out, bytes, offset, length);
        });
    }

    static void channelClose(String nodeId, String token) {
        try {
            to(nodeId).write(CHANNEL_CLOSE, out -> out.writeUTF(token));
        } catch (IOException e) {
            // the link is down: the peer has ended the channel itself
        }
    }

    private static void writeBlob(DataOutputStream out, byte[] bytes, int offset, int length) throws IOException {
        out.writeInt(length);
        out.write(bytes, offset, length);
    }

    private static byte[] readBlob(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /** One TCP connection to the peer. */
    private static final class Session {
        final Socket socket;
        final CountDownLatch hello = new CountDownLatch(1);
        final AtomicBoolean down = new AtomicBoolean();
        volatile DataLayer.Peer peer;
        private DataOutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        /** Becomes the link, says hello and hands the peer's frames on until the link drops. */
        void run() {
            try {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                Session old;
                synchronized (lock) {
                    old = session;
                    session = this;
                }
                if (old != null) {
                    old.down();
                }
                write(HELLO, o -> {
                    o.writeUTF(localId);
                    o.writeUTF(localName);
                });
                while (true) {
                    read(in);
                }
            } catch (IOException e) {
                // the link dropped
            }
            boolean current;
            synchronized (lock) {
                current = session == this;
                if (current) {
                    session = null;
                }
            }
            if (current) {
                down();
            } else {
                close();
            }
        }

        private void read(DataInputStream in) throws IOException {
            byte type = in.readByte();
            if (type == HELLO) {
                String id = in.readUTF();
                String name = in.readUTF();
                if (id.equals(localId)) {
                    throw new IOException("linked to itself");
                }
                peer = new DataLayer.Peer(id, name);
                hello.countDown();
                DataLayer.get().peerConnected(peer);
                return;
            }
            DataLayer.Peer from = peer;
            if (from == null) {
                throw new IOException("frame " + type + " before hello");
            }
            switch (type) {
                case MESSAGE: {
                    String path = in.readUTF();
                    DataLayer.get().messageArrived(from.id, path, readBlob(in));
                    break;
                }
                case DATA: {
                    String path = in.readUTF();
                    byte[] data = readBlob(in);
                    DataLayer.get().itemChanged(new DataLayer.Item(DataLayer.itemUri(from.id, path), data));
                    break;
                }
                case CHANNEL_OPEN: {
                    String token = in.readUTF();
                    DataLayer.get().channelOpened(from.id, token, in.readUTF());
                    break;
                }
                case CHANNEL_DATA: {
                    String token = in.readUTF();
                    DataLayer.get().channelData(token, readBlob(in));
                    break;
                }
                case CHANNEL_CLOSE:
                    DataLayer.get().channelClosed(in.readUTF());
                    break;
                default:
                    throw new IOException("unknown frame " + type);
            }
        }

        void write(byte type, Fields fields) throws IOException {
            synchronized (this) {
                try {
                    out.writeByte(type);
                    fields.write(out);
                    out.flush();
                } catch (IOException e) {
                    close();
                    throw e;
                }
            }
        }

        /** The link is gone: its channels end and the services hear the peer left. */
        void down() {
            if (down.compareAndSet(false, true)) {
                close();
                hello.countDown();
                DataLayer layer = DataLayer.instance;
                if (layer != null) {
                    layer.linkDown(peer);
                }
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
