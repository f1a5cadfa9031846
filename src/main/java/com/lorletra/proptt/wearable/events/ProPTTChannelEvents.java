/*
 * Declares void listener methods for a single channel, grouped into call, membership, lock, video
 * sharing and error events. Every method except the two call methods receives the ProPTTChannel it
 * concerns.
 */
package com.lorletra.proptt.wearable.events;

import com.lorletra.proptt.wearable.core.ProPTTChannel;

public interface ProPTTChannelEvents {

    //call

    public void onCallStart();
    public void onCallEnd();

    //using

    public void onJoined(ProPTTChannel channel,String userID, String userName,int userCount);
    public void onLeaved(ProPTTChannel channel, String useID, String userName,int userCount);


    //lock

    public void onRequestLock(ProPTTChannel channel, int lockType);
    public void onRequestLockCanceled(ProPTTChannel channel);
    public void onLocked(ProPTTChannel channel, int lockType ,String userID, String userName);
    public void onUnLocked(ProPTTChannel channel, int lockType,String userID, String userName);


    //videoStream

    public void onVideoShared(ProPTTChannel channel);
    public void onVideoUnshared(ProPTTChannel channel);


    //other
    public void onPTTChannelError(ProPTTChannel channel, int ec, String message);
}
