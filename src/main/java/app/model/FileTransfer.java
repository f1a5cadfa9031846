/*
 * Wraps an SDK file channel as one transfer, giving each instance a process-wide increasing id and
 * delegating channel creation, streaming and file details to that channel. requestChannel sends a
 * JSON description of the file to createChannel. startStreaming, stopStreaming and cancel drive
 * the stream, and cancel also flags the transfer as cancelled. The owning channel and a timestamp
 * are plain values that callers set and read.
 */
package app.model;

import android.content.Context;

import app.model2.PttPreferences;

import com.lorletra.propttsdk.api.FileChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransfer {
    private static int nextId;

    private ProPttChannel owner;
    private int instanceId = 0;
    private FileChannel channel;
    private Map params = new HashMap();

    private byte[] data = null;
    private boolean paused = false;
    private Timer timer = null;
    private boolean cancelled = false;
    private boolean finished = false;
    private String label = "";
    private int retryCount = 0;
    private Long timestamp = 0L;

    private Context context;
    private PttPreferences sessionStore;

    public FileTransfer(Context context, FileChannel channel) {
        this.context = context;
        this.channel = channel;
        this.sessionStore = PttPreferences.getInstance(context);
        // Ids start at 1 and grow with every transfer created in the process; the static counter
        // is never reset here.
        this.instanceId = ++nextId;

    }

    /**
     * ownerId is sent as FileID and recorder as FilePath; a JSON error is only printed, and
     * whatever payload was built is still sent.
     */
    public void requestChannel(int ownerId, String fileName, String recorder) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("FileID", ownerId);
            payload.put("FileName", fileName);
            payload.put("FilePath", recorder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        channel.createChannel(payload.toString());
    }

    public int getChannelId() {
        return this.channel.getChannelID();
    }

    public String getFileName() {
        return this.channel.getFileName();
    }

    public long getFileSize() {
        return this.channel.getFileSize();
    }

    public int getInstanceId() {
        return this.instanceId;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getOwnerId() {
        return this.channel.getOwnerID();
    }

    public ProPttChannel getOwner() {
        return this.owner;
    }

    public void setTimestamp(Long ts) {
        this.timestamp = ts;
    }

    public void setOwner(ProPttChannel owner) {
        this.owner = owner;
    }

    public int startStreaming() {
        return this.channel.startStream();
    }

    public int stopStreaming() {
        return this.channel.stopStream();
    }

    /**
     * Stops the transfer and marks it cancelled.
     */
    public int cancel() {
        // The flag is set before the stream is stopped, so it stays true even if stopStream fails;
        // the stream call's result is returned.
        this.cancelled = true;
        return this.channel.stopStream();
    }
}
