/*
 * Holds the watch-side state of one push-to-talk channel and relays requests about it to the
 * paired phone. State arrives either as a JSON snapshot through updateChannelInfo or as single
 * lock, join, leave, video and call notifications; each notification updates fields first and then
 * calls every listener in events, in list order. The outgoing requests lock, unlock, join and
 * leave build a JSON body holding the channel ID and pass it to
 * WearableService.sendMessageToPhone. They change no fields themselves, so local state moves only
 * when updateChannelInfo or a notification method runs. The shared PTTRepository supplies the
 * user's own ID and records which channel is in the foreground.
 */
package com.lorletra.proptt.wearable.core;

import android.content.Context;

import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTChannelEvents;
import com.lorletra.proptt.wearable.service.WearableService;
import com.lorletra.proptt.wearable.util.DLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProPTTChannel
{
    private final String    SHARED_PREF = "ProPTTPref";

    private Context         context;
    private PTTRepository   repository;

    /**
     * Listeners for this channel, exposed live by getEvents so callers add and remove entries
     * directly. Every notification walks the list with a for-each loop, so a listener must not add
     * or remove entries from inside a callback, or the ArrayList iterator throws
     * ConcurrentModificationException.
     */
    private List<ProPTTChannelEvents>                      events = new ArrayList<>();

    private int             channelID = 0;
    private String          channelNo = "";
    private String          channelName = "";
    private int             joinedUserCount = 0;
    private boolean         isForeground = false;
    /**
     * lockState tracks lock index 0 and masterLockState every other index. channelLocked sets 3
     * when the current user holds the lock and 4 when someone else does, channelUnlocked resets to
     * 0, and updateChannelInfo may overwrite either one with any value sent by the phone.
     */
    private int             lockState    = 0;
    private int             masterLockState = 0;

    private boolean         isConnected = false;
    private String          lockerID = "";
    private String          lockerName = "";
    /**
     * Index of the latest lock, set by channelLocked or updateChannelInfo. channelUnlocked leaves
     * lockIndex and lockerName as they were and clears only lockerID and lockType.
     */
    private int             lockIndex = 0;

    private int             slotType = -1;
    /**
     * Set together with requestLockType through setRequestLockWhenLocking; inside this class they
     * are read only by their getters.
     */
    private boolean         requestLockWhenLocking = false;
    private int             requestLockType = -1;

    /**
     * Starts at -1 and returns to -1 in channelUnlocked.
     */
    private int             lockType = -1;
    private int             tot = 0;
    /**
     * Filled from the "presentTot" key, not from a key named like the field.
     */
    private int             curTot = 0;
    private int             emergencyTot = 0;

    private String          videoUploader = "";
    private String          lastMasterLockerName = "";
    private String          lastLockerName = "";
    private boolean         isVideoShare = false;
    private String          channelID11 = "";
    /**
     * Replaced as a whole object by updateChannelInfo and returned by reference from
     * getReceiverUsers; it stays null until a snapshot contains "receiverUsers".
     */
    protected JSONObject    receiverUsers = null;

    public ProPTTChannel(Context ctx)
    {
        this.context = ctx;
        repository = PTTRepository.getInstance(ctx);
    }

    /**
     * Merges a JSON snapshot: only keys that are present overwrite fields, and absent keys keep
     * their old values, so partial updates work. A malformed string fails in the constructor and
     * changes nothing. A key of the wrong type stops the merge at that key: for example, with
     * "tot":"abc", channelID through lockType are already applied, while tot and every key after
     * it are skipped. The exception is only printed.
     */
    public void updateChannelInfo(String info)
    {
        try
        {
            JSONObject channelObj = new JSONObject(info);
            if(channelObj.has("channelID"))
            {
                this.channelID = channelObj.getInt("channelID");
            }

            if(channelObj.has("channelNo"))
            {
                this.channelNo = channelObj.getString("channelNo");
            }

            if(channelObj.has("channelName"))
            {
                this.channelName = channelObj.getString("channelName");
            }

            if(channelObj.has("foreground"))
            {
                this.isForeground = channelObj.getBoolean("foreground");
                // Only a true value registers this channel with the repository; false clears the
                // local flag but does not remove the channel from the repository.
                if(this.isForeground)
                {
                    repository.setForegroundChannel(this);
                }
            }

            if(channelObj.has("connected"))
            {
                this.isConnected = channelObj.getBoolean("connected");
            }

            if(channelObj.has("slotType"))
            {
                this.slotType = channelObj.getInt("slotType");
            }

            if(channelObj.has("joinedUserCount"))
            {
                this.joinedUserCount = channelObj.getInt("joinedUserCount");
            }

            if(channelObj.has("lockType"))
            {
                this.lockType = channelObj.getInt("lockType");
            }

            if(channelObj.has("tot"))
            {
                this.tot = channelObj.getInt("tot");
            }

            if(channelObj.has("presentTot"))
            {
                this.curTot = channelObj.getInt("presentTot");
            }

            if(channelObj.has("emergencyTot"))
            {
                this.emergencyTot = channelObj.getInt("emergencyTot");
            }

            if(channelObj.has("lockState"))
            {
                this.lockState = channelObj.getInt("lockState");
            }

            // The key is spelled "masterlockState", with a lowercase l.
            if(channelObj.has("masterlockState"))
            {
                this.masterLockState = channelObj.getInt("masterlockState");
            }

            if(channelObj.has("isVideoShare")) this.isVideoShare = channelObj.getBoolean("isVideoShare");

            if(channelObj.has("channelID11")) this.channelID11 = channelObj.getString("channelID11");

            if(channelObj.has("receiverUsers")) this.receiverUsers = channelObj.getJSONObject("receiverUsers");

            if(channelObj.has("lockIndex")) this.lockIndex = channelObj.getInt("lockIndex");

            if(channelObj.has("lastLockerName")) this.lastLockerName = channelObj.getString("lastLockerName");

            if(channelObj.has("lastMasterLockerName")) this.lastMasterLockerName = channelObj.getString("lastMasterLockerName");

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getLockIndex()
    {
        return this.lockIndex;
    }

    public String getLockerID()
    {
        return this.lockerID;
    }

    public String getLockerName()
    {
        return this.lockerName;
    }

    public boolean isForeground()
    {
        return this.isForeground;
    }

    public int getLockState()
    {
        return this.lockState;
    }

    public int getMasterLockState()
    {
        return this.masterLockState;
    }

    /**
     * Listeners get onRequestLock before the message is built, so they hear of the request even if
     * sending then fails. No lock field changes here; the lock state changes only when
     * channelLocked is called.
     */
    public void lock()
    {
        for(ProPTTChannelEvents event : events)
        {
            event.onRequestLock(this, 0);
        }

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channelID", this.channelID);

            WearableService.sendMessageToPhone(WearableConst.RequestMessage.Lock.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Unlike lock, it notifies no listener and does not check the current lock state before
     * sending.
     */
    public void unlock()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channelID", this.channelID);

            WearableService.sendMessageToPhone(WearableConst.RequestMessage.UnLock.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    public void join()
    {
        // The request is skipped while isConnected is true. That flag is set by updateChannelInfo
        // or by channelJoined for the user's own ID, so a stale true value suppresses the join.
        if(isConnected == false)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channelID", this.getChannelID());

                WearableService.sendMessageToPhone(WearableConst.RequestMessage.Join.toString(), jsonObject, null);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void leave()
    {
        // This mirrors join: it sends only while isConnected is true, and that flag is cleared by
        // channelLeaved for the user's own ID or by a snapshot.
        if(isConnected == true)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channelID", this.getChannelID());

                WearableService.sendMessageToPhone(WearableConst.RequestMessage.Leave.toString(), jsonObject, null);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares lockerID with the repository's ID, so lockerID must not be null. For example, index
     * 0 with the user's own ID sets lockState to 3, while index 2 with another user's ID sets
     * masterLockState to 4, since any nonzero index counts as the master lock.
     */
    public void channelLocked(int lockIndex, String lockerID, String lockerName, int lockerType)
    {
        DLog.log("ProPTTChannel", "lockIndex : "+lockIndex);
        if(lockerID.equals(repository.getMyID()))
        {
            if(lockIndex == 0)
            {
                this.lockState = 3;
            }else
            {
                this.masterLockState = 3;
            }
        }else
        {
            if(lockIndex == 0)
            {
                this.lockState = 4;
            }else
            {
                this.masterLockState = 4;
            }
        }


        // Fields are stored before listeners run, so a listener reading the getters sees the new
        // locker.
        this.lockIndex = lockIndex;
        this.lockerID = lockerID;
        this.lockerName = lockerName;
        this.lockType = lockerType;

        for(ProPTTChannelEvents event : events)
        {
            event.onLocked(this, lockIndex, lockerID, lockerName);
        }
    }

    /**
     * Only forwards the event to listeners. lockState, lockerID, lockType and the other lock
     * fields are left as they were, so the getters still return the previous state.
     */
    public void foregroundChannelLocked(int lockIndex, String lockerID, String lockerName, int lockerType)
    {
        for(ProPTTChannelEvents event : events)
        {
            event.onLocked(this, lockIndex, lockerID, lockerName);
        }
    }

    public void channelUnlocked(int lockIndex, String lockerID, String lockerName)
    {
        if(lockIndex == 0)
        {
            this.lockState = 0;
        }else
        {
            this.masterLockState = 0;
        }

        // lockerName is not cleared here. Inside the loop below, lockerID is the method parameter,
        // which shadows the field, so listeners receive the caller's value and not the empty
        // field.
        this.lockerID = "";
        this.lockType = -1;
        for(ProPTTChannelEvents event : events)
        {
            event.onUnLocked(this,lockIndex, lockerID, lockerName);
        }
    }

    public void channelJoined(String userID, String userName, int userCount)
    {
        // Only the user's own join marks the channel connected, but the count is taken from the
        // argument for any user. userID must not be null.
        if(userID.equals(repository.getMyID()))
        {
            this.isConnected = true;
        }

        this.joinedUserCount = userCount;
        for(ProPTTChannelEvents event : events)
        {
            event.onJoined(this, userID, userName, userCount);
        }
    }

    public void channelLeaved(String userID, String userName, int userCount)
    {
        // Mirror of channelJoined: only the user's own leave clears isConnected.
        if(userID.equals(repository.getMyID()))
        {
            this.isConnected = false;
        }

        this.joinedUserCount = userCount;
        for(ProPTTChannelEvents event : events)
        {
            event.onLeaved(this, userID, userName, userCount);
        }
    }

    /**
     * Stores the uploader on this instance but passes the channel argument to listeners, which
     * need not be this object.
     */
    public void channelVideoShared(ProPTTChannel channel, String uploader)
    {
        this.setVideoUploader(uploader);

        for(ProPTTChannelEvents event : events)
        {
            event.onVideoShared(channel);
        }
    }

    public void channelVideoUnshared(ProPTTChannel channel)
    {
        // Resets the uploader to the empty string, the same value a new channel starts with.
        this.setVideoUploader("");

        for(ProPTTChannelEvents event : events)
        {
            event.onVideoUnshared(channel);
        }
    }

    /**
     * Call start and end carry no state; they only fan out to listeners.
     */
    public void channelCallStart()
    {
        for(ProPTTChannelEvents event : events)
        {
            event.onCallStart();
        }
    }

    public void channelCallEnd()
    {
        for(ProPTTChannelEvents event : events)
        {
            event.onCallEnd();
        }
    }

    public String getVideoUploader()
    {
        return videoUploader;
    }

    public void setVideoUploader(String videoUploader)
    {
        this.videoUploader = videoUploader;
    }

    public String getLastMasterLockerName() {
        return lastMasterLockerName;
    }

    public void setLastMasterLockerName(String lastMasterLockerName) {
        this.lastMasterLockerName = lastMasterLockerName;
    }

    public String getLastLockerName() {
        return lastLockerName;
    }

    public void setLastLockerName(String lastLockerName) {
        this.lastLockerName = lastLockerName;
    }

    public int getTot()
    {
        return tot;
    }

    public int getCurTot() {
        return curTot;
    }

    public void setCurTot(int curTot) {
        this.curTot = curTot;
    }

    public int getEmergencyTot() {
        return emergencyTot;
    }

    public void setEmergencyTot(int emergencyTot) {
        this.emergencyTot = emergencyTot;
    }

    public boolean isVideoShare()
    {
        return isVideoShare;
    }

    public int getSlotType()
    {
        return slotType;
    }

    public void setSlotType(int slotType) {
        this.slotType = slotType;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public int getChannelID() {
        return channelID;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getJoinedUserCount() {
        return joinedUserCount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ProPTTChannelEvents> getEvents() {
        return events;
    }

    public void setRequestLockWhenLocking(boolean yes, int lockType)
    {
        this.requestLockWhenLocking = yes;
        this.requestLockType = lockType;
    }

    public boolean isRequestLockWhenLocking()
    {
        return requestLockWhenLocking;
    }

    public int getRequestLockType()
    {
        return requestLockType;
    }

    public int getLockType()
    {
        return lockType;
    }

    public void setLockType(int lockType)
    {
        this.lockType = lockType;
    }

    public String getChannelID11() {
        return channelID11;
    }

    public JSONObject getReceiverUsers()
    {
        return receiverUsers;
    }
}
