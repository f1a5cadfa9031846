/*
 * Drives one video share through two stages: an HTTP request obtains a server address and OTP,
 * then a session on that server carries the replies and notices that move the channel forward.
 * open starts the request, and its callback opens the session through controller. When onReply
 * gets the CONNECT2 reply it sends CREATE_CHANNEL for an announcer or JOIN for a player on that
 * same session. streaming gates the announcer's sendFrame and is set by setStreaming or by a
 * player's JOIN reply; close clears it and drops the session. Server-side failures reach the
 * event's error callback.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.VideoChannelEvent;

import net.TcpClient;

import org.json.JSONObject;

import app.network.ResolveCallback;

/**
 * A video share channel on the video server: the announcer's (type 1) stream, or a player's (type
 * 2) of a shared video. The server comes over HTTP (allocated for an announcer, resolved for a
 * player) and each channel has a "VS" session of its own, opened with CONNECT2 and the server's
 * OTP; the announcer then creates its channel (its id is the video's id), a player joins one, and
 * the stream's frames are type 114 packets (kind 2, video) on that session.
 */
public class VideoStreamChannel extends VideoChannel {
    /**
     * Channel types kept in channelType; the type picks ALLOC_VIDEO_REQ or RESOLVE_VIDEO_REQ in
     * open and CREATE_CHANNEL or JOIN in onReply.
     */
    static final int ANNOUNCER = 1, PLAYER = 2;

    private final AppLogger controller;
    private TcpClient session;
    private boolean streaming = false;
    /**
     * Sequence number of the next outgoing frame, starting at 0; it advances only for frames
     * actually sent and is not reset by close.
     */
    private int sequence = 0;

    VideoStreamChannel(Context context, int type, int videoId, VideoChannelEvent event) {
        super(context);
        this.controller = AppLogger.getInstance(context);
        this.channelType = type;
        // For an announcer this id is replaced by the server's VideoChannelID once CREATE_CHANNEL
        // succeeds.
        this.channelID = videoId;
        this.event = event;
        // A player's owner stays empty until its JOIN reply or setOwner fills it.
        this.ownerID = type == ANNOUNCER ? controller.getUserID() : "";
    }

    /**
     * The video server, then the channel's session on it.
     */
    int open(String name) {
        channelName = name;
        try {
            JSONObject request = new JSONObject().put("UserID", controller.getUserID()).put("VideoChannelID", channelID);
            // Returns whatever requestHttpCommand returns; -1 only when building the request or
            // making the call throws. The session is opened later, inside the callback.
            return controller.getNetworkController().requestHttpCommand(false, channelType == ANNOUNCER ? "ALLOC_VIDEO_REQ" : "RESOLVE_VIDEO_REQ",
                    request, new ResolveCallback() {
                        @Override
                        public void onResponse(boolean failed, int statusCode, String body, String message) {
                            try {
                                // The body is parsed before the failure check, so an unparsable
                                // body reports the parse exception's message instead of the
                                // callback's message.
                                JSONObject server = new JSONObject(body);
                                if (failed || statusCode != 200)
                                    throw new IllegalStateException(message);
                                // UseSSL is optional and defaults to false; IP, Port and OTP are
                                // required, and a missing one ends in the error callback with no
                                // session opened.
                                session = controller.openVideoSession(VideoStreamChannel.this, server.getString("IP"), server.getInt("Port"),
                                        server.optBoolean("UseSSL"), server.getString("OTP"));
                            } catch (Exception e) {
                                if (event != null)
                                    event.onVideoChannelError(VideoStreamChannel.this, PTTConst.BadRequest, String.valueOf(e.getMessage()));
                            }
                        }
                    });
        } catch (Exception e) {
            return -1;
        }
    }

    void setOwner(String id, String name) {
        ownerID = id;
        ownerName = name;
    }

    boolean isStreaming() {
        return streaming;
    }

    TcpClient getSession() {
        return session;
    }

    /**
     * The announcer's stream goes out (its frames from the encoder), or stops.
     */
    void setStreaming(boolean streaming) {
        this.streaming = streaming;
        // The started event fires on every call with true, even when already streaming; a call
        // with false fires nothing, as close reports the stop.
        if (streaming && event != null)
            event.onVideoChannelStreamStarted(this);
    }

    /**
     * A reply on the channel's session: connected (the announcer creates its channel, a player
     * joins its video), created, joined.
     */
    void onReply(int command, boolean success, JSONObject reply) throws Exception {
        if (!success) {
            // ResponseCode falls back to BadRequest when the failed reply carries none.
            if (event != null)
                event.onVideoChannelError(this, reply.optInt("ResponseCode", PTTConst.BadRequest), reply.optString("Message"));
        } else if (command == AppLogger.CONNECT2) {
            JSONObject request = channelType == ANNOUNCER
                    ? new JSONObject().put("ChannelName", channelName).put("ChannelDescription", channelDescription)
                    : new JSONObject().put("VideoChannelID", channelID);
            // The request goes out on this channel's own session, which must already be set by
            // open's callback.
            controller.getNetworkController().requestCommandOnSession(session, channelType == ANNOUNCER ? AppLogger.CREATE_CHANNEL : AppLogger.JOIN, request);
        } else if (command == AppLogger.CREATE_CHANNEL) {
            // A reply without VideoChannelID throws out of onReply; streaming is not started here,
            // since the announcer starts it through setStreaming.
            channelID = reply.getInt("VideoChannelID");
            if (event != null)
                event.onVideoChannelCreated(this);
        } else if (command == AppLogger.JOIN) {
            ownerID = reply.optString("OwnerID");
            ownerName = reply.optString("OwnerName");
            // A player counts as streaming from its JOIN reply, which also fires the
            // stream-started event.
            setStreaming(true);
        }
    }

    /**
     * A player joining or leaving the announcer's stream.
     */
    void onNotice(int command, JSONObject notice) {
        if (event == null)
            return;
        // Notices other than JOIN and LEAVE are ignored; UserCount defaults to 0 when absent.
        if (command == AppLogger.JOIN)
            event.onVideoChannelJoined(this, notice.optString("UserID"), notice.optString("UserName"), notice.optInt("UserCount"));
        else if (command == AppLogger.LEAVE)
            event.onVideoChannelLeaved(this, notice.optString("UserID"), notice.optString("UserName"), notice.optInt("UserCount"));
    }

    /**
     * A frame of the stream a player receives: told to the player's event and decoded.
     */
    void onFrame(int sequence, long timestamp, int sync, byte[] frame) {
        if (event != null)
            event.onVideoChannelTrackDataReceived(this, sequence, frame, frame.length, timestamp, sync);
        // The frame is handed to playback even when there is no event; the QueueElement carries no
        // data object.
        controller.playVideoFrame(channelID, new QueueElement(frame, frame.length, sync, timestamp, null, sequence));
    }

    /**
     * An encoded frame of the announcer's stream, while it streams.
     */
    void sendFrame(int mediaProfileID, QueueElement frame) {
        // the encoder marks its parameter sets (data 1); a key frame's NAL unit is of type 5
        int payloadType = Integer.valueOf(1).equals(frame.data) ? PTTConst.VS_TRACK_FRAME_TYPE_INFO
                : frame.bufferLen > 4 && (frame.buffer[4] & 0x1f) == 5 ? PTTConst.VS_TRACK_FRAME_TYPE_MEDIA_KEY : PTTConst.VS_TRACK_FRAME_TYPE_MEDIA;
        // Example: a buffer starting with a 4-byte start code and a header byte of 0x65 gives 0x65
        // & 0x1f = 5, a key frame, while 0x41 gives 1, a plain media frame. Frames are dropped
        // while not streaming or without a session, and then sequence does not advance; the long
        // timestamp is narrowed to int.
        if (streaming && session != null)
            controller.getNetworkController().sendVideoFrame(session, (short) 2, (int) frame.timeStamp, (byte) mediaProfileID,
                    sequence++, (short) payloadType, frame.buffer, frame.bufferLen);
    }

    /**
     * The stream ends: the session closes (the server ends the share's players with it).
     */
    void close() {
        // The flag is captured before clearing, so the stopped event fires once and only if the
        // channel was streaming; a second close fires nothing.
        boolean wasStreaming = streaming;
        streaming = false;
        if (session != null)
            session.disconnectAsync();
        // With the session cleared, later sendFrame calls skip sending until open sets a new one.
        session = null;
        if (wasStreaming && event != null)
            event.onVideoChannelStreamStopped(this);
    }
}
