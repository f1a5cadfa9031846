/*
 * Uploads one local file to a server over a TCP session and reports progress through the
 * UploadChannelEvent set on it. createChannel reads the file description and registers the
 * channel. onConnected sends a type 21 packet; a type 21 frame in reply triggers a -11 metadata
 * request, and the -11 reply sets lastUploadedSize from "Uploaded". startStream then runs
 * uploadTask on its own thread, sending the file from that offset. Incoming bytes flow onData →
 * parseFrames → parseChunk → dispatchMessage, and a disconnect either ends the channel or runs
 * reconnectTask to open a new session.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkController;
import app.network.ResolveCallback;
import net.TcpClient;

public class FileUploadChannel extends UploadChannel implements TcpClient.Listener {
    protected String userOtp;
    protected String ip;
    private final String tag = getClass().getSimpleName();
    protected String otp;
    protected boolean useSsl;
    protected int port;
    /**
     * headerBuffer and typeBuffer are reused for every frame, so parseChunk must not run on two
     * threads at once; parseFrames being synchronized guarantees that.
     */
    private byte[] headerBuffer = new byte[4];
    private byte[] typeBuffer = new byte[4];
    private byte[] scratchBuffer = new byte[4];
    /**
     * Set by createSession in reconnectTask and again in onConnected. uploadTask sends through
     * getConnection(), so chunks always go to whichever session is current.
     */
    TcpClient connection = null;
    boolean connected = false;
    /**
     * stopping is set by stopStream and cleared by createChannel and startStream; while it is
     * true, onDisconnected never starts a reconnect.
     */
    boolean stopping = false;
    boolean reconnecting = false;
    /**
     * completed is set when the -11 notification arrives and is never cleared here. After that, a
     * disconnect neither reconnects nor reports an error.
     */
    boolean completed = false;
    /**
     * paused is the only stop signal for uploadTask and is checked before each chunk, so setting
     * it lets the current chunk finish before the loop exits.
     */
    boolean paused = false;
    Thread uploadThread = null;
    Thread reconnectThread = null;
    /**
     * Time of the first disconnect since the last onConnected or createChannel; 0 means no
     * disconnect has been recorded.
     */
    long lastDisconnectTime = 0;
    /**
     * 10*60*1000 = 600000 ms. A disconnect more than this long after the recorded first one
     * reports an error instead of reconnecting.
     */
    private final long reconnectWindowMs = 10*60*1000;
    int reconnectCount = 0;
    /**
     * Holds the bytes of frames that have not fully arrived. Between parseChunk calls the data
     * sits in [0, limit) with position 0.
     */
    ByteBuffer receiveBuffer = null;
    /**
     * File offset of the next byte to send. It is written by the -11 reply handler and advanced by
     * uploadTask.
     */
    protected long lastUploadedSize = 0;
    protected RandomAccessFile uploadFile = null;
    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            DLog.log(tag, "reconnectRunnable start");
            try {
                // Drops any partial frame from the lost session, so it is not joined to the first
                // bytes of the new one.
                receiveBuffer.limit(0);
                receiveBuffer.position(0);
                if(uploadFile != null)
                    uploadFile.close();

                // Mode "rw" creates the file if it is absent, so this step does not fail when the
                // file is missing.
                uploadFile = new RandomAccessFile(FileUploadChannel.this.filePath + File.separator + fileName, "rw");

                final JSONObject hostJSON = new JSONObject();

                hostJSON.put("IP", ip);
                hostJSON.put("Port", port);
                // The current ip and port are sent in the request body; the reply may name a
                // different host.
                controller.getNetworkController().requestHttpCommand(false, "RESOLVE_VIDEO_REQ", hostJSON, new ResolveCallback() {
                    @Override
                    public void onResponse(boolean async, int code, String json, String err) {
                        // Only a synchronous reply with status 200 is used. Anything else leaves
                        // the channel with no new session, and no error event is raised here.
                        if (async || code != 200) return;
                        try {
                            JSONObject jSONObject = new JSONObject(json);
                            ip = jSONObject.getString("IP");
                            port = jSONObject.getInt("Port");
                            // UseSSL falls back to false when the reply omits it, instead of
                            // keeping the previous setting, whereas OTP keeps its old value when
                            // absent.
                            useSsl = false;
                            if (jSONObject.has("UseSSL"))
                                useSsl = jSONObject.getBoolean("UseSSL");

                            if (jSONObject.has("OTP"))
                                otp = jSONObject.getString("OTP");

                            // Passing this object as listener routes the new session's callbacks
                            // back to onConnected, onData and onDisconnected.
                            connection = controller.getNetworkController().createSession("US", ip, port, useSsl, otp, 10, FileUploadChannel.this);
                            if(connection != null)
                                connection.setSequence(nID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e2){
                DLog.log(tag, "reconnectRunnable e=" + e2.getMessage());
            }
            DLog.log(tag, "reconnectRunnable end");
            // Cleared when run ends, whether or not the resolve request succeeded, so a later
            // disconnect can start another attempt.
            reconnecting = false;
        }
    };
    Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                if(uploadFile != null)
                    uploadFile.close();
                // Reopened on every run so the file pointer starts at 0 before the seek below.
                uploadFile = new RandomAccessFile(filePath + File.separator + fileName, "rw");

                if(lastUploadedSize > 0){
                    uploadFile.seek(lastUploadedSize);
                    // With a null buffer and count lastUploadedSize, this reports the bytes the
                    // server already holds before any new chunk is sent.
                    if(event != null)
                        event.onUploadChannelBulkDataCaptured(FileUploadChannel.this, null, 0, lastUploadedSize);
                }

                byte[] buff = new byte[65488];
                while(true){
                    if(paused)
                        break;
                    if(fileSize <= lastUploadedSize)
                        break;
                    int count = 0;
                    try
                    {
                        // A read exception leaves count at 0, which ends the loop below as if the
                        // end of the file had been reached.
                        count = uploadFile.read(buff, 0, 65488);
                    }catch (Exception e){
                    }
                    if(count > 0) {
                        // 9 marks the final chunk of the file
                        int last = (fileSize == (lastUploadedSize + count)) ? 9 : 1;
                        if(event != null)
                            event.onUploadChannelBulkDataCaptured(FileUploadChannel.this, buff, 0, count);
                        controller.getNetworkController().sendRawFrame(last, buff, count, FileUploadChannel.this.getConnection());
                        // Advanced only after sendRawFrame returns, so after a pause it points at
                        // the first unsent byte.
                        lastUploadedSize += count;
                        if(last == 9)
                            break;
                    }else{
                        break;
                    }
                }

                // Reached on every normal loop exit, including a pause, so
                // onUploadChannelStreamStopped fires both when the file is finished and when
                // stopStream or a disconnect halts the upload.
                uploadFile.close();
                uploadFile = null;
                if (event != null)
                    event.onUploadChannelStreamStopped(FileUploadChannel.this);
            }catch (Exception e3){
                // Any failure to open, seek or send ends the upload with error code 41000.
                if (event != null)
                    event.onUploadChannelError(FileUploadChannel.this, 41000, e3.getMessage());
                DLog.log(tag, "uploadRunnable e=" + e3.getMessage());
            }
        }
    };

    /**
     * The receive buffer starts empty (limit 0), so the first parseChunk appends at index 0.
     */
    public FileUploadChannel(Context context) {
        super(context);
        ((Buffer)(this.receiveBuffer = ByteBuffer.allocate(66560))).limit(0);
        ((Buffer)this.receiveBuffer).position(0);
    }

    /**
     * Handles protocol 1 and 33 frames. The switch runs only when isText is true or ResponseCode
     * is 204 or 401, and a 401 also drops the session. In the 204 and 401 cases parsedJson stays
     * null, so content type -11 reaches "Uploaded" only when isText is true and the body is
     * non-empty.
     */
    private void parseUploadResponse(int contentType, boolean isText, byte[] bArr, TcpClient tcpClient) {
        boolean cancelled = isText;
        JSONObject parsedJson = null;
        JSONObject fileChannelJson = null;

        try {
            if (bArr != null && bArr.length > 0) {
                fileChannelJson = new JSONObject(new String(bArr));
            }

            // A null or empty body skips the ResponseCode lookups.
            if (fileChannelJson == null || isText) {
                parsedJson = fileChannelJson;
            } else if (fileChannelJson.getInt("ResponseCode") == 204) {
                cancelled = true;
            } else if (fileChannelJson.getInt("ResponseCode") == 401) {
                if (this.connection != null) {
                    this.connection.disconnectAsync();
                }
                cancelled = true;
            } else {
                parsedJson = fileChannelJson;
            }

            if (!cancelled) {
                return;
            }
            switch (contentType) {
                case -11:
                    DLog.log(this.tag, "UPLOADONLY_RES parsedJson : " + parsedJson);

                    if (parsedJson == null) {
                        return;
                    }
                    // getLong throws when "Uploaded" is missing; the outer catch only prints the
                    // exception.
                    long uploaded = parsedJson.getLong("Uploaded");
                    lastUploadedSize = uploaded;
                    // A negative value such as -1 is clamped to 0 so the upload starts at the
                    // file's beginning, while the event below still receives the raw value.
                    if (lastUploadedSize < 0) {
                        lastUploadedSize = 0;
                    }

                    try {
                        if (this.event != null) {
                            this.event.onUploadChannelCreated(this, this.nID, uploaded);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    return;
                // Content type 21 is answered with a -11 request carrying the file's metadata on
                // the same session; Latitude and Longitude are sent as strings.
                case 21:
                    AppLogger.getInstance().writeLog("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Type", this.fileType);
                        jsonObject.put("ChannelID", this.pttChannelID);
                        jsonObject.put("UserDBID", this.controller.getUserDBID());
                        jsonObject.put("StartDate", this.startDate);
                        jsonObject.put("Index", this.fileIndex);
                        jsonObject.put("FileID", this.fileID);
                        jsonObject.put("PlayTime", this.playTime);
                        jsonObject.put("TotalSize", this.fileSize);
                        jsonObject.put("CreateDate", this.createDate);
                        jsonObject.put("FileName", this.fileName);
                        jsonObject.put("Latitude", String.valueOf(this.latitude));
                        jsonObject.put("Longitude", String.valueOf(this.longitude));
                    } catch (JSONException jSONException) {
                        jSONException.printStackTrace();
                    }
                    // Without a session the request is dropped without any event.
                    if (tcpClient != null) {
                        this.controller.getNetworkController().requestCommandOnSession(tcpClient, (byte) -11, jsonObject);


                        return;
                    }


                    return;
                default:
                    return;
            }
        } catch (JSONException jSONException2)
        {
            jSONException2.printStackTrace();
        }
    }

    /**
     * Handles protocol 81 frames. Content type -11 marks the upload completed, fires
     * onUploadChannelStreamCompleted and drops the session; completed then stops onDisconnected
     * from reconnecting. A null or non-JSON body throws before the switch, so such a -11 frame is
     * only printed and not treated as completion.
     */
    private void handleStreamReply(int contentType, byte[] bArr, TcpClient tcpClient) {
        switch (contentType) {
            case -110:
                return;
            default:
                try {
                    JSONObject jsonObject = new JSONObject(bArr != null ? new String(bArr) : "");
                    switch (contentType) {
                        case -11:
                            DLog.log(this.tag, "UPLOADONLY_NOT : " + jsonObject.toString());
                            try {
                                this.completed = true;
                                if (this.event != null) {
                                    this.event.onUploadChannelStreamCompleted(this);
                                }
                                if (this.connection != null) {
                                    this.connection.disconnectAsync();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        default:
                            return;
                    }
                } catch (JSONException jSONException) {
                    jSONException.printStackTrace();
                    return;
                }
        }
    }

    // Frames: 4-byte header (type byte, 16-bit big-endian length in bytes 2-3), then the payload
    private synchronized void parseFrames(ByteBuffer buff, byte[] bArr, int count, TcpClient tcpClient) {
        // Feeds data in pieces that fit the buffer's free space, which is capacity minus limit
        // because position is 0 between calls. Example: with limit 60000 and count 10000, the
        // first piece is 6560 bytes. If no room remains, the buffered bytes are dropped and the
        // piece starts from an empty buffer.
        int offset = 0;
        while (offset < count) {
            int chunk = Math.min(count - offset, buff.capacity() - buff.limit() - buff.position());
            if (chunk <= 0) {
                ((Buffer)buff).limit(0);
                ((Buffer)buff).position(0);
                chunk = Math.min(count - offset, buff.capacity());
            }
            parseChunk(buff, bArr, offset, chunk, tcpClient);
            offset += chunk;
        }
    }

    private void parseChunk(ByteBuffer buff, byte[] bArr, int offset, int count, TcpClient tcpClient) {
        // Grows the limit by count and writes at the old limit, so with position 0 the new bytes
        // land right after those already buffered.
        int i3 = buff.limit();
        ((Buffer)buff).limit(buff.limit() + buff.position() + count);
        ((Buffer)buff).position(i3);
        buff.put(bArr, offset, count);
        // i3 now counts every buffered byte, and parsing restarts from the first header.
        i3 = buff.limit();
        ((Buffer)buff).position(0);
        // Each pass consumes one whole frame and compacts the rest back to index 0, so i3 always
        // equals the number of bytes still buffered.
        while (i3 >= 4) {
            buff.get(this.headerBuffer);
            byte protocol = this.headerBuffer[0];
            // Example: header bytes [33, 0, 1, 16] give remain = 256 + 16 = 272, so the frame
            // needs 276 buffered bytes.
            int len2 = (this.headerBuffer[2] & 255) << 8;
            int remain = len2 | (this.headerBuffer[3] & 255);
            // For protocols 33 and 81, remain includes a 4-byte type block after the header, so
            // the body is remain - 4 bytes.
            boolean typed = (protocol & 255) == 33 || (protocol & 255) == 81;

            // An incomplete frame is left in place with position 0, so the same header is read
            // again once more bytes arrive. A typed frame of length 0 still carries a type block,
            // which is why it needs at least 8 bytes.
            if (i3 < remain + 4 || (typed && remain == 0 && i3 < 8)) {
                ((Buffer)buff).position(0);
                break;
            } else if (typed && remain > 0 && remain < 4) {
                byte[] advance = new byte[remain];
                buff.get(advance);
                buff.compact();
                ((Buffer)buff).flip();
                i3 = buff.limit();
            } else if ((protocol & 255) == 33) {
                buff.get(this.typeBuffer);
                byte contentType = this.typeBuffer[0];
                byte flag1 = this.typeBuffer[1];
                byte flag2 = this.typeBuffer[2];
                byte flag3 = this.typeBuffer[3];
                // The value passed on as isText is true whenever the second type byte is not 70.
                boolean isBinary = flag1 != 70;
                byte[] body = null;
                // A length of 0 still consumes the type block and leaves body null.
                if (remain != 0) {
                    remain -= 4;
                    body = new byte[remain];
                    buff.get(body);
                }
                buff.compact();
                ((Buffer)buff).flip();
                i3 = buff.limit();
                this.dispatchMessage(protocol, contentType, isBinary, body, tcpClient);
            } else {
                byte contentType;
                byte[] body;
                if ((protocol & 255) != 81) {
                    // Protocol -62 is dispatched with content type 0, and dispatchMessage only
                    // logs it. Any other unknown protocol is skipped using its length.
                    if (protocol == -62) {
                        body = new byte[remain];
                        buff.get(body);
                        this.dispatchMessage(protocol, 0, true, body, tcpClient);
                        buff.compact();
                        ((Buffer)buff).flip();
                    } else {
                        byte[] advance = new byte[remain];
                        buff.get(advance);
                        buff.compact();
                        ((Buffer)buff).flip();
                    }
                    i3 = buff.limit();
                } else {
                    buff.get(this.typeBuffer);
                    contentType = this.typeBuffer[0];
                    body = null;
                    if (remain != 0) {
                        remain -= 4;
                        body = new byte[remain];
                        buff.get(body);
                    }
                    buff.compact();
                    ((Buffer)buff).flip();
                    i3 = buff.limit();
                    // Content type -110 frames are consumed but never dispatched.
                    if (contentType != -110) {
                        this.dispatchMessage(protocol, contentType, true, body, tcpClient);
                    }
                }
            }
        }
    }

    public TcpClient getConnection() {
        return this.connection;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Copies each present key into inherited fields, then registers the channel only if the file
     * exists at filePath/fileName. fileSize comes from the file on disk, not from the JSON. A
     * missing file or invalid JSON returns 0 without registering.
     */
    @Override
    public int createChannel(String uploadInfoJsonString) {
        this.stopping = false;
        DLog.log(this.tag, "createChannel _isStopping : " + this.stopping + " FChannel nID : " + this.nID);
        try {
            JSONObject channelJson = new JSONObject(uploadInfoJsonString);

            if (channelJson.has("PTTChannelID")) {
                this.pttChannelID = channelJson.getInt("PTTChannelID");
            }
            if (channelJson.has("FileID")) {
                this.fileID = channelJson.getInt("FileID");
            }
            if (channelJson.has("FileType")) {
                this.fileType = channelJson.getInt("FileType");
            }
            if (channelJson.has("FileIndex")) {
                this.fileIndex = channelJson.getInt("FileIndex");
            }
            if (channelJson.has("FileName")) {
                this.fileName = channelJson.getString("FileName");
            }
            if (channelJson.has("FilePath")) {
                this.setFilePath(channelJson.getString("FilePath"));
            }
            if (channelJson.has("PlayTime")) {
                this.playTime = channelJson.getInt("PlayTime");
            }
            if (channelJson.has("Latitude")) {
                this.latitude = channelJson.getDouble("Latitude");
            }
            if (channelJson.has("Longitude")) {
                this.longitude = channelJson.getDouble("Longitude");
            }
            if (channelJson.has("StartDate")) {
                this.startDate = channelJson.getString("StartDate");
            }
            if (channelJson.has("CreateDate")) {
                this.createDate = channelJson.getString("CreateDate");
            }

            File vf = new File(this.filePath + File.separator + this.fileName);
            boolean fileExists = vf.exists();
            if(fileExists) {
                this.fileSize = vf.length();

                // Starts a fresh reconnect window for this channel.
                this.lastDisconnectTime = 0L;
                return this.controller.registerUploadChannel(this, uploadInfoJsonString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    /**
     * Protocols 1 and 33 share one handler, 81 goes to handleStreamReply, and anything else,
     * including -62, is only logged.
     */
    public void dispatchMessage(int protocol, int contentType, boolean isText, byte[] bArr, TcpClient tcpClient) {
        switch (protocol) {
            case 1:
                parseUploadResponse(contentType, isText, bArr, tcpClient);
                break;
            case 33:
                parseUploadResponse(contentType, isText, bArr, tcpClient);
                break;
            case 81:
                handleStreamReply(contentType, bArr, tcpClient);
                break;
            default:
                DLog.log(this.tag, "message can not parsable contentType : " + protocol);
                break;
        }
    }

    @Override
    public void onData(TcpClient client, byte[] data, int length) {
        parseFrames(this.receiveBuffer, data, length, client);
    }

    public void setUploadEvent(UploadChannelEvent uploadChannelEvent) {
        this.event = uploadChannelEvent;
    }

    public void setIp(String str) {
        this.ip = str;
    }

    /**
     * Makes this the current session and resets the reconnect window, then sends content type 21
     * with the user, OTP, OS and app fields. A type 21 frame coming back is answered in
     * parseUploadResponse.
     */
    @Override
    public void onConnected(TcpClient tcpClient) {
        DLog.log(this.tag, "onTCPConnected Upload");
        this.connection = tcpClient;
        this.connected = true;
        this.lastDisconnectTime = 0L;
        this.reconnectCount = 0;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserID", this.controller.getUserID());
            jsonObject.put("U-OTP", this.userOtp);
            jsonObject.put("OTP", this.otp);
            jsonObject.put("OS", this.controller.getOS());
            jsonObject.put("App", this.controller.getAppName());
            byte[] messageData = NetworkController.buildCommandPacket((byte) 21, jsonObject.toString().getBytes());
            int sent = tcpClient.send(messageData);
            AppLogger.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS," + sent);
        } catch (Exception exception) {
            exception.printStackTrace();

            // A failure to build or send is only written to the log; no error event reaches the
            // caller.
            StringBuilder append = new StringBuilder().append("CoreFileChannel,onTCPConnected,");
            Object[] data = new Object[1];

            data[0] = exception.getMessage();
            String str2 = String.format("%s,", data);
            AppLogger.getInstance().writeLog("PRT", append.append(str2).toString());
        }
    }

    /**
     * When stopping, only the error event fires. Otherwise the upload thread is paused and joined
     * first, so reconnectTask never reopens the file while uploadTask still holds it. A reconnect
     * then starts unless the upload completed, the window has passed, or a reconnect is already
     * running.
     */
    @Override
    public void onDisconnected(TcpClient tcpClient, boolean z) {
        DLog.log(this.tag, "onTCPDisConnected Upload _isStopping : " + this.stopping + " TID : "  + Thread.currentThread().getId() + " FChannel nID : " + this.nID);
        this.connected = false;
        try {
            if (this.stopping) {
                if (this.event != null) {
                    this.event.onUploadChannelError(this, 41000, "FileChannel has disconnected.");
                    return;
                }
                return;
            }
            boolean z2 = true;
            // Example: a first disconnect at time t records t; another at t + 700000 ms exceeds
            // 600000, so an error event fires instead of a reconnect.
            if (this.lastDisconnectTime == 0) {
                this.lastDisconnectTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.lastDisconnectTime > reconnectWindowMs) {
                z2 = false;
            }
            // Setting paused before the join lets uploadTask leave its loop; without it, the join
            // would wait until the whole file was sent.
            this.paused = true;
            if (this.uploadThread != null) {
                this.uploadThread.join();
            }
            if (!this.completed && z2 && !this.reconnecting) {
                this.reconnecting = true;
                this.reconnectThread = new Thread(this.reconnectTask);
                this.reconnectThread.start();
            } else if (!this.completed) {
                try {
                    if (this.event != null) {
                        this.event.onUploadChannelError(this, 41000, "FileChannel has disconnected.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void setUseSsl(boolean z) {
        this.useSsl = z;
    }

    public void setOtp(String str) {
        this.otp = str;
    }

    public void setOwnerId(String str) {
        this.ownerID = str;
    }

    public void setOwnerName(String name) {
        this.ownerName = name;
    }

    /**
     * Returns -2 when no session is connected, and 0 otherwise, even after a caught exception. Any
     * running upload thread is paused and joined first, so two threads never read the file at
     * once. A new thread starts only when fileSize exceeds lastUploadedSize, but
     * onUploadChannelStreamStarted fires either way.
     */
    @Override
    public int startStream() {
        this.stopping = false;
        DLog.log(this.tag, "startStream _isStopping : " + this.stopping + " FChannel nID : " + this.nID);
        // Partial frames are cleared even when the call then returns -2.
        this.receiveBuffer.limit(0);
        this.receiveBuffer.position(0);
        try {
            DLog.log(this.tag, "startStream _isConnected : " + this.connected);
            if (!this.connected) {
                return -2;
            }
            this.paused = true;
            if (this.uploadThread != null && this.uploadThread.isAlive()) {
                this.uploadThread.join();
                this.uploadThread = null;
            }
            DLog.log(this.tag, "startStream fileSize : " + this.fileSize + ", _lastUploadedSize : " + this.lastUploadedSize);

            if (this.event != null) {
                this.event.onUploadChannelStreamStarted(this);
            }
            if (this.fileSize > this.lastUploadedSize) {
                this.paused = false;
                this.uploadThread = new Thread(this.uploadTask);
                this.uploadThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Repeated calls return at once while stopping stays true. With no live upload thread, this
     * method fires the stopped event itself; otherwise the thread fires it as its loop ends.
     * Setting stopping before the disconnect makes onDisconnected report an error instead of
     * reconnecting.
     */
    @Override
    public int stopStream() {
        if (this.stopping){
            return 0;
        }
        this.stopping = true;
        try{
            this.paused = true;
            if (this.uploadThread == null || !this.uploadThread.isAlive()) {
                if (event != null)
                    event.onUploadChannelStreamStopped(this);
            }else
                this.uploadThread.join();

            if(this.connection != null)
                this.connection.disconnectAsync();

            if(this.uploadFile != null)
                this.uploadFile.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public void setUserOtp(String str) {
        this.userOtp = str;
    }
}
