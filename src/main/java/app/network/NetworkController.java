/*
 * Runs an app's network traffic over one main TCP session, fixed audio and video TCP sessions, two
 * UDP clients, multicast clients and extra keyed TCP sessions, and sends HTTP requests to a
 * configurable server. Outgoing commands share one static sequence counter: each request method
 * records its params under that number, then builds a header carrying it. Media and control
 * packets use the longer headers from the build helpers and go over UDP once a datagram has
 * arrived, otherwise over TCP. Incoming TCP bytes collect in per-session ByteBuffers and are cut
 * into packets, with multi-block frames reassembled on the main session. Datagrams are decoded one
 * at a time, and every packet reaches the single NetworkListener through onCommand. Connect and
 * disconnect callbacks are passed on under the kind labels "A", "V" and "VS".
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.AppLogger;

import app.http.HttpRequest;

import net.TcpClient;

import app.net.MulticastClient;
import app.net.UDPClient;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements all three client listener interfaces, so every socket given setListener(this) reports
 * back here; FS and US sessions from createSession get the caller's listener instead and never
 * pass through this class's parsing.
 */
public class NetworkController implements
    TcpClient.Listener,
    UDPClient.UDPListener,
    MulticastClient.MulticastListener
{
    private Context context;
    /**
     * Receives every decoded packet and connection change; most callbacks call it without a null
     * check, so setListener must run before any session connects.
     */
    private NetworkListener listener;



    /**
     * Built once in the constructor and reused: createSession with kind A or V only retargets and
     * reconnects audioSession or videoSession, so there is at most one of each.
     */
    TcpClient mainSession;
    TcpClient audioSession;
    TcpClient videoSession;

    /**
     * Both UDP clients are fixed too; only udpAudio sends commands and media, while datagrams from
     * either client end up in dispatchPacket attributed to audioSession.
     */
    UDPClient udpAudio;
    UDPClient udpVideo;

    /**
     * Keyed by the Integer port; openMulticast adds two entries per call, for port and port + 1,
     * and closeMulticast removes the same pair.
     */
    Map multicastConnections = new HashMap<>();

    /**
     * Set by the first datagram a UDP client receives and cleared by connectServerSession and
     * resetUdp; requestCommandAuto and sendMediaPacket use udpAudio only while this is true and
     * udpAudio is connected.
     */
    boolean udpReady = false;

    // concurrent: sessions come and go on their own threads while disconnectAll goes through them
    Map sessionConnections = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * FS sessions by identifier; their data goes to the listener passed to createSession, so this
     * map serves only disconnectAll and setMediaSetting.
     */
    Map foreignSessions = new java.util.concurrent.ConcurrentHashMap();
    /**
     * US sessions, in the same role as foreignSessions but in a plain HashMap.
     */
    Map userSessions = new HashMap();

    /**
     * Receive buffers of VS sessions, keyed by the TcpClient object rather than its identifier;
     * created in createSession and dropped along with the sessionConnections entry.
     */
    private Map connectionBuffers = new HashMap();
    /**
     * Main-session large-frame state, kept across onData calls so a frame split over several reads
     * resumes where it stopped; pendingType is the command byte and pendingValue the sequence from
     * the frame's opening header, passed with every block.
     */
    private boolean inLargeFrame = false;
    private byte pendingType;
    private int pendingValue;
    /**
     * Scratch arrays reused for every header read instead of allocating per packet; headerBytes
     * and typeBytes are shared by parseTcpStream and the main-session branch of onData.
     */
    private byte[] headerBytes = new byte[4];
    private byte[] typeBytes = new byte[4];
    private byte[] spareBytes = new byte[4];
    private byte[] blockHeaderBytes = new byte[4];
    /**
     * Between calls each buffer keeps its unread bytes in [0, limit) with position 0; limit 0
     * means empty, and capacity bounds how much unread data can wait.
     */
    private ByteBuffer mainBuffer;
    private ByteBuffer audioBuffer;
    private ByteBuffer videoBuffer;

    /**
     * Base that requestHttpCommand appends its paths to; setServerUrl replaces it.
     */
    private String serverUrl = "http://provision.example:8088";

    /**
     * Static, so all instances and the static buildCommandPacket share one counter;
     * buildSequencedPacket writes it into header bytes 6 and 7 and then advances it.
     */
    public static int sequence;

    HttpRequest httpRequest;
    
    private final int idleState = 0;
    private final int activeState = 1;

    /**
     * Params of each command sent, keyed by the sequence in its header; nothing in this class
     * removes entries.
     */
    private Map pendingRequests = new HashMap<>();

    /**
     * Last accepted type 33 or 81 datagram sequence; only an immediate repeat is dropped, so 5, 5,
     * 6, 5 delivers 5, 6, 5.
     */
    int lastSequence = 0;
    /**
     * Audio and video sessions start without TLS, while the main session keeps TcpClient's default
     * until connectServerSession sets useSsl.
     */
    public NetworkController(Context context) {
        this.context = context;
        mainSession = new TcpClient(context);
        mainSession.setListener(this);
        audioSession = new TcpClient(context);
        audioSession.useSsl = false;
        audioSession.setListener(this);
        videoSession = new TcpClient(context);
        videoSession.useSsl = false;
        videoSession.setListener(this);
        udpAudio = new UDPClient(context, "A");
        udpAudio.setListener(this);
        udpVideo = new UDPClient(context, "B");
        udpVideo.setListener(this);
        // a reply to a request sent as the socket connects, before onConnected, has a buffer
        mainBuffer = ByteBuffer.allocate(204800);
        ((Buffer) mainBuffer).limit(0);
        // Limit 0 marks each buffer empty, the starting layout the append step in onData and
        // parseTcpStream expects.
        audioBuffer = ByteBuffer.allocate(102400);
        ((Buffer) audioBuffer).limit(0);
        videoBuffer = ByteBuffer.allocate(102400);
        ((Buffer) videoBuffer).limit(0);
    }

    // 0 connects the session, 1 disconnects it
    private int applySessionState(int state, TcpClient session) {
        if (state != 0) {
            if (state == 1) {
                session.disconnectAsync();
            }
        } else {
            session.connectAsync();
        }

        return idleState;
    }

    // 0 connects the client, 1 disconnects it
    private int applyUdpState(int state, UDPClient client) {
        if (state != 0) {
            if (state == 1) {
                client.disconnect();
            }
        } else {
            client.connect();
        }

        return idleState;
    }

    /**
     * Only the three fixed sessions are flagged as requested disconnects, and only the main
     * session records reason as its last error. Each map is cleared right after its sessions are
     * asked to disconnect, so a VS session's later onDisconnected no longer finds its identifier
     * and reports nothing, and its late data is dropped by onData. Always returns 0.
     */
    public int disconnectAll(int reason) {
        DLog.log("NetworkController", "disconnect start reason : " + reason);

        mainSession.setRequestedDisconnect(true);
        mainSession.setLastError(reason);
        mainSession.disconnectAsync();
        audioSession.setRequestedDisconnect(true);
        audioSession.disconnectAsync();
        videoSession.setRequestedDisconnect(true);
        videoSession.disconnectAsync();
        udpAudio.disconnect();
        udpVideo.disconnect();

        if (this.sessionConnections != null) {
            Iterator sessionIterator = this.sessionConnections.values().iterator();

            while(sessionIterator.hasNext()) {
                ((TcpClient)sessionIterator.next()).disconnectAsync();
            }

            this.sessionConnections.clear();
            // connectionBuffers goes with sessionConnections because both describe the same VS
            // sessions.
            this.connectionBuffers.clear();
        }

        if (this.foreignSessions != null) {
            Iterator foreignIterator = this.foreignSessions.values().iterator();

            while(foreignIterator.hasNext()) {
                ((TcpClient)foreignIterator.next()).disconnectAsync();
            }

            this.foreignSessions.clear();
        }

        if (this.userSessions != null) {
            Iterator userIterator = this.userSessions.values().iterator();

            while(userIterator.hasNext()) {
                ((TcpClient)userIterator.next()).disconnectAsync();
            }

            this.userSessions.clear();
        }

        if (this.multicastConnections != null) {
            Iterator multicastIterator = this.multicastConnections.values().iterator();

            while(multicastIterator.hasNext()) {
                ((MulticastClient)multicastIterator.next()).disconnect();
            }

            this.multicastConnections.clear();
        }

        // Safe to reach without openMulticast: releaseMulticastLocks checks each lock for null and
        // isHeld first.
        this.releaseMulticastLocks();

        return 0;
    }
    /**
     * Static, so all instances share one Wi-Fi lock and one multicast lock; they stay null until
     * the first openMulticast and return to null when released.
     */
    static WifiManager.WifiLock wifiLock;
    static WifiManager.MulticastLock multicastLock;
    /**
     * Locks are created and acquired only when none exist, so a second call while they are held
     * takes no further lock. Two clients are opened, on port and port + 1, each keyed by its own
     * port; reopening a port already in the map replaces the entry without disconnecting the
     * earlier client. Returns true in every case, even when no WifiManager was found and no lock
     * was taken.
     */
    public boolean openMulticast(String host, int port) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager)this.context.getSystemService("wifi");
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(3, "NetworkController");
                multicastLock = wifiManager.createMulticastLock("NetworkController");
                multicastLock.setReferenceCounted(true);
                wifiLock.acquire();
                multicastLock.acquire();
            }
        }

        MulticastClient client = new MulticastClient(this.context);
        client.setListener(this);
        client.host = host;
        client.port = port;
        client.connect();
        this.multicastConnections.put(port, client);
        client = new MulticastClient(this.context);
        client.setListener(this);
        client.host = host;
        client.port = 1 + port;
        client.connect();
        this.multicastConnections.put(client.port, client);

        return true;
    }

    /**
     * Disconnects without touching any map: a VS session closed here is still removed later by
     * onDisconnected, but FS and US entries stay until disconnectAll.
     */
    public int closeSession(TcpClient session) {
        if (session != null) {
            this.applySessionState(1, session);
        }
        return 0;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * The token becomes the main session's certificate, which getMainSessionKey returns and
     * requestHttpCommand hands to every HTTP request.
     */
    public void setSessionToken(String token) {
        this.mainSession.setCertificate(token);
    }

    /**
     * Takes the base port given to openMulticast and closes both it and port + 1, skipping missing
     * entries. The locks are released only when no multicast client remains, so other open groups
     * keep receiving. Returns true even if nothing was found.
     */
    public boolean closeMulticast(int port) {
        MulticastClient multicast = (MulticastClient)this.multicastConnections.get((port));

        if (multicast != null) {
            multicast.disconnect();
            this.multicastConnections.remove(port);
        }

        multicast = (MulticastClient)this.multicastConnections.get((port+1));
        if (multicast != null) {
            multicast.disconnect();
            this.multicastConnections.remove((port+1));
        }
        if (this.multicastConnections.isEmpty()) {
            this.releaseMulticastLocks();
        }
        return true;
    }

    /**
     * Nulling the fields after release makes the next openMulticast create fresh locks instead of
     * reusing released ones.
     */
    private void releaseMulticastLocks() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        wifiLock = null;
        multicastLock = null;
    }

    /**
     * Names the main session ip:port and starts an async connect; clearing udpReady sends commands
     * over TCP until a datagram arrives again. Returns true before the connect completes, and
     * onConnected later reports the main session through onUserConnected.
     */
    public boolean connectServerSession(String ip, int port, boolean useSsl) {
        this.mainSession.host = ip;
        this.mainSession.port = port;
        this.mainSession.useSsl = useSsl;
        String identifier = ip+":"+port;
        this.mainSession.setIdentifier(identifier);

        this.udpReady = false;
        AppLogger.getInstance().writeLog("SYS", "Controller,serverSessionConnect," + ip + "," + port);
        this.applySessionState(0, this.mainSession);

        return true;
    }

    /**
     * sequence is read into requestSequence and used as the pendingRequests key before
     * buildCommandPacket advances it, so the returned number is the one in the header: with
     * sequence at 41 the packet carries 41, 41 is returned and sequence becomes 42. When not
     * connected it returns -1 without using a sequence. The body is the JSON text in the platform
     * default charset, or empty for null params, which gives an 8-byte packet.
     */
    public int requestCommandByTcp(byte command, JSONObject params) {
        AppLogger.getInstance().writeLog("NET", "NetworkController,requestCommandByTCP,isConnected:" + this.mainSession.isConnected() + "," + command);

        if (!this.mainSession.isConnected()) {
            return -1;
        } else {
            this.pendingRequests.put(sequence, params);

            String body = params != null ? params.toString() : "";

            int requestSequence = sequence;
            byte[] packet = buildCommandPacket(command, body.getBytes());
            this.mainSession.send(packet);
            // After command 18 the main session is marked as a requested disconnect, the same flag
            // disconnectAll sets.
            if (command == 18) {
                this.mainSession.setRequestedDisconnect(true);
            }

            return requestSequence;
        }
    }

    /**
     * Numbering as in requestCommandByTcp, on the audio session and without the command 18 step.
     */
    public int requestCommandByAudio(byte command, JSONObject params) {

        if (!this.audioSession.isConnected()) {
            return -1;
        } else {
            this.pendingRequests.put(sequence, params);

            String body = params != null ? params.toString() : "";

            int requestSequence = sequence;
            byte[] packet = buildCommandPacket(command, body.getBytes());
            this.audioSession.send(packet);
            return requestSequence;
        }
    }

    /**
     * Numbering as in requestCommandByTcp, on the video session.
     */
    public int requestCommandByVideo(byte command, JSONObject params) {
        if (!this.videoSession.isConnected()) {
            return -1;
        } else {
            this.pendingRequests.put(sequence, params);

            String body = params != null ? params.toString() : "";

            int requestSequence = sequence;
            byte[] packet = buildCommandPacket(command, body.getBytes());
            this.videoSession.send(packet);
            return requestSequence;
        }
    }

    /**
     * Returns the live map, not a copy; values are the params given, which may be null.
     */
    public Map getPendingRequests() {
        return this.pendingRequests;
    }

    /**
     * Numbering as in requestCommandByTcp; the header is built once, so both datagrams sent below
     * carry the same sequence.
     */
    public int requestCommandByUdp(byte command, JSONObject params) {
        if (!this.udpAudio.isConnected()) {
            return -1;
        } else {
            this.pendingRequests.put(sequence, params);

            String body = params != null ? params.toString() : "";
            int requestSequence = sequence;
            byte[] packet = buildCommandPacket(command, body.getBytes());
            this.udpAudio.send(packet);
            this.udpAudio.send(packet);
            return requestSequence;
        }
    }

    /**
     * UDP is chosen only when udpAudio is connected and has already received a datagram; otherwise
     * the audio TCP session is used, which returns -1 if it is not connected either.
     */
    public int requestCommandAuto(byte command, JSONObject params) {
        return !this.udpAudio.isConnected() || !this.udpReady ? this.requestCommandByAudio(command, params) : this.requestCommandByUdp(command, params);
    }

    @Override
    public void onConnected(UDPClient client) {
        DLog.log("NetworkController", "onUDPConnected ========================> ");
        this.listener.onUdpConnected(client.getLabel(), client);
    }

    @Override
    public void onData(UDPClient client, byte[] data, int limit) {
        if (!this.udpReady) {
            this.udpReady = true;
        }
        this.dispatchPacket(data, limit, this.audioSession);
    }


    @Override
    public void onConnected(MulticastClient client) {
        DLog.log("NetworkController", "onMulticastConnected ========================> ");
    }

    @Override
    public void onData(MulticastClient client, byte[] data, int limit) {
        this.dispatchPacket(data, limit, this.audioSession);
    }


    /**
     * Builds a type 114 media packet with flags, marker and channel all 0; -1 when the video
     * session is down, otherwise whatever send returns.
     */
    public int sendVideoFrame(short mediaType, int timestamp, byte codec, int sequenceNumber, short payloadType, byte[] payload, int payloadLength) {
        if (!this.videoSession.isConnected()) {
            return -1;
        } else {
            byte[] packet = this.buildMediaPacket((byte)114, mediaType, timestamp, (byte)0, codec, sequenceNumber, payloadType, (byte)0, payload, payloadLength, 0);
            return this.videoSession.send(packet);
        }
    }

    /**
     * A video frame on a session of its own (a video channel's "VS" session).
     */
    public int sendVideoFrame(TcpClient session, short mediaType, int timestamp, byte codec, int sequenceNumber, short payloadType, byte[] payload, int payloadLength) {
        if (!session.isConnected())
            return -1;
        return session.send(this.buildMediaPacket((byte)114, mediaType, timestamp, (byte)0, codec, sequenceNumber, payloadType, (byte)0, payload, payloadLength, 0));
    }

    /**
     * The certificate read here is the value setSessionToken stores.
     */
    public String getMainSessionKey() {
        return this.mainSession.getCertificate();
    }

    public boolean isMainConnected() {
        return this.mainSession.isConnected();
    }

    /**
     * Numbering as in requestCommandByTcp, on any session the caller holds, such as one from
     * createSession.
     */
    public int requestCommandOnSession(TcpClient session, byte command, JSONObject params) {
        if (!session.isConnected()) {
            return -1;
        } else {
            this.pendingRequests.put(sequence, params);

            String body = params != null ? params.toString() : "";

            int requestSequence = sequence;
            byte[] packet = buildCommandPacket(command, body.getBytes());
            session.send(packet);
            return requestSequence;
        }
    }

    /**
     * Only three names start a request: PROVISION_REQ and ALLOC_VIDEO_REQ choose their path by
     * deviceUser, and RESOLVE_VIDEO_REQ has one path. Each builds a POST with params, stores it in
     * httpRequest, replacing any earlier one, and passes the main session key, with callback
     * receiving the response. Any other name sends nothing, and the result is 0 in every case, so
     * callers learn the outcome only through callback.
     */
    public int requestHttpCommand(boolean deviceUser, final String command, JSONObject params, final ResolveCallback callback) {

        // isNetworkConnected feeds only this log line; the request is attempted whatever it
        // returns.
        AppLogger.getInstance(context).writeLog("SYS", "Controller,requestCommandByHTTP," + command + ","+ this.serverUrl+",isNetworkAvailable:"+this.isNetworkConnected(context));

        if (command.equals("PROVISION_REQ")) {
            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean success, int status, String contentType, String response) {
                    callback.onResponse(success, status, contentType, response);
                }
            };
            this.httpRequest.url = this.serverUrl + (deviceUser?"/pv/provisionDeviceUser":"/pv/provisionUser");

            this.httpRequest.requestMethod = "POST";
            this.httpRequest.params = params;
            // Only this branch catches an exception from execute and logs it; in the other two
            // branches it propagates to the caller.
            try {
                this.httpRequest.execute(getMainSessionKey(), context);
            }catch (Exception e){
                AppLogger.getInstance(context).writeLog("SYS", "Controller,requestCommandByHTTP," + command + ",e:"+e.getMessage());
            }
        } else if (command.equals("ALLOC_VIDEO_REQ")) {

            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean success, int status, String contentType, String response) {
                    callback.onResponse(success, status, contentType, response);
                }
            };
            this.httpRequest.url = this.serverUrl + (deviceUser?"/pv/getVideoServerForDeviceUser":"/pv/getVideoServer");
            this.httpRequest.requestMethod = "POST";
            this.httpRequest.params = params;
            this.httpRequest.execute(getMainSessionKey(), context);

        } else if (command.equals("RESOLVE_VIDEO_REQ")) {
            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean success, int status, String contentType, String response) {
                    callback.onResponse(success, status, contentType, response);
                }
            };
            this.httpRequest.url = this.serverUrl + "/pv/resolveVideoServer";
            this.httpRequest.requestMethod = "POST";
            this.httpRequest.params = params;
            this.httpRequest.execute(getMainSessionKey(), context);

        } else {
            return 0;
        }

        return 0;
    }


    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    // Appends received bytes to the session buffer and dispatches every complete packet in it
    private synchronized void parseTcpStream(ByteBuffer buffer, byte[] data, int length, TcpClient session) {
        // The append widens limit by length, writes at the old limit and rewinds to 0. Each loop
        // pass then reads a 4-byte header whose bytes 2 and 3 give the big-endian length of what
        // follows. After a packet is taken, compact then flip moves the rest to the front and
        // restores the layout: 12 bytes holding a packet of length 6 leave 2 bytes at index 0 with
        // limit 2, and the loop stops until more data comes.
        int oldLimit = buffer.limit();
        ((Buffer) buffer).limit(buffer.limit() + buffer.position() + length);
        ((Buffer) buffer).position(oldLimit);
        buffer.put(data, 0, length);
        int available = buffer.limit();
        ((Buffer) buffer).position(0);

        while (available >= 4) {
            buffer.get(this.headerBytes);
            byte type = this.headerBytes[0];
            int packetLength = (this.headerBytes[2] & 255) << 8 | this.headerBytes[3] & 255;
            // Rewinding instead of compacting leaves the incomplete packet whole, header included,
            // so the next call reads it again from its start.
            if (available < packetLength + 4) {
                // incomplete packet, wait for more data
                ((Buffer) buffer).position(0);
                break;
            }

            // Bytes 4 to 7 hold command, flag and a 16-bit sequence; success is false only when
            // the flag is 70, and the payload is the declared length minus those 4 bytes.
            if (type == 33) {
                buffer.get(this.typeBytes);
                byte command = this.typeBytes[0];
                byte flag = this.typeBytes[1];
                int commandSequence = (this.typeBytes[2] & 255) << 8 | this.typeBytes[3] & 255;
                boolean success = flag != 70;
                byte[] payload;
                if (packetLength != 0) {
                    packetLength -= 4;
                    payload = new byte[packetLength];
                    buffer.get(payload);
                } else {
                    payload = null;
                }

                buffer.compact();
                ((Buffer) buffer).flip();
                available = buffer.limit();
                this.listener.onCommand(type, command, success, payload, true, commandSequence, session, false);
                continue;
            }

            // Type 81 carries no flag, and the sequence passed on is the current outgoing counter,
            // not the packet's; command -110 is consumed but not reported.
            if (type == 81) {
                buffer.get(this.typeBytes);
                byte command = this.typeBytes[0];
                byte[] payload;
                if (packetLength != 0) {
                    packetLength -= 4;
                    payload = new byte[packetLength];
                    buffer.get(payload);
                } else {
                    payload = null;
                }

                buffer.compact();
                ((Buffer) buffer).flip();
                available = buffer.limit();
                if (command != -110) {
                    this.listener.onCommand(type, command, true, payload, true, sequence, session, false);
                }
                continue;
            }

            // Types 114, -110, 116 and -62 pass the whole declared length on as payload with
            // command and sequence 0; any other type is read past and dropped, so one unknown
            // packet does not stall the stream.
            if (type != 114 && type != -110 && type != 116) {
                if (type == -62) {
                    byte[] payload = new byte[packetLength];
                    buffer.get(payload);
                    this.listener.onCommand(type, 0, true, payload, true, 0, session, false);
                    buffer.compact();
                    ((Buffer) buffer).flip();
                } else {
                    // unknown packet type, skip its payload
                    buffer.get(new byte[packetLength]);
                    buffer.compact();
                    ((Buffer) buffer).flip();
                }
            } else {
                byte[] payload = new byte[packetLength];
                buffer.get(payload);
                this.listener.onCommand(type, 0, true, payload, true, 0, session, false);
                buffer.compact();
                ((Buffer) buffer).flip();
            }
            available = buffer.limit();
        }
    }

    /**
     * mediaType 20 selects the 9-byte control header and ignores codec and sequenceNumber; any
     * other value builds a type 114 media packet. Transport follows requestCommandAuto: udpAudio
     * once ready, else the audio session, else -1.
     */
    public int sendMediaPacket(short mediaType, int timestamp, int codec, int sequenceNumber, short payloadType, byte[] payload, int payloadLength, int channel) {
        byte[] packet;
        if (mediaType == 20) {
            packet = this.buildControlPacket(timestamp, channel, payloadType, payload, payloadLength);
        } else {
            packet = this.buildMediaPacket((byte)114, mediaType, timestamp, (byte)0, (byte)codec, sequenceNumber, payloadType, (byte)0, payload, payloadLength, channel);
        }

        if (this.udpAudio.isConnected() && this.udpReady) {
            return this.udpAudio.send(packet);
        } else {
            return !this.audioSession.isConnected() ? -1 : this.audioSession.send(packet);
        }
    }

    // Sends the data in chunks of at most 65535 bytes, followed by an empty chunk
    public int sendStream(byte[] data) {
        // The returned sequence is the one in the opening header. With null data only an 8-byte
        // type 17 header of length 4 and command 35 is sent. Otherwise a type 25 header of length
        // 0 goes out in the same write as the first chunk, which is the layout onData's
        // large-frame branch reads: a zero-length header, then blocks, then an empty block.
        if (!this.mainSession.isConnected()) {
            return -1;
        } else {
            int streamSequence = sequence;
            byte[] packet;
            if (data == null) {
                packet = buildSequencedPacket((byte)17, 4, (byte)35);
                this.mainSession.send(packet);
                return streamSequence;
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(131070);
                ((Buffer) buffer).position(0);
                byte[] header = buildSequencedPacket((byte) 25, 0, (byte) 35);
                buffer.put(header, 0, header.length);
                int remaining = data.length;
                byte[] chunk = new byte[65535];
                ByteBuffer source = ByteBuffer.wrap(data);
                ((Buffer) source).position(0);

                byte[] lastChunk;
                int position;
                byte[] chunkHeader;
                while(true) {
                    if (remaining <= 0) {
                        lastChunk = this.buildShortPacket((byte)17, 0);
                        this.mainSession.send(lastChunk);
                        return streamSequence;
                    }

                    // Chunks are capped at 65535 because the length field is two bytes. For 70000
                    // bytes the first write is 8 + 4 + 65535 = 65547 bytes, the second 4 + 4465 =
                    // 4469, then the 4-byte empty terminator; the buffer's 131070 capacity covers
                    // the largest write.
                    if (remaining > 65535) {
                        chunkHeader = this.buildShortPacket((byte)17, 65535);
                        buffer.put(chunkHeader, 0, chunkHeader.length);
                        source.get(chunk, 0, chunk.length);
                        buffer.put(chunk, 0, 65535);
                        position = buffer.position();
                        packet = new byte[position];
                        ((Buffer) buffer).position(0);
                        buffer.get(packet, 0, position);
                        this.mainSession.send(packet);
                        remaining -= 65535;
                        ((Buffer) buffer).clear();
                    } else {
                        chunkHeader = this.buildShortPacket((byte)17, remaining);
                        lastChunk = new byte[remaining];
                        buffer.put(chunkHeader, 0, chunkHeader.length);
                        source.get(lastChunk, 0, remaining);
                        buffer.put(lastChunk, 0, remaining);
                        position = buffer.position();
                        packet = new byte[position];
                        ((Buffer) buffer).position(0);
                        buffer.get(packet, 0, position);
                        this.mainSession.send(packet);
                        remaining = 0;
                    }
                }
            }
        }
    }

    // Handles one datagram; repeated sequence numbers are dropped
    private synchronized void dispatchPacket(byte[] data, int length, TcpClient session) {
        // Nothing carries over between datagrams: only the first packet in each is read, and one
        // shorter than its declared length is dropped. length is clamped to the array size.
        if (data == null) {
            return;
        }
        int available = Math.min(length, data.length);
        if (available < 4) {
            return;
        }
        byte type = data[0];
        int packetLength = (data[2] & 255) << 8 | data[3] & 255;
        byte[] payload = null;
        int commandSequence;
        byte command;
        if (type == 33) {
            // The 8-byte header must be present, and a nonzero length must cover the 4 command
            // bytes and fit the datagram. With 12 bytes available, length 8 gives a 4-byte payload
            // from offset 8, while length 9 needs 13 bytes and the datagram is dropped.
            if (available < 8 || (packetLength != 0 && (packetLength < 4 || packetLength + 4 > available))) {
                return;
            }
            command = data[4];
            commandSequence = (data[6] & 255) << 8 | data[7] & 255;
            // The repeat check comes before lastSequence is updated and before any copy, so a
            // duplicate costs no allocation.
            if (this.lastSequence == commandSequence) {
                return;
            }

            this.lastSequence = commandSequence;
            if (packetLength != 0) {
                int payloadLength = packetLength - 4;
                payload = new byte[payloadLength];
                System.arraycopy(data, 8, payload, 0, payloadLength);
            }

            // The flag rule matches the TCP parser; the final true tells the listener the packet
            // came from a datagram.
            this.listener.onCommand(type, command, data[5] != 70, payload, true, commandSequence, session, true);
        } else if (type == 81) {
            if (available < 8 || (packetLength != 0 && (packetLength < 4 || packetLength + 4 > available))) {
                return;
            }
            command = data[4];
            commandSequence = (data[6] & 255) << 8 | data[7] & 255;
            if (this.lastSequence == commandSequence) {
                return;
            }

            this.lastSequence = commandSequence;
            if (packetLength != 0) {
                int payloadLength = packetLength - 4;
                payload = new byte[payloadLength];
                System.arraycopy(data, 8, payload, 0, payloadLength);
            }

            // Unlike the TCP path, type 81 passes the packet's own sequence here; command -110
            // still updates lastSequence but is not reported.
            if (command != -110) {
                this.listener.onCommand(type, command, true, payload, true, commandSequence, session, true);
            }
        } else if (type == 114 || type == -110 || type == 116) {
            if (packetLength + 4 > available) {
                return;
            }
            byte[] body = new byte[packetLength];
            System.arraycopy(data, 4, body, 0, packetLength);
            this.listener.onCommand(type, 0, true, body, true, 0, session, true);
        }

    }

    /**
     * Sends a type -110 media packet with the caller's flags and marker and channel 0; -1 when the
     * session is not connected.
     */
    public int sendCommandWithData(short mediaType, int timestamp, byte flags, byte codec, int sequenceNumber, short payloadType, byte marker, byte[] payload, int payloadLength, TcpClient session) {
        if (!session.isConnected()) {
            return -1;
        } else {
            byte[] packet = this.buildMediaPacket((byte) -110, mediaType, timestamp, flags, codec, sequenceNumber, payloadType, marker, payload, payloadLength, 0);
            int result = session.send(packet);
            return result;
        }
    }

    /**
     * Applies one read timeout to every TCP session held here, including FS and US sessions, but
     * not to UDP or multicast clients; sessions created later take the timeout given to
     * createSession.
     */
    public void setMediaSetting(int timeout) {
        this.mainSession.setReadTimeout(timeout);
        this.audioSession.setReadTimeout(timeout);
        this.videoSession.setReadTimeout(timeout);
        Iterator iterator;
        if (this.sessionConnections != null) {
            iterator = this.sessionConnections.values().iterator();

            while(iterator.hasNext()) {
                ((TcpClient)iterator.next()).setReadTimeout(timeout);
            }
        }

        if (this.foreignSessions != null) {
            iterator = this.foreignSessions.values().iterator();

            while(iterator.hasNext()) {
                ((TcpClient)iterator.next()).setReadTimeout(timeout);
            }
        }

        if (this.userSessions != null) {
            iterator = this.userSessions.values().iterator();

            while(iterator.hasNext()) {
                ((TcpClient)iterator.next()).setReadTimeout(timeout);
            }
        }

    }

    /**
     * Clearing udpReady sends commands and media back over the audio TCP session until a datagram
     * arrives after createUdpSession reconnects.
     */
    public void resetUdp() {
        this.udpAudio.disconnect();
        this.udpReady = false;
    }

    // ── Listener interface ──────────────────────────────────────────────────

    public interface NetworkListener {
        void onUserConnected(TcpClient session);
        void onTcpDisconnected(TcpClient session, boolean byRequest);
        void onSessionDisconnected(String kind, TcpClient session);
        /**
         * complete is false only for the blocks of a main-session large frame, whose closing call
         * has a null payload; fromDatagram is true for UDP and multicast packets, and command and
         * sequence are 0 for media and control packets.
         */
        void onCommand(int type, int command, boolean success, byte[] payload, boolean complete, int sequence, TcpClient session, boolean fromDatagram);
        void onUdpConnected(String label, UDPClient client);
        void onSessionConnected(String kind, TcpClient session);
    }

    // Builds an 8-byte header carrying the current sequence number and advances it
    private static byte[] buildSequencedPacket(byte type, int length, byte command) {
        // The length in bytes 2 and 3 counts what follows the first 4 bytes. With sequence at
        // 65535 the header carries 255, 255, and the counter wraps to 0.
        byte[] header = new byte[8];
        header[0] = type;
        header[1] = 0;
        header[2] = (byte)(length >> 8 & 255);
        header[3] = (byte)(length & 255);
        header[4] = command;
        header[5] = 0;
        header[6] = (byte)(sequence >> 8 & 255);
        header[7] = (byte)(sequence & 255);
        ++sequence;
        if (sequence > 65535) {
            sequence = 0;
        }

        return header;
    }

    /**
     * A 4-byte header with no sequence; sendStream uses it for chunk headers and the zero-length
     * terminator.
     */
    private byte[] buildShortPacket(byte type, int length) {
        byte[] header = new byte[4];
        header[0] = type;
        header[1] = 0;
        header[2] = (byte)(length >> 8 & 255);
        header[3] = (byte)(length & 255);
        return header;
    }

    /**
     * Length counts the 4 header bytes after the first 4 plus the payload: 100 payload bytes give
     * length 104 and a 108-byte packet. Only the channel's low byte is kept.
     */
    private byte[] buildTypedPacket(byte type, int channel, byte[] payload, int payloadLength) {
        byte[] header = new byte[8];
        header[0] = type;
        header[1] = 0;
        header[2] = (byte)((payloadLength + 4) >> 8 & 255);
        header[3] = (byte)(payloadLength + 4 & 255);
        header[4] = 0;
        header[5] = 0;
        header[6] = 0;
        header[7] = (byte)(channel & 255);
        ByteBuffer buffer = ByteBuffer.allocate(payloadLength + 8);
        ((Buffer) buffer).position(0);
        buffer.put(header, 0, 8);
        buffer.put(payload, 0, payloadLength);
        return buffer.array();
    }

    /**
     * Length is payloadLength + 16, so 100 payload bytes give 116 and a 120-byte packet; only the
     * low 16 bits are kept, so 65520 payload bytes encode as 0. Timestamp and sequenceNumber are
     * big-endian, and payloadType keeps only its low byte.
     */
    private byte[] buildMediaPacket(byte packetType, short mediaType, int timestamp, byte flags, byte codec, int sequenceNumber, short payloadType, byte marker, byte[] payload, int payloadLength, int channel) {
        byte[] header = new byte[20];
        header[0] = packetType;
        header[1] = 0;
        header[2] = (byte)((payloadLength + 16) >> 8 & 255);
        header[3] = (byte)((payloadLength + 16) & 255);
        header[4] = (byte)(mediaType >> 8 & 255);
        header[5] = (byte)(mediaType & 255);
        header[6] = 0;
        header[7] = (byte)(channel & 255);
        header[8] = (byte)(timestamp >> 24 & 255);
        header[9] = (byte)(timestamp >> 16 & 255);
        header[10] = (byte)(timestamp >> 8 & 255);
        header[11] = (byte)(timestamp & 255);
        header[12] = (byte)(sequenceNumber >> 24 & 255);
        header[13] = (byte)(sequenceNumber >> 16 & 255);
        header[14] = (byte)(sequenceNumber >> 8 & 255);
        header[15] = (byte)(sequenceNumber & 255);
        header[16] = flags;
        header[17] = codec;
        header[18] = (byte)payloadType;
        header[19] = marker;
        ByteBuffer buffer = ByteBuffer.allocate(payloadLength + 20);
        ((Buffer) buffer).position(0);
        buffer.put(header, 0, 20);
        buffer.put(payload, 0, payloadLength);
        ((Buffer) buffer).position(0);
        return buffer.array();
    }

    /**
     * Public and static, so packets built outside this class also consume the shared sequence.
     * Length is body length + 4: a 2-byte body gives length 6 and 10 bytes in all, while an empty
     * or null body gives an 8-byte packet of length 4.
     */
    public static byte[] buildCommandPacket(byte command, byte[] body) {
        ByteBuffer buffer;
        if (body != null && body.length > 0) {
            buffer = ByteBuffer.allocate(body.length + 4 + 4);
            ((Buffer) buffer).position(0);
            buffer.put(buildSequencedPacket((byte)17, body.length + 4, command));
            buffer.put(body);
            ((Buffer) buffer).position(0);
        } else {
            buffer = ByteBuffer.allocate(8);
            ((Buffer) buffer).position(0);
            buffer.put(buildSequencedPacket((byte)17, 4, command));
            ((Buffer) buffer).position(0);
        }
        return buffer.array();
    }

    /**
     * Byte 8 packs channel into the high nibble and payloadType into the low one: channel 3 with
     * payloadType 5 gives 53, and higher bits of either are dropped.
     */
    private byte[] buildControlPacket(int timestamp, int channel, short payloadType, byte[] payload, int payloadLength) {
        byte[] header = new byte[9];
        header[0] = 116;
        header[1] = 0;
        header[2] = (byte)((payloadLength + 5) >> 8 & 255);
        header[3] = (byte)((payloadLength + 5) & 255);
        header[4] = (byte)(timestamp >> 24 & 255);
        header[5] = (byte)(timestamp >> 16 & 255);
        header[6] = (byte)(timestamp >> 8 & 255);
        header[7] = (byte)(timestamp & 255);
        header[8] = (byte)((channel << 4 & 240) | (payloadType & 15));
        ByteBuffer buffer = ByteBuffer.allocate(payloadLength + 9);
        ((Buffer) buffer).position(0);
        buffer.put(header, 0, 9);
        buffer.put(payload, 0, payloadLength);
        ((Buffer) buffer).position(0);
        return buffer.array();
    }

    /**
     * True only when an active network exists and is in the CONNECTED state; no
     * ConnectivityManager gives false.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
    }


    @Override
    public void onData(TcpClient session, byte[] data, int length) {
        // Appending sets position to limit explicitly, so an early return that left position
        // mid-buffer does no harm: the next call rereads from index 0, including any header read
        // before returning.
        if (session == this.mainSession) {
            ((Buffer) this.mainBuffer).position(this.mainBuffer.limit());
            ((Buffer) this.mainBuffer).limit(this.mainBuffer.limit() + length);
            this.mainBuffer.put(data, 0, length);
            int available = this.mainBuffer.limit();
            ((Buffer) this.mainBuffer).position(0);

            // Three states: inside a large frame, at the zero-length header that starts one, or at
            // an ordinary packet. Types 33, 81, 114 and 116 follow the parseTcpStream rules,
            // except that 114 and 116 of length 0 give a null payload.
            while (available >= 4) {
                // Blocks of type 1 and 17 reach the listener with complete false; other block
                // types are skipped. A zero-length block is reported with a null payload and
                // complete true, and ordinary parsing resumes. An incomplete block returns with
                // nothing compacted, so its header is read again next time.
                if (this.inLargeFrame) {
                    // Blocks of a large frame; an empty block ends it, and what follows it is read on
                    boolean ended = false;
                    while (available >= 4) {
                        this.mainBuffer.get(this.blockHeaderBytes);
                        byte blockType = this.blockHeaderBytes[0];
                        int blockLength = (this.blockHeaderBytes[2] & 255) << 8 | this.blockHeaderBytes[3] & 255;
                        if (blockLength == 0) {
                            this.inLargeFrame = false;
                            this.mainBuffer.compact();
                            ((Buffer) this.mainBuffer).flip();
                            available = this.mainBuffer.limit();
                            if (this.listener != null) {
                                this.listener.onCommand(blockType, this.pendingType, true, null, true, this.pendingValue, session, false);
                            }
                            ended = true;
                            break;
                        }
                        if (blockLength + 4 > available) {
                            return;
                        }
                        if (blockType != 1 && blockType != 17) {
                            ((Buffer) this.mainBuffer).position(this.mainBuffer.position() + blockLength);
                            this.mainBuffer.compact();
                            ((Buffer) this.mainBuffer).flip();
                            available = this.mainBuffer.limit();
                            continue;
                        }
                        byte[] block = new byte[blockLength];
                        this.mainBuffer.get(block);
                        this.mainBuffer.compact();
                        ((Buffer) this.mainBuffer).flip();
                        available = this.mainBuffer.limit();
                        if (this.listener != null) {
                            this.listener.onCommand(blockType, this.pendingType, true, block, false, this.pendingValue, session, false);
                        }
                    }
                    if (!ended)
                        return;
                    continue;
                }

                boolean success = true;
                this.mainBuffer.get(this.headerBytes);
                byte type = this.headerBytes[0];
                int packetLength = (this.headerBytes[2] & 255) << 8 | this.headerBytes[3] & 255;
                if (packetLength + 4 > available) {
                    return;
                }

                // Bytes 25 0 0 0 followed by 35 0 0 7 start a frame with pendingType 35 and
                // pendingValue 7; with fewer than 8 bytes the method returns and the header is
                // read again next time.
                if (packetLength == 0) {
                    // An empty header starts a large frame; its command and sequence follow (wait for them)
                    if (available < 8)
                        return;
                    this.mainBuffer.get(this.typeBytes);
                    this.pendingType = this.typeBytes[0];
                    this.pendingValue = (this.typeBytes[2] & 255) << 8 | this.typeBytes[3] & 255;
                    this.inLargeFrame = true;
                    this.mainBuffer.compact();
                    ((Buffer) this.mainBuffer).flip();
                    available = this.mainBuffer.limit();
                    boolean incomplete = false;
                    // Blocks already buffered are read with the large-frame branch's rules; if one
                    // is incomplete inLargeFrame stays true, so the next call continues in that
                    // branch.
                    while (available >= 4) {
                        this.mainBuffer.get(this.blockHeaderBytes);
                        byte blockType = this.blockHeaderBytes[0];
                        int blockLength = (this.blockHeaderBytes[2] & 255) << 8 | this.blockHeaderBytes[3] & 255;
                        if (blockLength != 0) {
                            if (blockLength + 4 > available) {
                                incomplete = true;
                                break;
                            }
                            if (blockType != 1 && blockType != 17) {
                                ((Buffer) this.mainBuffer).position(this.mainBuffer.position() + blockLength);
                                this.mainBuffer.compact();
                                ((Buffer) this.mainBuffer).flip();
                                available = this.mainBuffer.limit();
                                continue;
                            }
                            byte[] block = new byte[blockLength];
                            this.mainBuffer.get(block);
                            this.mainBuffer.compact();
                            ((Buffer) this.mainBuffer).flip();
                            available = this.mainBuffer.limit();
                            if (this.listener != null) {
                                this.listener.onCommand(blockType, this.pendingType, true, block, false, this.pendingValue, session, false);
                            }
                            continue;
                        }
                        this.inLargeFrame = false;
                        this.mainBuffer.compact();
                        ((Buffer) this.mainBuffer).flip();
                        available = this.mainBuffer.limit();
                        if (this.listener != null) {
                            this.listener.onCommand(blockType, this.pendingType, true, null, true, this.pendingValue, session, false);
                        }
                        break;
                    }
                    if (incomplete) {
                        return;
                    }
                    continue;
                }

                if (type == 33) {
                    this.mainBuffer.get(this.typeBytes);
                    byte command = this.typeBytes[0];
                    byte flag = this.typeBytes[1];
                    int commandSequence = (this.typeBytes[2] & 255) << 8 | this.typeBytes[3] & 255;
                    if (flag == 70) {
                        success = false;
                    }
                    byte[] payload;
                    if (packetLength != 0) {
                        packetLength -= 4;
                        payload = new byte[packetLength];
                        this.mainBuffer.get(payload);
                    } else {
                        payload = null;
                    }
                    this.mainBuffer.compact();
                    ((Buffer) this.mainBuffer).flip();
                    available = this.mainBuffer.limit();
                    this.listener.onCommand(type, command, success, payload, true, commandSequence, session, false);
                    continue;
                }

                // Unlike parseTcpStream, this branch also reports command -110.
                if (type == 81) {
                    this.mainBuffer.get(this.typeBytes);
                    byte command = this.typeBytes[0];
                    byte[] payload;
                    if (packetLength != 0) {
                        packetLength -= 4;
                        payload = new byte[packetLength];
                        this.mainBuffer.get(payload);
                    } else {
                        payload = null;
                    }
                    this.mainBuffer.compact();
                    ((Buffer) this.mainBuffer).flip();
                    available = this.mainBuffer.limit();
                    this.listener.onCommand(type, command, true, payload, true, sequence, session, false);
                    continue;
                }

                if (type == 114) {
                    byte[] payload;
                    if (packetLength != 0) {
                        payload = new byte[packetLength];
                        this.mainBuffer.get(payload);
                    } else {
                        payload = null;
                    }
                    this.mainBuffer.compact();
                    ((Buffer) this.mainBuffer).flip();
                    available = this.mainBuffer.limit();
                    this.listener.onCommand(type, 0, true, payload, true, 0, session, false);
                    continue;
                }

                if (type == 116) {
                    byte[] payload;
                    if (packetLength != 0) {
                        payload = new byte[packetLength];
                        this.mainBuffer.get(payload);
                    } else {
                        payload = null;
                    }
                    this.mainBuffer.compact();
                    ((Buffer) this.mainBuffer).flip();
                    available = this.mainBuffer.limit();
                    this.listener.onCommand(type, 0, true, payload, true, 0, session, false);
                }
            }
            return;
        }

        // Audio and video use their fixed buffers; any other session must be a registered VS
        // session, so data from one dropped by disconnectAll or onDisconnected is discarded.
        ByteBuffer buffer;
        if (session == this.audioSession) {
            buffer = this.audioBuffer;
        } else if (session == this.videoSession) {
            buffer = this.videoBuffer;
        } else {
            if (this.sessionConnections.get(session.getIdentifier()) == null) {
                return;
            }
            buffer = (ByteBuffer) this.connectionBuffers.get(session);
        }
        this.parseTcpStream(buffer, data, length, session);
    }

    @Override
    public void onConnected(TcpClient session) {
        // The main session is never in sessionConnections, so it is reported through
        // onUserConnected; VS sessions are recognised by identifier.
        if (session == this.audioSession) {
            this.listener.onSessionConnected("A", session);
        } else if (session == this.videoSession) {
            this.listener.onSessionConnected("V", session);
        } else if (this.sessionConnections.get(session.getIdentifier()) == null) {
            // the main buffer is made anew when a session ends, not here: the receiving thread
            // runs before this, and a reply it read would be lost with the buffer it is read into
            this.listener.onUserConnected(session);
        } else {
            this.listener.onSessionConnected("VS", session);
        }

    }


    @Override
    public void onDisconnected(TcpClient session, boolean byRequest) {
        // Fresh buffers drop any partial packet of the old connection, so leftover bytes are not
        // read as the start of the next stream.
        if (session == this.audioSession) {
            this.audioBuffer = ByteBuffer.allocate(102400);
            ((Buffer) this.audioBuffer).limit(0);
            this.listener.onSessionDisconnected("A", session);
        } else if (session == this.videoSession) {
            this.videoBuffer = ByteBuffer.allocate(102400);
            ((Buffer) this.videoBuffer).limit(0);
            this.listener.onSessionDisconnected("V", session);
        } else if (this.sessionConnections.get(session.getIdentifier()) != null) {
            this.listener.onSessionDisconnected("VS", session);
            this.sessionConnections.remove(session.getIdentifier());
            this.connectionBuffers.remove(session);
        } else {
            // Of the other sessions only the main one is reported; its large-frame state is
            // cleared so a frame cut off by the disconnect does not carry into the next
            // connection.
            if (this.mainSession == session) {
                this.inLargeFrame = false;
                this.mainBuffer = ByteBuffer.allocate(204800);
                ((Buffer) this.mainBuffer).limit(0);
                this.listener.onTcpDisconnected(session, byRequest);
            }
        }
    }

    /**
     * A and V retarget and reconnect the fixed sessions, so a second A replaces the first's
     * address. VS sessions get this class as listener, a 1024000-byte buffer and a map entry, all
     * registered before connectAsync so early data finds them; a repeated VS identifier replaces
     * the earlier entry. FS and US sessions use the given listener, which the other kinds ignore.
     * An unknown kind returns null and connects nothing.
     */
    public TcpClient createSession(String kind, String host, int port, boolean useSsl, String identifier, int timeout, TcpClient.Listener listener) {

        TcpClient session = null;
        if (kind.equals("A")) {
            session = this.audioSession;
            this.audioSession.host = host;
            this.audioSession.port = port;
            this.audioSession.useSsl = useSsl;
            session.setReadTimeout(timeout);
            session.setIdentifier(identifier);
        } else if (kind.equals("V")) {
            session = this.videoSession;
            this.videoSession.host = host;
            this.videoSession.port = port;
            this.videoSession.useSsl = useSsl;
            session.setReadTimeout(timeout);
            session.setIdentifier(identifier);
        } else if (kind.equals("VS")) {
            session = new TcpClient(this.context);
            session.setListener(this);
            session.host = host;
            session.port = port;
            session.useSsl = useSsl;
            session.setReadTimeout(timeout);
            session.setIdentifier(identifier);
            ByteBuffer buffer = ByteBuffer.allocate(1024000);
            ((Buffer) buffer).limit(0);
            this.connectionBuffers.put(session, buffer);
            this.sessionConnections.put(identifier, session);
        } else if (kind.equals("FS")) {
            session = new TcpClient(this.context);
            session.setListener(listener);
            session.host = host;
            session.port = port;
            session.useSsl = useSsl;
            session.setReadTimeout(timeout);
            session.setIdentifier(identifier);
            this.foreignSessions.put(identifier, session);
        } else if (kind.equals("US")) {
            session = new TcpClient(this.context);
            session.setListener(listener);
            session.host = host;
            session.port = port;
            session.useSsl = useSsl;
            session.setReadTimeout(timeout);
            session.setIdentifier(identifier);
            this.userSessions.put(identifier, session);
        } else {
            return null;
        }

        this.applySessionState(0, session);
        return session;
    }

    /**
     * Only kinds A and V exist, mapping to the fixed udpAudio and udpVideo; the client is
     * retargeted and connected, and any other kind returns null.
     */
    public UDPClient createUdpSession(String kind, String host, int port, String identifier) {
        UDPClient client;
        if (kind.equals("A")) {
            client = this.udpAudio;
            this.udpAudio.host = host;
            udpAudio.port = port;
            this.udpAudio.setIdentifier(identifier);
        } else {
            if (!kind.equals("V")) {
                return null;
            }

            client = this.udpVideo;
            this.udpVideo.host = host;
            udpVideo.port = port;
            this.udpVideo.setIdentifier(identifier);
        }

        this.applyUdpState(0, client);
        return client;
    }

    /**
     * Frames the payload with the 8-byte type -62 header and writes it with writeBytes rather than
     * send; -1 when the session is not connected.
     */
    public int sendRawFrame(int channel, byte[] payload, int payloadLength, TcpClient session) {
        if (!session.isConnected()) {
            return -1;
        } else {
            byte[] packet = this.buildTypedPacket((byte)-62, channel, payload, payloadLength);
            int result = session.writeBytes(packet);
            return result;
        }
    }
}
