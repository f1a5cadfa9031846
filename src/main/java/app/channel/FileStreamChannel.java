/*
 * Moves one file between local storage and a file-stream server session over TCP. Channel type 1
 * sends the local file; any other type receives into a .part file that is renamed when the last
 * frame arrives. A stream starts with a RESOLVE_VIDEO_REQ HTTP call that yields host, port, SSL
 * flag and OTP, and then a session whose onConnected sends CONNECT2_REQ. Server replies drive the
 * next steps: the resume offset, the upload thread, or download progress reports. Received bytes
 * are reassembled in inputBuffer by parseBuffer and routed by dispatchMessage. On an unexpected
 * drop, resolveTask reconnects until ten minutes have passed since the first drop after the last
 * successful connect.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.utils.DLog;

import app.network.NetworkController;
import app.network.ResolveCallback;
import net.TcpClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStreamChannel extends FileChannel implements TcpClient.Listener{

    protected String host;
    protected int port;
    protected String otp;
    protected String fileOtp;
    protected boolean useSSL;

    /**
     * Scratch arrays for the 4-byte frame header and the 4-byte command header; they are reused on
     * every frame and are only touched inside the synchronized parseBuffer.
     */
    private byte[] frameHeader = new byte[4];
    private byte[] commandHeader = new byte[4];
    private byte[] extraHeader = new byte[4];
    private final String logTag = getClass().getSimpleName();
    /**
     * Current session. The resolve callbacks set it after createSession, and onConnected sets it
     * again; only startStream clears it, when it tears down an older download session.
     */
    TcpClient serverChannel = null;
    /**
     * connected holds between onConnected and onDisconnected, and startStream refuses uploads
     * while it is false. stopped marks a stopStream call, so onDisconnected reports an error
     * instead of reconnecting.
     */
    boolean connected = false;
    boolean videoStarted = false;
    boolean stopped = false;
    /**
     * resolving keeps a second resolveTask from starting while one runs; completed makes
     * onDisconnected return without reconnecting; stopRequested is polled by the streamTask loop
     * to end an upload early.
     */
    boolean resolving = false;
    boolean completed = false;
    boolean stopRequested = false;
    Thread readerThread = null;
    Thread resolveThread = null;
    /**
     * Zero means no drop is being timed. onDisconnected stamps the first drop, and a later drop
     * more than reconnectWindow (600000 ms) after that stamp stops retries. onConnected,
     * createChannel and the download path of startStream reset it to zero.
     */
    long lastConnectTime = 0;
    private final long reconnectWindow = 10*60*1000; // 10분
    /**
     * Bulk frames received since the last connect. Every tenth non-final frame triggers a
     * Downloaded report, and a value of zero lets the -13 reply raise the stream-started event.
     */
    int packetCount = 0;
    /**
     * Unparsed received bytes always sit between position 0 and limit; parseBuffer appends new
     * data after them and removes whole frames. Capacity is 1000*1024 bytes.
     */
    ByteBuffer inputBuffer = null;

    /**
     * Byte position in the local file where sending resumes. It is set from the server's Uploaded
     * value and advanced by streamTask after each chunk.
     */
    protected long uploadedOffset = 0;
    /**
     * Starts as the length of the existing .part file and grows by each frame's data length; it is
     * reported to the server as Downloaded.
     */
    protected long downloadedBytes = 0;
    protected RandomAccessFile outputFile = null;

    protected String protocol;

    public FileStreamChannel(Context context)
    {
        super(context);
        // Limit 0 with position 0 marks the buffer empty, which parseBuffer depends on because it
        // appends at the old limit.
        inputBuffer = ByteBuffer.allocate(1000 * 1024);
        inputBuffer.limit(0);
        inputBuffer.position(0);
    }

    public void setOwnerID(String userID)
    {
        ownerID = userID;
    }

    public TcpClient getServerChannel()
    {
        return serverChannel;
    }
    public void setOwnerName(String userName)
    {
        ownerName = userName;
    }

    public String getFileOtp()
    {
        return fileOtp;
    }

    public void setChannelID(int channelId)
    {
        channelID = channelId;
    }

    /**
     * Only uploads are prepared here. The fileInfo JSON may supply FileID, FileName and FilePath;
     * keys that are absent keep the current values. The channel is passed to the controller only
     * if filePath/fileName exists, and the file's length is recorded first as fileSize. A download
     * type, a missing file or malformed JSON all return 0 without contacting the controller.
     */
    @Override
    public int createChannel(String fileInfo)
    {
        stopped = false;
        if ( channelType == 1) // upload
        {
            try {
                JSONObject jsonObject = new JSONObject(fileInfo);
                if ( jsonObject.has("FileID"))
                {
                    fileID = jsonObject.getInt("FileID");
                }
                if ( jsonObject.has(("FileName")))
                {
                    fileName = jsonObject.getString("FileName");
                }
                if ( jsonObject.has("FilePath"))
                {
                    setFilePath(jsonObject.getString("FilePath"));
                }

                File file = new File(filePath + File.separator + fileName);
                if ( file.exists()) {
                    fileSize = file.length();
                    lastConnectTime = 0;

                    return controller.createFileChannel(this, fileInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Reconnect job started from onDisconnected. It empties the receive buffer and reopens the
     * local file: an upload opens the original, and a download reopens the .part and seeks to its
     * end so new data appends. It then sends RESOLVE_VIDEO_REQ with the last host and port. On a
     * 200 reply, the new address, SSL flag and optional OTP are stored and a new session is
     * created. Any exception during setup skips the request. resolving is cleared at the end of
     * run either way.
     */
    Runnable resolveTask = new Runnable() {
        @Override
        public void run() {
            try {
                inputBuffer.limit(0);
                inputBuffer.position(0);

                if ( outputFile != null)
                {
                    outputFile.close();
                }
                outputFile = null;

                if ( channelType == 1) { // upload
                    outputFile = new RandomAccessFile(filePath + File.separator + fileName, "rw");
                } else {
                    outputFile = new RandomAccessFile(filePath + File.separator + fileName + ".part", "rw");
                    // Example: a 3000-byte .part file gives downloadedBytes 3000, and the next
                    // write lands at offset 3000.
                    downloadedBytes = outputFile.length();
                    if (downloadedBytes > 0)
                        outputFile.seek(downloadedBytes);
                }

                JSONObject jo = new JSONObject();

                jo.put("IP", host);
                jo.put("Port", port);
                controller.getNetworkController().requestHttpCommand(false, "RESOLVE_VIDEO_REQ", jo, new ResolveCallback() {
                    @Override
                    public void onResponse(boolean failed, int statusCode, String body, String message) {
                        if ( failed == false && statusCode == 200)
                        {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                host = jsonObject.getString("IP");
                                port = jsonObject.getInt("Port");
                                useSSL = false;
                                if ( jsonObject.has("UseSSL"))
                                    useSSL = jsonObject.getBoolean("UseSSL");
                                if ( jsonObject.has("OTP"))
                                    otp = jsonObject.getString("OTP");

                                // createSession gets this object as listener, so the new
                                // connection's onConnected and onData calls arrive here;
                                // setSequence tags the session with channelID.
                                serverChannel = controller.getNetworkController().createSession("FS", host, port, useSSL, otp, 10, FileStreamChannel.this);
                                if ( serverChannel != null)
                                {
                                    serverChannel.setSequence(channelID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e)
            {
            }
            resolving = false;
        }
    };

    /**
     * Upload loop run on readerThread. It opens the file, seeks to uploadedOffset, and sends
     * chunks of up to 65488 bytes through sendRawFrame. It stops at the end of the file, on a
     * failed or empty read, or when stopRequested is set.
     */
    Runnable streamTask = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[65488];
            int bytes = 0;

            try {
                {
                    if (outputFile != null)
                        outputFile.close();
                    outputFile = new RandomAccessFile(filePath + File.separator + fileName, "rw");

                    // A resumed upload first reports the bytes already sent as progress, passing a
                    // null buffer and uploadedOffset as the length.
                    if (uploadedOffset > 0) {
                        outputFile.seek(uploadedOffset);
                        if (event != null)
                            event.onFileChannelBulkDataCaptured(FileStreamChannel.this, null, 0, uploadedOffset);
                    }

                    while (! stopRequested && fileSize > uploadedOffset) {
                        try {
                            bytes = outputFile.read(buffer, 0, buffer.length);
                        } catch (Exception e) {
                            bytes = 0;
                        }
                        if (bytes <= 0)
                            break;

                        // Flag 0x01 marks an ordinary chunk and 0x09 the chunk that reaches
                        // fileSize. Example: fileSize 100000 from offset 0 sends 65488 bytes with
                        // 0x01, then 34512 bytes; 65488 + 34512 equals fileSize, so that chunk
                        // carries 0x09 and the loop ends.
                        byte flag = 0x01;
                        if (fileSize == uploadedOffset + bytes) {
                            flag = 0x09;
                        }

                        if (event != null)
                        {
                            event.onFileChannelBulkDataCaptured(FileStreamChannel.this, buffer, 0, bytes);
                        }
                        controller.getNetworkController().sendRawFrame(flag, buffer, bytes, getServerChannel());
                        // The offset advances only after the send call returns, so a stop between
                        // chunks resumes at the first unsent byte.
                        uploadedOffset += bytes;

                        if ( flag == 0x09)
                            break;
                    }
                    // A normal exit closes the file and reports stopped; any exception skips this
                    // and reports error 41000 with the exception message.
                    outputFile.close();
                    outputFile = null;

                    if (event != null) {
                        event.onFileChannelStreamStopped(FileStreamChannel.this);
                    }
                }
            } catch (Exception e) {
                if ( event != null)
                {
                    event.onFileChannelError(FileStreamChannel.this, 41000, e.getMessage());
                }
            }
        }
    };

    /**
     * Routes a parsed frame by content type: -62 bulk data goes to writeFileData, 1 and 33 go to
     * handleControlMessage, and 81 goes to handleStreamCompleted; other types are only logged.
     * parseBuffer itself only passes -62, 33 and 81.
     */
    public void dispatchMessage(int topic, int cmd, boolean success, byte[] payload, TcpClient sender)
    {
        switch (topic) {
            case -62: // bulk data, receive file
                writeFileData(payload);
                break;
            case 1:
            case 33:
                handleControlMessage(cmd, success, payload, sender);
                break;
            case 81:
                handleStreamCompleted(cmd, payload, sender);
                break;
            default:
                DLog.log(logTag, "message can not parsable contentType : " + topic);
                break;
        }
    }

    /**
     * Acts on a command reply. A failed reply whose JSON ResponseCode is 204 or 401 is turned into
     * a success with no data, and 401 also drops the session. Any other failure, including a
     * failed reply with no payload, returns without action. A payload that isn't JSON, or a failed
     * reply without ResponseCode, throws JSONException and is ignored.
     */
    private void handleControlMessage(int cmd, boolean success, byte[] payload, TcpClient sender)
    {
        try {
            JSONObject jsonData = null;
            if ( payload != null && payload.length > 0)
            {
                jsonData = new JSONObject(new String(payload));
                {
                    if ( jsonData != null && ! success)
                    {
                        if ( jsonData.getInt("ResponseCode") == 204)
                        {
                            jsonData = null;
                            success = true;
                        }
                        else if ( jsonData.getInt("ResponseCode") == 401)
                        {
                            if ( serverChannel != null)
                                serverChannel.disconnectAsync();
                            jsonData = null;
                            success = true;
                        }
                    }
                }
            }

            // From here on, jsonData is null for an empty payload and for the 204/401 cases, so
            // any branch that reads fields must check it.
            if ( success == false)
                return;

            switch (cmd) {
                // CONNECT2 accepted. An upload announces the file with command -15 (Type 90,
                // FileID, TotalSize, FileName, and start and create times). A download asks to
                // continue with command -13, sending how many bytes the .part file already holds.
                case 21: // CONNECT2_RES
                {
                    AppLogger.getInstance().writeLog("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
                    if ( channelType == 1) // upload
                    {
                        JSONObject cja = new JSONObject();
                        // Both timestamps are the same UTC instant down to milliseconds, giving 17
                        // digits in the yyyyMMddHHmmssSSS pattern.
                        SimpleDateFormat dfmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        dfmt.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        String dateStr = dfmt.format(new Date());

                        try {
                            cja.put("Type", 90);
                            cja.put("ChannelID", 0);
                            cja.put("UserDBID", controller.getUserDBID());
                            cja.put("StartDate", dateStr);
                            cja.put("Index", 0);
                            cja.put("FileID", fileID);
                            cja.put("PlayTime", 0);
                            cja.put("TotalSize", fileSize);
                            cja.put("CreateDate", dateStr);
                            cja.put("FileName", fileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ( sender != null) {
                            controller.getNetworkController().requestCommandOnSession(sender, (byte) -15, cja);
                         }
                    }
                    else
                    {
                        JSONObject cja = new JSONObject();
                        try {
                            cja.put("VideoChannelID", channelID);
                            cja.put("Downloaded", downloadedBytes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ( sender != null) {
                            controller.getNetworkController().requestCommandOnSession(sender, (byte) -13, cja);
                        }
                    }
                    break;
                }

                // Reply to the -15 announcement. Uploaded says how much the server already holds
                // and becomes uploadedOffset, with negative values clamped to 0. A VideoChannelID
                // in the reply replaces channelID, and the old value is kept for comparison.
                case -15:
                {
                    if ( jsonData == null)
                        return;

                    long uploaded = jsonData.getLong("Uploaded");
                    int oldChannelID = channelID;
                    if ( jsonData.has("VideoChannelID"))
                        channelID = jsonData.getInt("VideoChannelID");
                    uploadedOffset = uploaded;
                    if (uploadedOffset < 0)
                        uploadedOffset = 0;

                    if ( channelType == 1) { // upload
                        // For uploads, the channel is registered under nID, and host, port, SSL
                        // flag and file OTP are saved in ChannelStore under channelID, using the
                        // same keys that updateFromJson reads back.
                        controller.registerFileChannel(nID, this);

                        JSONObject jo = new JSONObject();
                        jo.put("serverIP", host);
                        jo.put("serverPort", port);
                        jo.put("useSSL", useSSL);
                        jo.put("fotp", fileOtp);
                        ChannelStore.getInstance(context).saveChannelInfo(channelID, jo);

                        // If the ID is unchanged, a fresh streamTask starts at once from
                        // uploadedOffset. If it changed, only onFileChannelCreated fires, and
                        // sending waits for startStream, which requires a non-zero channelID.
                        if ( oldChannelID == channelID) {
                            stopRequested = false;
                            readerThread = new Thread(streamTask);
                            readerThread.start();
                        }
                        else
                        {
                            try {
                                if (event != null) {
                                    event.onFileChannelCreated(FileStreamChannel.this, channelID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
                // For downloads, the first -13 reply that arrives before any bulk frame raises
                // stream-started once. It also reports the bytes already on disk as progress, with
                // a null buffer. Later replies, sent after every tenth frame, find packetCount
                // above zero and change nothing.
                case -13:
                {
                    if ( jsonData != null && jsonData.has("VideoChannelID"))
                    {
                        int channelid = jsonData.getInt("VideoChannelID");
                        if ( packetCount == 0 && channelType == 2 && videoStarted == false) // download
                        {
                            videoStarted = true;
                            if ( event != null) {
                                event.onFileChannelStreamStarted(FileStreamChannel.this);
                                event.onFileChannelBulkDataReceived(FileStreamChannel.this, null, 0, downloadedBytes);
                            }
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a content-type 81 frame. Command -110 is the same value as (byte) 0x92, which
     * parseBuffer already filters. The payload must parse as JSON, and only command -15 on an
     * upload counts. Completion is then recorded, the ChannelStore entry removed, listeners told,
     * and the session dropped; completed keeps onDisconnected from reconnecting.
     */
    private void handleStreamCompleted(int cmd, byte[] payload, TcpClient sender)
    {
        if (cmd == -110 || payload == null)
            return;

        try {
            // only checks that the payload is valid JSON
            new JSONObject(new String(payload));

            if (cmd != -15)
                return;

            if (channelType != 1) // upload
                return;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            completed = true;
            ChannelStore.getInstance(context).removeChannelInfo(channelID);

            if ( event != null) {
                event.onFileChannelStreamCompleted(FileStreamChannel.this);
            }
            if ( serverChannel != null)
                serverChannel.disconnectAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes one bulk frame whose first 4 bytes are a prefix: byte 3 is a status, and 0x09 marks
     * the last frame. Everything after byte 4 is appended to the .part file. A frame shorter than
     * 4 bytes throws on the header read and is dropped by the outer catch.
     */
    private void writeFileData(byte[] message)
    {
        if ( message != null) {
            try {
                byte flag = message[2];
                int status = message[3] & 0x00FF;
                int dataLen  = message.length - 4;
                packetCount++;
                if (dataLen > 0) {
                    try {
                        if ( outputFile != null)
                            outputFile.write(message, 4, dataLen);
                        // The counter follows the data length; for example, a 1004-byte frame adds
                        // 1000.
                        downloadedBytes += dataLen;
                        if ( event != null) {
                            event.onFileChannelBulkDataReceived(FileStreamChannel.this, message, 4, dataLen);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Last frame: the .part file is closed, any file already holding the final name is
                // deleted, and the .part is renamed to it. If the rename fails, the .part is
                // renamed to the first free name of the form "(i) fileName", trying i from 0 to
                // 255.
                if ( status == 0x09)
                {
                    try {
                        if ( outputFile != null) {
                            outputFile.close();
                        }
                        outputFile = null;
                        File file = new File(filePath + File.separator + fileName);
                        if (file.exists()) {
                            file.delete();
                        }

                        File partFile = new File(filePath + File.separator + fileName + ".part");
                        try {
                            if (!partFile.renameTo(file))
                                throw new Exception("rename failed");
                        } catch (Exception er) {
                            er.printStackTrace();
                            for (int i = 0; i < 256; i++) {
                                File f = new File(filePath + File.separator + "(" +  i + ") " + fileName);
                                if (!f.exists()) {
                                    partFile.renameTo(f);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Completion is reported and the ChannelStore entry removed even when the
                    // rename path threw.
                    try {
                        completed = true;
                        if ( event != null) {
                            event.onFileChannelStreamCompleted(FileStreamChannel.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ChannelStore.getInstance(context).removeChannelInfo(channelID);
                }
                else
                {
                    // Every tenth non-final frame, for example frames 10, 20 and 30, reports
                    // Downloaded with command -13 so the server knows the resume point; the
                    // counter restarts on each connect.
                    if ( (packetCount % 10) == 0) {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("VideoChannelID", channelID);
                            jo.put("Downloaded", downloadedBytes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        controller.getNetworkController().requestCommandOnSession(getServerChannel(), (byte) -13, jo);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * TcpClient chunks may split or join frames, so every chunk goes through the shared reassembly
     * buffer.
     */
    @Override
    public void onData(TcpClient dispatcher, final byte[] frame, final int length)
    {
        this.parseBuffer(inputBuffer, frame, length, dispatcher);
    }

    /**
     * Frames are a 4-byte header (content type, an unused byte, then a 16-bit big-endian length)
     * followed by that many content bytes. Every exit leaves position at 0 with the unread data up
     * to limit, so the new limit is the old limit plus receivedLen. Example: with 2 bytes left
     * over and 10 received, limit becomes 12 and the new bytes go to indices 2 to 11. Synchronized
     * keeps concurrent callbacks from interleaving on the buffer and header arrays.
     */
    private synchronized void parseBuffer(ByteBuffer buffer, byte[] received, int receivedLen, TcpClient sender) {
        int prevLimit = buffer.limit();
        buffer.limit(prevLimit + receivedLen + buffer.position());
        buffer.position(prevLimit);
        buffer.put(received, 0, receivedLen);
        int limit = buffer.limit();
        buffer.position(0);

        // parse message when remained data size is 4 or more.
        while (limit >= 4) {
            buffer.get(this.frameHeader); // content type 1byte, unused 1byte, content length 2bytes
            byte contentType = frameHeader[0];
            // Example: header bytes 0x21 0x00 0x01 0x04 give type 33 and length 260, so the frame
            // needs 264 bytes in the buffer before it is parsed.
            int contentLength = (frameHeader[2] & 0xFF) << 8 | (frameHeader[3] & 0xFF);

            if (limit < 4 + contentLength) {
                // Rewinds so that the same header is read again once more bytes have arrived; the
                // partial frame stays in place.
                buffer.position(0);
                break;
            }

            // Control content starts with a 4-byte command header: the command ID, then a result
            // byte where 70 ('F') means failure. The remaining contentLength minus 4 bytes are the
            // JSON payload.
            if (contentType == 33 && (contentLength == 0 || contentLength >= 4)) { // 0x21 Rcontrol
                // remove 4 byte data header.
                buffer.get(this.commandHeader); // read 4 byte to parse that.

                int commandID = this.commandHeader[0]; // command type
                int resultFlag = this.commandHeader[1]; // command result flag ('F' = failed)

                boolean success = resultFlag != 70; // 'F' = failed

                byte[] dataBuffer = null;
                if (contentLength != 0) {
                    dataBuffer = new byte[contentLength -4];
                    buffer.get(dataBuffer); // read message data.
                }

                // compact moves the unread bytes to index 0 and flip sets limit to their count,
                // restoring the empty-prefix state before the handler runs and before the next
                // header is read.
                buffer.compact(); // empty read data and pack buffer remain data location as user manual.
                buffer.flip();
                limit = buffer.limit();

                this.dispatchMessage(contentType, commandID, success, dataBuffer, sender); // it may be failed. (result 70 = failed)
            } else if (contentType == 81 && (contentLength == 0 || contentLength >= 4)) {
                buffer.get(this.commandHeader); // read 4 byte to parse that.
                int commandID = this.commandHeader[0]; // command type

                byte[] dataBuffer = null;
                if (contentLength != 0) {
                    dataBuffer = new byte[contentLength -4];
                    buffer.get(dataBuffer); // read message data.
                }

                buffer.compact(); // empty read data and pack buffer remain data location as user manual.
                buffer.flip();
                limit = buffer.limit();

                if ( commandID != (byte) 0x92)
                    this.dispatchMessage(contentType, commandID, true, dataBuffer, sender); // it may be failed. (result 70 = failed)
            } else if (contentType == -62) { // bulk data
                // The whole content, including the 4-byte prefix that writeFileData reads, is
                // passed on. Unlike the control branches, dispatch here happens before compaction.
                byte[] arrayBuffer = new byte[contentLength];
                buffer.get(arrayBuffer);
                this.dispatchMessage(contentType, 0, true, arrayBuffer, sender);

                buffer.compact();
                buffer.flip();
                limit = buffer.limit();
            } else {
                // unknown or not used content type.=> remove current content in message buffer
                byte[] arrayBuffer = new byte[contentLength];
                buffer.get(arrayBuffer); // read message data.

                buffer.compact(); // empty read data and pack buffer remain data location as user manual.
                buffer.flip();
                limit = buffer.limit();
            }
        }
    }

    public void setFileSize(long value)
    {
        fileSize = value;
    }

    public void setEvent(FileChannelEvent event)
    {
        this.event = event;
    }

    public void setFileOtp(String fileOtp)
    {
        this.fileOtp = fileOtp;
    }

    /**
     * Each new connection resets the reconnect timer and the packet counter. It then sends
     * CONNECT2_REQ (command 21) with user ID, file OTP, session OTP, OS and app name; the server's
     * 21 reply continues in handleControlMessage.
     */
    @Override
    public void onConnected(TcpClient c)
    {
        serverChannel = c;

        connected = true;
        lastConnectTime = 0;
        packetCount = 0;

        try {
            JSONObject jo = new JSONObject();
            jo.put("UserID", controller.getUserID());
            jo.put("F-OTP", fileOtp);
            jo.put("OTP", otp);
            jo.put("OS", controller.getOS());
            jo.put("App", controller.getAppName());

            int sent = c.send(NetworkController.buildCommandPacket((byte) 21, jo.toString().getBytes())); // CONNECT2_REQ
            AppLogger.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS," + sent);
        } catch (Exception e)
        {
            e.printStackTrace();
            AppLogger.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected," +  e.getMessage() +  ",");
        }
    }

    /**
     * After stopStream, a drop is only reported as error 41000. Otherwise the first drop stamps
     * lastConnectTime, and drops within ten minutes of that stamp retry through resolveTask. Past
     * the window, or while a resolve is already running, error 41000 is reported instead. Example:
     * first drop at t, a second at t plus 11 minutes with no connect in between means no retry. A
     * completed transfer returns before either path.
     */
    @Override
    public void onDisconnected(TcpClient c, boolean isTimeout)
    {
        connected = false;
        boolean bRetry = true;
        try {
            if ( stopped)
            {
                try {
                    if (event != null) {
                        event.onFileChannelError(FileStreamChannel.this, 41000, "FileChannel has disconnected.");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else {
                if (lastConnectTime == 0) {
                    lastConnectTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastConnectTime > reconnectWindow) {
                    bRetry = false;
                }

                if (channelType == 1) { // Upload
                    {
                        // The upload thread is stopped and joined before reconnecting, so the new
                        // session's -15 reply can start a fresh streamTask without two threads
                        // reading the file.
                        stopRequested = true;
                        if (readerThread != null)
                            readerThread.join();

                        if ( completed == true)
                            return;

                        if ( bRetry && resolving == false)
                        {
                            resolving = true;
                            resolveThread = new Thread(resolveTask);
                            resolveThread.start();
                        }
                        else {
                            try {
                                if (event != null) {
                                    event.onFileChannelError(FileStreamChannel.this, 41000, "FileChannel has disconnected.");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else { // Download
                    {
                        // The download file is closed here because resolveTask reopens the .part
                        // and seeks to its end.
                        if ( outputFile != null)
                        {
                            outputFile.close();
                        }
                        outputFile = null;

                        if ( completed == true)
                            return;

                        if ( bRetry && resolving == false)
                        {
                            resolving = true;
                            resolveThread = new Thread(resolveTask);
                            resolveThread.start();
                        }
                        else {
                            try {
                                if (event != null) {
                                    event.onFileChannelError(FileStreamChannel.this, 41000, "FileChannel has disconnected.");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores connection settings from the JSON saved in ChannelStore (serverIP, serverPort,
     * useSSL, fotp), plus an optional Protocol. Absent keys keep their current values. A key with
     * the wrong type throws, so the keys after it are not read.
     */
    public void updateFromJson(JSONObject jo) {
        if (jo == null) return;

        try {
            if (jo.has("serverIP"))
                host = jo.getString("serverIP");
            if (jo.has("serverPort"))
                port = jo.getInt("serverPort");
            if (jo.has("useSSL"))
                useSSL = jo.getBoolean("useSSL");
            if (jo.has("fotp"))
                fileOtp = jo.getString("fotp");
            if (jo.has("Protocol"))
                protocol = jo.getString("Protocol");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * 1 selects the upload paths throughout; any other value takes the download paths.
     */
    public void setChannelType(int channelType)
    {
        this.channelType = channelType;

    }

    /**
     * Upload: needs a live connection and a non-zero channelID, or it returns -2. It stops any
     * running streamTask, fires stream-started, and launches a new task only if bytes remain.
     * Download: drops any current session, creates the directory, opens or resumes the .part file,
     * then resolves the server and opens a session, whose onConnected continues the handshake.
     * Every other outcome returns 0, including caught errors.
     */
    @Override
    public int startStream()
    {
        stopped = false;

        inputBuffer.limit(0);
        inputBuffer.position(0);

        if ( channelType == 1) // upload
        {
            try {
                if ( connected == false || channelID == 0) {
                    return -2;
                }
                // The old thread is signalled and joined first, so only one thread ever reads the
                // file and sends frames.
                stopRequested = true;
                if ( readerThread != null && readerThread.isAlive())
                {
                    readerThread.join();
                    readerThread = null;
                }

                if ( event != null) {
                    event.onFileChannelStreamStarted(FileStreamChannel.this);
                }

                // Example: fileSize 5000 with uploadedOffset 5000 means the server already holds
                // the whole file, so no thread starts.
                if ( fileSize > uploadedOffset) {
                    stopRequested = false;
                    readerThread = new Thread(streamTask);
                    readerThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                // 일단 초기화, 파일 다운로드 시작.
                if ( serverChannel != null)
                {
                    serverChannel.disconnectAsync();
                    serverChannel = null;
                }

                if ( event != null) {
                    event.onFileChannelStreamStarted(FileStreamChannel.this);
                }

                if ( outputFile != null)
                    outputFile.close();

                File file = new File(filePath);
                try {
                    if (file.exists() == false)
                        file.mkdirs();
                } catch (Exception e) {
                }

                outputFile = new RandomAccessFile(filePath + File.separator + fileName + ".part", "rw");
                downloadedBytes = outputFile.length();
                if ( downloadedBytes > 0)
                    outputFile.seek(downloadedBytes);

                // Resetting here makes the reconnect window count from a drop after this start.
                lastConnectTime = 0;

                JSONObject jo = new JSONObject();

                jo.put("IP", host);
                jo.put("Port", port);

                controller.getNetworkController().requestHttpCommand(false, "RESOLVE_VIDEO_REQ", jo, new ResolveCallback() {
                    @Override
                    public void onResponse(boolean failed, int statusCode, String body, String message) {
                        if ( failed == false && statusCode == 200)
                        {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                host = jsonObject.getString("IP");
                                port = jsonObject.getInt("Port");

                                useSSL = false;
                                if ( jsonObject.has("UseSSL"))
                                    useSSL = jsonObject.getBoolean("UseSSL");

                                // otp is cleared first, so a reply without OTP doesn't reuse an
                                // older token.
                                otp = "";
                                if ( jsonObject.has("OTP"))
                                    otp = jsonObject.getString("OTP");
                                else
                                    DLog.log(logTag, "startStream OTPToken : No OTP $$$$$$$$$$$$$$$$$$$ <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

                                serverChannel = controller.getNetworkController().createSession("FS", host, port, useSSL, otp, 10, FileStreamChannel.this);
                                if ( serverChannel != null)
                                {
                                    serverChannel.setSequence(channelID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * A second call returns 0 at once. stopped is set before the session is closed, so the
     * disconnect it causes is reported as an error instead of triggering a reconnect. For uploads,
     * a running streamTask is joined and reports stopped itself when it ends normally; otherwise
     * stopped is reported here. Both paths close the session asynchronously and close the local
     * file.
     */
    @Override
    public int stopStream()
    {
        if ( stopped)
            return 0;

        stopped = true;
        if ( channelType == 1) // upload
        {
            try {
                stopRequested = true;
                if ( readerThread != null && readerThread.isAlive())
                {
                    readerThread.join();
                }
                else
                {
                    if ( event != null) {
                        event.onFileChannelStreamStopped(FileStreamChannel.this);
                    }
                }
                if ( serverChannel != null)
                {
                    serverChannel.disconnectAsync();
                }
                if ( outputFile != null)
                {
                    outputFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                if ( event != null) {
                    event.onFileChannelStreamStopped(FileStreamChannel.this);
                }

                if ( serverChannel != null)
                {
                    serverChannel.disconnectAsync();
                }
                if ( outputFile != null)
                {
                    outputFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getProtocol()
    {
        return protocol;
    }
}
