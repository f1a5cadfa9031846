// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// DataLayer is one process's data-layer state: the listeners, callbacks and listening services,
// the data items kept by path and the open channels. It carries messages, data items (assets
// inline) and channel bytes to the peer process over Link, the loopback TCP link, and hands what
// the peer carries over to its listeners on the main looper. The clients that Wearable hands out
// are at the bottom.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer {
    /** This process's data-layer state, made by the first client or listening service. */
    static volatile DataLayer instance;

    final List<DataClient.OnDataChangedListener> dataListeners = new CopyOnWriteArrayList<>();
    final List<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
    final List<ChannelClient.ChannelCallback> channelCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Services' callbacks are posted to the main looper here, as the listeners' are, where the
     * real WearableListenerService runs its callbacks on a background thread.
     */
    final List<WearableListenerService> services = new CopyOnWriteArrayList<>();
    /** Data items by path, put here or carried from the peer. */
    final Map<String, Item> items = new ConcurrentHashMap<>();
    /** Open channels by their token, opened here or by the peer. */
    final Map<String, ChannelRecord> channels = new ConcurrentHashMap<>();
    private final AtomicInteger requestIds = new AtomicInteger();
    /** Completes the tasks, one at a time in call order, on a daemon thread. */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "wearable-tasks");
                thread.setDaemon(true);
                return thread;
            });

    private DataLayer() {
        worker.allowCoreThreadTimeOut(true);
    }

    /** The state, made if there is none; the link is started on first use. */
    static DataLayer get() {
        DataLayer layer = instance;
        if (layer == null) {
            synchronized (DataLayer.class) {
                if (instance == null) {
                    instance = new DataLayer();
                }
                layer = instance;
            }
        }
        Link.start();
        return layer;
    }

    private <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Runs on the main looper, unless this state was dropped by then. */
    private void onMain(Runnable callback) {
        Runnable guarded = () -> {
            if (instance == this) {
                callback.run();
            }
        };
        new Handler(Looper.getMainLooper()).post(guarded);
    }

    private <L> Task<Void> add(List<L> listeners, L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return later(() -> null);
    }

    private <L> Task<Boolean> remove(List<L> listeners, L listener) {
        boolean removed = listeners.remove(listener);
        return later(() -> removed);
    }

    private static ChannelRecord record(ChannelClient.Channel channel) {
        if (!(channel instanceof ChannelRecord)) {
            throw new IllegalArgumentException("not a channel of this data layer: " + channel);
        }
        return (ChannelRecord) channel;
    }

    static Uri itemUri(String nodeId, String path) {
        return new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
    }

    // What the peer carries over (called on the link's reader thread).

    void peerConnected(Node peer) {
        onMain(() -> {
            for (WearableListenerService service : services) {
                service.onPeerConnected(peer);
            }
        });
    }

    void linkDown(Node peer) {
        for (ChannelRecord channel : channels.values()) {
            channel.ended(ChannelClient.ChannelCallback.CLOSE_REASON_DISCONNECTED);
        }
        if (peer != null) {
            onMain(() -> {
                for (WearableListenerService service : services) {
                    service.onPeerDisconnected(peer);
                }
            });
        }
    }

    void messageArrived(String sourceNodeId, String path, byte[] data) {
        MessageEvent event = new Message(path, data);
        onMain(() -> {
            for (MessageClient.OnMessageReceivedListener listener : messageListeners) {
                listener.onMessageReceived(event);
            }
            for (WearableListenerService service : services) {
                if (!messageListeners.contains(service)) {
                    service.onMessageReceived(event);
                }
            }
        });
    }

    /** A data item put here or carried from the peer: kept, and told to this node's listeners. */
    void itemChanged(Item item) {
        items.put(item.uri.getPath(), item);
        // Every put is told to the listeners, even one whose bytes match the item already kept,
        // where the real data layer raises no event when a put leaves an item's data unchanged.
        onMain(() -> {
            List<DataEvent> events = Collections.singletonList(new Event(item));
            for (DataClient.OnDataChangedListener listener : dataListeners) {
                listener.onDataChanged(new DataEventBuffer(events));
            }
            for (WearableListenerService service : services) {
                if (!dataListeners.contains(service)) {
                    service.onDataChanged(new DataEventBuffer(events));
                }
            }
        });
    }

    void channelOpened(String peerId, String token, String path) {
        ChannelRecord channel = new ChannelRecord(this, token, peerId, path);
        channels.put(token, channel);
        onMain(() -> {
            for (ChannelClient.ChannelCallback callback : channelCallbacks) {
                callback.onChannelOpened(channel);
            }
            for (WearableListenerService service : services) {
                service.onChannelOpened((Channel) channel);
            }
        });
    }

    void channelData(String token, byte[] bytes) {
        ChannelRecord channel = channels.get(token);
        if (channel != null) {
            channel.input.add(bytes);
        }
    }

    void channelClosed(String token) {
        ChannelRecord channel = channels.get(token);
        if (channel != null) {
            channel.ended(ChannelClient.ChannelCallback.CLOSE_REASON_REMOTE_CLOSE);
        }
    }

    private void tellClosed(ChannelRecord channel, int reason) {
        onMain(() -> {
            for (WearableListenerService service : services) {
                service.onChannelClosed((Channel) channel, reason, 0);
            }
        });
    }

    // The records handed to the programs.

    static final class Peer implements Node {
        final String id;
        final String name;

        Peer(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public String toString() {
            return "Node[" + name + ", id=" + id + "]";
        }
    }

    static final class Message implements MessageEvent {
        private final String path;
        private final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    static final class Item implements DataItem {
        final Uri uri;
        final byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "DataItem[" + uri + ", " + data.length + " bytes]";
        }
    }

    static final class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }
    }

    /** A channel on either side: both channel types; its token names it on the link. */
    static final class ChannelRecord implements ChannelClient.Channel, Channel {
        final DataLayer owner;
        final String token;
        final String nodeId;
        final String path;
        final ChannelInput input = new ChannelInput();
        final AtomicBoolean closed = new AtomicBoolean();
        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                if (closed.get()) {
                    throw new IOException("channel closed: " + path);
                }
                if (len > 0) {
                    Link.channelData(nodeId, token, b, off, len);
                }
            }

            @Override
            public void close() {
                closeHere();
            }
        };

        ChannelRecord(DataLayer owner, String token, String nodeId, String path) {
            this.owner = owner;
            this.token = token;
            this.nodeId = nodeId;
            this.path = path;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        /** Closed here: the peer is told; this side's input ends. */
        void closeHere() {
            if (closed.compareAndSet(false, true)) {
                owner.channels.remove(token);
                Link.channelClose(nodeId, token);
                input.end();
                owner.tellClosed(this, ChannelClient.ChannelCallback.CLOSE_REASON_LOCAL_CLOSE);
            }
        }

        /** Closed by the peer or by the link going down: this side's input ends. */
        void ended(int reason) {
            if (closed.compareAndSet(false, true)) {
                owner.channels.remove(token);
                input.end();
                owner.tellClosed(this, reason);
            }
        }
    }

    /** The bytes the other side wrote, a frame at a time, in order; -1 once the channel ends. */
    static final class ChannelInput extends InputStream {
        private static final byte[] END = new byte[0];
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] chunk;
        private int position;
        private boolean ended;

        void add(byte[] bytes) {
            chunks.add(bytes);
        }

        void end() {
            chunks.add(END);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            if (len == 0) {
                return 0;
            }
            while (chunk == null || position == chunk.length) {
                if (ended) {
                    return -1;
                }
                try {
                    chunk = chunks.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
                position = 0;
                if (chunk == END) {
                    ended = true;
                }
            }
            int count = Math.min(len, chunk.length - position);
            System.arraycopy(chunk, position, b, off, count);
            position += count;
            return count;
        }
    }

    // The clients: each call goes to the state in force when it is made.

    static final class Data extends DataClient {
        @Override
        public Task<DataItem> putDataItem(PutDataRequest request) {
            DataLayer layer = get();
            return layer.later(() -> {
                String path = request.getUri().getPath();
                byte[] data = request.getData() == null ? new byte[0] : request.getData();
                Item item = new Item(itemUri(Link.localId, path), data);
                Link.sendData(path, data);
                layer.itemChanged(item);
                return item;
            });
        }

        @Override
        public Task<DataItem> getDataItem(Uri uri) {
            DataLayer layer = get();
            // Looks up by path alone and ignores the uri's node id, and a single item per path is
            // kept for both nodes, so a peer's put replaces a local item at the same path; the
            // real data layer keeps items per source node, and a uri naming one node finds only
            // that node's item.
            return layer.later(() -> layer.items.get(uri.getPath()));
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            return get().later(() -> {
                if (asset == null) {
                    throw new IllegalArgumentException("asset is null");
                }
                return new GetFdForAssetResponse() {
                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(asset.data);
                    }
                };
            });
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener) {
            DataLayer layer = get();
            return layer.add(layer.dataListeners, listener);
        }

        @Override
        public Task<Boolean> removeListener(OnDataChangedListener listener) {
            DataLayer layer = get();
            return layer.remove(layer.dataListeners, listener);
        }
    }

    static final class Messages extends MessageClient {
        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            DataLayer layer = get();
            return layer.later(() -> {
                Link.sendMessage(nodeId, path, data == null ? new byte[0] : data);
                return layer.requestIds.incrementAndGet();
            });
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            DataLayer layer = get();
            return layer.add(layer.messageListeners, listener);
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            DataLayer layer = get();
            return layer.remove(layer.messageListeners, listener);
        }
    }

    static final class Nodes extends NodeClient {
        @Override
        public Task<List<Node>> getConnectedNodes() {
            return get().later(Link::connectedNodes);
        }
    }

    static final class Channels extends ChannelClient {
        @Override
        public Task<Channel> openChannel(String nodeId, String path) {
            DataLayer layer = get();
            return layer.later(() -> {
                ChannelRecord channel = new ChannelRecord(layer, UUID.randomUUID().toString(), nodeId, path);
                layer.channels.put(channel.token, channel);
                try {
                    Link.channelOpen(nodeId, channel.token, path);
                } catch (IOException e) {
                    layer.channels.remove(channel.token);
                    throw e;
                }
                return channel;
            });
        }

        @Override
        public Task<InputStream> getInputStream(Channel channel) {
            return get().later(() -> record(channel).input);
        }

        @Override
        public Task<OutputStream> getOutputStream(Channel channel) {
            return get().later(() -> record(channel).output);
        }

        @Override
        public Task<Void> close(Channel channel) {
            return get().later(() -> {
                record(channel).closeHere();
                return null;
            });
        }

        @Override
        public Task<Void> registerChannelCallback(ChannelCallback callback) {
            DataLayer layer = get();
            return layer.add(layer.channelCallbacks, callback);
        }
    }
}
