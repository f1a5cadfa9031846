/*
 * Holds the state of one channel on top of the fields inherited from PTTChannel. parseChannelJson
 * copies server JSON into those inherited fields, and the setters and getters expose them
 * alongside local bookkeeping: a join flag, two deques, two key/payload slots, several counters
 * and the last message text. No method here reads one of these values to derive another, so
 * callers own every update and the order of updates.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo extends PTTChannel {
    /**
     * Reset to false in the constructor, so every new instance starts as not joined until
     * setJoined(true) runs.
     */
    private boolean joined;
    /**
     * Both deques are created empty in the constructor and never replaced, so the references from
     * getPendingQueue and getCompletedQueue stay valid for the object's lifetime.
     */
    private Deque completedQueue;
    private Deque pendingQueue;
    /**
     * Filled by setKeyAt and setPayloadAt and null until then; index 0 selects this first pair,
     * and any other index selects the second.
     */
    private String firstKey;
    private byte[] firstPayload;
    private String secondKey;
    private byte[] secondPayload;
    private int queueSize;
    private int ackCount;
    private int sessionCount;
    /**
     * sequenceNumber and ackOffset are not set in the constructor, so they hold Java's default 0
     * until their setters run.
     */
    private int sequenceNumber;
    private int ackOffset;
    private int retryCount;
    /**
     * Running totals grown by addAccumulatedBytes and addAccumulatedCount and zeroed by their
     * reset methods; as plain ints they wrap to negative past 2147483647.
     */
    private int accumulatedBytes;
    private int accumulatedCount;
    private int pendingCount;
    /**
     * Both start as empty strings rather than null, so getLastMessage returns "" before any
     * setLastMessage call.
     */
    private String lastMessage;
    private String lastNote;

    public ChannelInfo(Context context) {
        super(context);
        joined = false;
        lastMessage = "";
        lastNote = "";
        accumulatedBytes = 0;
        accumulatedCount = 0;
        pendingCount = 0;
        retryCount = 0;
        pendingQueue = new ArrayDeque();
        queueSize = 0;
        completedQueue = new ArrayDeque();
        ackCount = 0;
        sessionCount = 0;
    }

    public int getAccumulatedBytes() {
        return accumulatedBytes;
    }

    /**
     * Writes the same inherited status field that parseChannelJson fills from "Status", so
     * whichever runs last wins.
     */
    public void setChannelStatus(int channelStatus) {
        status = channelStatus;
    }

    public int getAccumulatedCount() {
        return accumulatedCount;
    }

    public void setQueueSize(int i) {
        queueSize = i;
    }

    /**
     * Returns the live deque rather than a copy, so anything a caller adds or removes is seen by
     * every other holder of this object.
     */
    public Deque getPendingQueue() {
        return pendingQueue;
    }

    public void setAckCount(int i) {
        ackCount = i;
    }

    public Deque getCompletedQueue() {
        return completedQueue;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getAckCount() {
        return ackCount;
    }

    public boolean isJoined() {
        return joined;
    }

    public boolean isPlayVideoEnabled() {
        return enablePlayVideo;
    }

    public boolean isSendVideoEnabled() {
        return enableSendVideo;
    }

    public void resetAccumulatedBytes() {
        accumulatedBytes = 0;
    }

    public void resetAccumulatedCount() {
        accumulatedCount = 0;
    }

    public String getFirstKey() {
        return firstKey;
    }

    /**
     * There is no bounds check, so a negative i lowers the total.
     */
    public void addAccumulatedBytes(int i) {
        accumulatedBytes += i;
    }

    /**
     * Only 0 selects the first key. 1, 2 and -1 all overwrite the second, so at most two keys are
     * held at once.
     */
    public void setKeyAt(int i, String str) {
        if (i == 0)
            firstKey = str;
        else
            secondKey = str;
    }

    public void setPayloadAt(int i, byte[] bArr) {
        if (i == 0)
            firstPayload = bArr;
        else
            secondPayload = bArr;
    }

    public void setChannelEvent(PTTChannelEvent channelEvent) {
        event = channelEvent;
    }

    public void setLastMessage(String str) {
        lastMessage = str;
    }

    /**
     * Each key is copied only when present, so a partial JSON updates just those fields and leaves
     * the rest unchanged. Description, ChannelName, Notification and OwnerName pass through
     * URLDecoder.decode, while IDs and type strings are stored as received.
     */
    public void parseChannelJson(JSONObject jSONObject) {
        // One try covers every key. If a present value has the wrong type, the getter throws
        // JSONException: fields read before it stay set and all later keys are skipped. The
        // exception is only printed, so the caller sees no failure.
        try {
            if (jSONObject.has("ChannelID"))
                channelID = jSONObject.getInt("ChannelID");

            if (jSONObject.has("ChannelNo"))
                channelNo = jSONObject.getString("ChannelNo");

            if (jSONObject.has("Description"))
                channelDescription = URLDecoder.decode(jSONObject.getString("Description"));

            if (jSONObject.has("Status"))
                status = jSONObject.getInt("Status");

            if (jSONObject.has("IsRecordable"))
                recordable = jSONObject.getBoolean("IsRecordable");

            if (jSONObject.has("IsEncrypted"))
                encrypted = jSONObject.getBoolean("IsEncrypted");

            if (jSONObject.has("ShareLocations"))
                shareLocations = jSONObject.getBoolean("ShareLocations");

            if (jSONObject.has("TOT"))
                TOT = jSONObject.getInt("TOT");

            if (jSONObject.has("ChannelName"))
                channelName = URLDecoder.decode(jSONObject.getString("ChannelName"));

            if (jSONObject.has("Notification"))
                channelNotification = URLDecoder.decode(jSONObject.getString("Notification"));

            if (jSONObject.has("OwnerID"))
                ownerID = jSONObject.getString("OwnerID");

            if (jSONObject.has("OwnerName"))
                ownerName = URLDecoder.decode(jSONObject.getString("OwnerName"));

            if (jSONObject.has("Function"))
                function = jSONObject.getString("Function");

            if (jSONObject.has("ChannelType"))
                type = jSONObject.getString("ChannelType");
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    /**
     * These overrides return the inherited fields as they stand, reflecting the latest
     * parseChannelJson call or setter.
     */
    @Override
    public String getChannelDescription() {
        return channelDescription;
    }

    @Override
    public int getChannelID() {
        return channelID;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public String getChannelNo() {
        return channelNo;
    }

    @Override
    public String getChannelNotification() {
        return channelNotification;
    }

    @Override
    public boolean getEncrypted() {
        return encrypted;
    }

    @Override
    public String getFunction() {
        return function;
    }

    @Override
    public String getOwnerID() {
        return ownerID;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public boolean getRecordable() {
        return recordable;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getTOT() {
        return TOT;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setJoined(boolean z) {
        joined = z;
    }

    public String getSecondKey() {
        return secondKey;
    }

    public void addAccumulatedCount(int i) {
        accumulatedCount += i;
    }

    public void setLastNote(String str) {
        lastNote = str;
    }

    public void setPendingCount(int i) {
        pendingCount = i;
    }

    /**
     * Overwrites any decoded name stored by parseChannelJson; the value passed in is stored as
     * given, without URL decoding.
     */
    public void setOwnerName(String name) {
        ownerName = name;
    }

    public byte[] getFirstPayload() {
        return firstPayload;
    }

    public void setRetryCount(int i) {
        retryCount = i;
    }

    public byte[] getSecondPayload() {
        return secondPayload;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setSequenceNumber(int i) {
        sequenceNumber = i;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setAckOffset(int i) {
        ackOffset = i;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setMasterLockStatus(int i) {
        masterLockStatus = i;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSessionCount(int i) {
        sessionCount = i;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setNormalLockStatus(int i) {
        normalLockStatus = i;
    }
}
