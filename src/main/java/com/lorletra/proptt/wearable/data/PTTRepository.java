/*
 * Keeps in-memory state in one lazily created instance: the user's ID and name, channels keyed by
 * int in a SparseArray, chat rooms keyed by string, and the current and previous foreground
 * channel. Callers reach it through getInstance and read or change fields through getters and
 * setters. clear resets the session fields but keeps several others.
 */
package com.lorletra.proptt.wearable.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.util.DLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTTRepository {

    private static final String TAG = "PTTRepository";

    private Context context;
    /**
     * Set by the first getInstance call; the Context passed then is kept for the life of the
     * instance, and contexts passed on later calls are ignored.
     */
    private static PTTRepository instance;

    private String appName = "";
    private String presence = "";
    private boolean isClickable = true;

    private String myID = "";
    private String myName = "";
    private Bitmap picture;
    /**
     * getChannels returns this live SparseArray, so callers that add or remove entries change the
     * repository directly; getSlotList instead returns a sorted copy.
     */
    private SparseArray<ProPTTChannel> channels = new SparseArray<ProPTTChannel>();
    private Map<String, ProPTTChatRoom> chatRooms = new HashMap<String, ProPTTChatRoom>();

    private int pushToTalkType = 0;
    private ProPTTChannel foregroundChannel = null;
    private ProPTTChannel previousChannel = null;
    private boolean isLastPTTExist = false;
    private boolean isCalling = false;
    private boolean lockedByMe = false;

    private PTTRepository(Context context) {
        this.context = context;
    }

    public static PTTRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PTTRepository(context);
        }
        return instance;
    }

    public String getMyID() {
        return myID;
    }

    public void setMyID(String myID) {
        this.myID = myID;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public SparseArray<ProPTTChannel> getChannels() {
        return channels;
    }

    /**
     * Copies the channel values into a new list and sorts them by slot type ascending; the sort is
     * stable, so channels with equal slot type keep SparseArray's ascending key order. Slot types
     * 2, 0, 1 come out as 0, 1, 2, and editing the list leaves channels unchanged.
     */
    public List<ProPTTChannel> getSlotList() {

        List<ProPTTChannel> channelList = new ArrayList<ProPTTChannel>(channels.size());
        for(int i = 0; i < channels.size(); i++) {
            channelList.add(channels.valueAt(i));
        }

        Collections.sort(channelList, new Comparator<ProPTTChannel>() {
            @Override
            public int compare(ProPTTChannel channel1, ProPTTChannel channel2) {
                return Integer.valueOf(channel1.getSlotType()).compareTo(Integer.valueOf(channel2.getSlotType()));
            }
        });
        return channelList;
    }

    public ProPTTChannel getForegroundChannel() {
        return foregroundChannel;
    }

    /**
     * Whatever was foreground becomes previousChannel before the new value is stored, even when
     * the new value is null or the same channel, so calling this twice with X leaves X as both
     * foreground and previous.
     */
    public void setForegroundChannel(ProPTTChannel foregroundChannel) {
        this.previousChannel = this.foregroundChannel;
        this.foregroundChannel = foregroundChannel;

        DLog.log(TAG, "foregroundChannel : " + foregroundChannel + " previousChannel : " + previousChannel);
        if (foregroundChannel != null) {
            DLog.log(TAG, "foregroundChannel.getChannelName() : " + foregroundChannel.getChannelName());
        }
        if (previousChannel != null) {
            DLog.log(TAG, "previousChannel.getChannelName() : " + previousChannel.getChannelName());
        }
    }

    public boolean isLockedByMe() {
        return lockedByMe;
    }

    public void setLockedByMe(boolean lockedByMe) {
        this.lockedByMe = lockedByMe;
    }

    /**
     * Unlike setForegroundChannel, this leaves previousChannel untouched.
     */
    public void clearForgroundChannel() {
        this.foregroundChannel = null;
    }

    public Map<String, ProPTTChatRoom> getChatRooms() {
        return chatRooms;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPresence() {
        return presence;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public Bitmap getProfileImage() {
        return picture;
    }

    public void setProfileImage(Bitmap image) {
        this.picture = image;
    }

    public int getPushToTalkType() {
        return pushToTalkType;
    }

    public void setPushToTalkType(int pushToTalkType) {
        this.pushToTalkType = pushToTalkType;
    }

    public boolean isLastPTTExist() {
        return isLastPTTExist;
    }

    public void setLastPTTExist(boolean lastPTTExist) {
        isLastPTTExist = lastPTTExist;
    }

    public ProPTTChannel getPreviousChannel() {
        return previousChannel;
    }

    /**
     * Overwrites previousChannel directly without changing foregroundChannel.
     */
    public void setPreviousChannel(ProPTTChannel previousChannel) {
        if (previousChannel != null) {
            DLog.log(TAG, "previousChannel name : " + previousChannel.getChannelName() + " slotType : " + previousChannel.getSlotType());
        }
        this.previousChannel = previousChannel;
    }

    public boolean isCalling() {
        return isCalling;
    }

    public void setIsCalling(boolean iscalling) {
        this.isCalling = iscalling;
    }

    /**
     * Resets the session fields, with pushToTalkType back to 0, the press-and-hold code; appName,
     * presence, isClickable, the profile image, isCalling and lockedByMe keep their values.
     */
    public void clear() {
        DLog.log(TAG, "###### clear ######");
        myID = "";
        myName = "";
        channels.clear();
        chatRooms.clear();
        isLastPTTExist = false;
        pushToTalkType = 0;
        previousChannel = null;
        foregroundChannel = null;
    }
}
