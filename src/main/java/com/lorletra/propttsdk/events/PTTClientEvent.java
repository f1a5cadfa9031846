/*
 * PTTClientEvent is the callback set a client implements to receive channel, group, invite,
 * subscription, buddy, messaging, connection, location and device status events. Many callbacks
 * deliver their data as a single String, such as lists of users, channels or organizations,
 * profiles and notices; the interface itself does not parse or define that text. Some carry
 * numeric IDs or result codes together with text details, and some carry raw bytes, such as
 * captured VOX audio, buddy photos and custom private messages. An implementing class must define
 * every method except onRingerModeChanged, which has an empty default body.
 */
package com.lorletra.propttsdk.events;

import android.location.Location;

import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;

public interface PTTClientEvent {
    void onGroupOpened(Group group);

    void onNextChannel();

    void onPreviousChannel();

    void onPrivateMessageReceivedFromServerPlugin(String message);

    void onPublicMessageReceivedFromServerPlugin(String message);

    void onAwakeUser(String user);

    void onLogingMessage(String level, String message);

    void onProvisioned(String profile);

    void onProvisionUpdated(String profile);

    void onChannelOpened(PTTChannel channel);

    void onInviteRequested(int inviteId, String inviteName, String inviteInfo,
                           String channelName, String channelId, String channelInfo);

    void onInviteAccepted(int inviteId, String channelName, String channelId, String channelInfo);

    void onInviteDenied(int inviteId, String channelName, String channelId, String channelInfo);

    void onInviteCanceled(int resultCode, String reason);

    void onSubscribeRequested(int subId, String userId, String userInfo);

    void onSubscribeAccepted(int subId, String userId, String userInfo);

    void onSubscribeDenied(int subId, String userId);

    void onSubscribeCanceled(int subId, String userId);

    void onUnSubscribed(int subId, String userId, String userInfo);

    void onBuddies(String buddies);

    void onBuddyRequested(int buddyId, String buddyName, String buddyInfo);

    void onBuddyAccepted(int buddyId, String buddyName, String buddyInfo);

    void onBuddyDenied(int buddyId, String buddyInfo);

    void onBuddyPhotoReceived(String buddyInfo, int photoType, int photoId, byte[] photoData);

    void onProfileUpdated(String profile);

    void onNotices(String notices);

    void onUsers(String users);

    void onChildOrganizationsUsers(String childOrganizationUsers);

    void onProfileSearched(String profiles);

    void onChannelSearched(String channels);

    void onChannelUpdated(String channel);

    void onChannelCreated(int channelId);

    void onChannelDeleted(int resultCode);

    void onOrganizations(String organizations);

    void onGroups(String groups);

    void onChannels(String channels);

    void onMembers(String members);

    void onChannel(String channel);

    void onProfile(String profile);

    void onPresenceUpdated(String buddyId, String presence);

    void onLatency(long latency);

    void onPhotoUpdated(int resultCode);

    void onResult(int sequenceId, int resultCode, String message);

    void onError(int errorCode, String message);

    void onVoxDataCaptured(byte[] data, int sequenceNo, long timestamp);

    void onSOS();

    void onSetup();

    void onAwakeChannelUser(int channelId, String user);

    void onPrivateCustomMessageReceived(String sender, String receiver, byte[] data, int length);

    void onPrivateMessageReceived(String sender, String receiver, String message);

    void onSysCommand(int command, String channel, String message);

    void onDisconnected(int errorCode);

    void onConnected();

    void onMyLocationChanged(Location location);

    void onBluetoothStatusChanged(int inStatus);

    /**
     * This name starts with a capital O, unlike the other methods, so an implementation must use
     * this exact spelling to override it.
     */
    void OnUSBDeviceStatusChanged(int inStatus);

    /**
     * The phone's ringer mode changed (normal, vibrate or silent), as the controller service hears it.
     */
    default void onRingerModeChanged() {
    }
}
