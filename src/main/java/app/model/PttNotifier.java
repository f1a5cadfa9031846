/*
 * Builds and posts the app's notifications for push-to-talk events such as channel invites, joins,
 * chat messages and server connection state, with one shared instance handed out by getInstance.
 * Each notify or show method first stores its command and arguments in notiDatas under a fixed
 * notification id. It then formats a title and message and passes them to fire or
 * fireNotification, sometimes followed by a notification sound. fireNotification saves ongoing
 * notifications to the shared repository. On Android O and later it forwards everything to
 * PTTService as intent extras; on older releases it builds the notification here with custom
 * RemoteViews, a delete intent and a wearable reply action. resendPending replays the stored
 * records through the matching WithFlags methods, and clearAll and cancelAllExceptPersistent
 * remove notifications together with their records.
 */
package app.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.lorletra.proptt.R;
import com.lorletra.proptt.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.IntroActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.FileNode;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * getInstance caches the first instance in a static field, so callers that go through it share one
 * notiDatas map, one set of reply choices and the same bitmaps. The public constructor builds a
 * separate instance with its own empty map, although it still overwrites the static settings
 * field.
 */
public class PttNotifier {
	/**
	 * Log tag passed to DLog by the log lines in this class.
	 */
	public final String TAG = "PTTNotificationManager";
	/**
	 * Filled on the first getInstance call and never reset by this class.
	 */
	private static PttNotifier instance = null;
	/**
	 * Maps an incoming numeric code to the command that displays it; for example 81 gives
	 * showInviteChannel. Any code outside the five listed returns null, so callers must check
	 * before using the result. notiIdForCode maps the same five codes to notification ids.
	 */
	public static NotiCommand commandForCode(int code) {
		switch (code) {
			case 31: return NotiCommand.showRequestConnect;
			case 30: return NotiCommand.showChannelJoinMessage;
			case 69: return NotiCommand.showSubscribeChannel;
			case 81: return NotiCommand.showInviteChannel;
			case 53: return NotiCommand.showRequestFriends;
		}
		return null;
	}
	/**
	 * Kinds of notification. The ordinal is what travels in intents, both in the Command extra of
	 * the pending intents and in the wearable reply bundle. Reordering or inserting values
	 * therefore changes what an ordinal already stored in a pending intent resolves to.
	 */
	public enum NotiCommand {
	    showServerConnected, showServerDisconnected, showRequestConnect, showVoicePTT, showVideoPTT, showChatMessage, showChatMessage11,
	    showChannelJoinMessage, showInviteChannel,
	    showInviteChannelOne, showSubscribeChannel, showCurrentChannel, showJoinChannel, showLeaveChannel, showDeleteChannel, showRequestFriends,
	    showVideoShare,
	    showEmergencyDetection;


	    /**
	     * Scans the values in order to turn an ordinal from an intent back into a command. A
	     * negative or too-large number, such as 18 for these 18 values, returns null instead of
	     * throwing the way values()[n] would.
	     */
	    public static NotiCommand fromOrdinal(int n) {
	        for (NotiCommand x : values()) {
	            if (x.ordinal() == n)
	                return x;
	        }
	        return null;
	    }

	    private int code;

	    NotiCommand() {
	        this.code = code;
	    }
	}

	private Context context;
	/**
	 * Compat manager used by cancel, clearAll and the pre-O posting path.
	 */
	public  NotificationManagerCompat notifier;
	/**
	 * Plays the notification sound after the plain notify methods, and after the WithFlags methods
	 * only when isVibrate is true.
	 */
	private SoundPlayer soundPlayer  = null;
	/**
	 * Five localized canned answers offered by the wearable RemoteInput; built once in the
	 * constructor and reused for every post.
	 */
	public CharSequence[] replyChoices;

	/**
	 * Static, so each construction replaces it with the repository for the newest context.
	 * fireNotification reads it for ongoing state, the last PTT state, the current channel and the
	 * last PTT sender.
	 */
	protected static PTTRepository2 settings = null;
	/**
	 * Preference source for the video-lock switch read while drawing the pre-O expanded layout.
	 */
	protected PttPreferences stateManager;
	public Bitmap largeIcon;
	/**
	 * Solid-colour bitmap set as the wearable background on every pre-O post.
	 */
	public Bitmap replyBackground;
	/**
	 * Raw map from notification id to NotiData. Each id holds one record, so a later notification
	 * with the same id replaces the earlier record. Ids used here: 1 connect request, 2 chat, 3
	 * video share, 4 invites, 5 subscribe, 6 join, 7 leave, 8 delete, 9 friend request, 10 join
	 * message, and 9999 for the ongoing slot shared by connection, current-channel, PTT and
	 * emergency records.
	 */
	public Map notiDatas = new HashMap<>();

	/**
	 * Loads the shared helpers, decodes the launcher icon and prepares the wearable background and
	 * reply choices. It posts nothing.
	 */
	public PttNotifier(Context context) {
		this.context = context;
		this.notifier = NotificationManagerCompat.from(context);
		this.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		PttNotifier.settings = PTTRepository2.initInstance(context);		
		this.stateManager = PttPreferences.getInstance(context);

		int backgroudColor;
		// Context.getColor exists from API 23; older releases use the Resources form of the same
		// lookup.
		if(Build.VERSION.SDK_INT >= 23) {
			backgroudColor = context.getColor(R.color.wearable_notification_background);
		}
		else {
			backgroudColor = context.getResources().getColor(R.color.wearable_notification_background);
		}

		int backgroundWidth = 320;
		int backgroundHeight = 320;
		// ARGB_8888 uses four bytes per pixel, so this bitmap holds 320 * 320 * 4 = 409,600 bytes
		// for the life of the instance.
		this.replyBackground = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
		this.replyBackground.eraseColor(backgroudColor);

		this.soundPlayer = SoundPlayer.getInstance(context);

		replyChoices = buildReplyChoices(context);


	}
	/**
	 * Returns the notification id for the same five codes commandForCode knows, and these match
	 * the ids the notify methods post under. For example 31 gives 1, the id notifyRequestConnect
	 * uses, and 81 gives 4, the invite id. Any other code gives -1.
	 */
	public static int notiIdForCode(int code) {
	    switch (code) {
	        case 31: return 1;
	        case 30: return 10;
	        case 69: return 5;
	        case 81: return 4;
	        case 53: return 9;
	    }
	    return -1;
	}
	/**
	 * Lazily creates the instance with the first caller's context. Later calls return the cached
	 * instance whatever context they pass.
	 */
	public static PttNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new PttNotifier(context);
		}
		return instance;
	}
	/**
	 * The array order is the order handed to RemoteInput.setChoices in fireNotification.
	 */
	private static final CharSequence[] buildReplyChoices(Context context) {
		CharSequence[] choices = new CharSequence[5];
		choices[0] = context.getString(R.string.Yes);
		choices[1] = context.getString(R.string.No);
		choices[2] = context.getString(R.string.Roger);
		choices[3] = context.getString(R.string.Clear);
		choices[4] = context.getString(R.string.BusyRightNow);
		return choices;
	}
	/**
	 * Both layouts are rebuilt on every pre-O fireNotification call, so these fields only hold the
	 * most recent pair.
	 */
	protected  RemoteViews lowVersionLayout;
	protected RemoteViews lowVersionExpandedLayout;

	/**
	 * Record of one posted notification: its id, its command, and the arguments needed to call the
	 * matching method again. resendPending casts args by position, so each notify method must add
	 * its arguments in the order that its replay case reads them.
	 */
	public class NotiData {
        public int id;
        public NotiCommand command;
        public List args = new ArrayList<>();

        public NotiData(int id, NotiCommand command, List args) {
            this.id = id;
            this.command = command;
            this.args = args;
        }
    }

	/**
	 * Posts the invite under id 4 with the ticker on and always plays the sound. A null channel
	 * does nothing, and no record is stored. Type "1" channels show the inviter as title and a
	 * fixed "[1:1]" message prefix. Other channels show "[label] name"; for example label A and
	 * name Team give "[A] Team".
	 */
	public void notifyInviteChannel(String userName, ProPttChannel channel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showInviteChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);
			// Stored before posting, so a later resendPending can rebuild the invite even when
			// posting fails inside fireNotification.
			notiDatas.put(4, new NotiData(4, command, args));

			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", userName);
				message = String.format("[%s] %s", "1:1", context.getString(R.string.InvitedToChannel));
				fire(4, title, message, 0, makeMainPendingIntent(4, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", channel.getTypeLabel(), context.getString(R.string.InvitedToChannel));
				fire(4, title, message, 0, makeMainPendingIntent(4, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			}

			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}
	/**
	 * Same output as notifyInviteChannel, but the ticker follows isTaker and the sound plays only
	 * when isVibrate is true. resendPending calls it with both set to false.
	 */
	public void notifyInviteChannelWithFlags(String userName, ProPttChannel channel, boolean isTaker, boolean isVibrate) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showInviteChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);
			notiDatas.put(4, new NotiData(4, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", userName);
				message = String.format("[%s] %s", "1:1", context.getString(R.string.InvitedToChannel));
				fire(4, title, message, 0, makeMainPendingIntent(4, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", channel.getTypeLabel(), context.getString(R.string.InvitedToChannel));
				fire(4, title, message, 0, makeMainPendingIntent(4, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			}

			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * Invite without a channel object. It is stored and posted under id 4 like the channel invite,
	 * so either one replaces the other, and its content intent carries channel id -1. The number
	 * string appears in both the title and the message.
	 */
	public void notifyInviteChannelOne(String numberString, boolean isTaker, boolean isVibrate) {
		NotiCommand command = NotiCommand.showInviteChannelOne;
		List<Object> args = new ArrayList<Object>();
		args.add(numberString);
		notiDatas.put(4, new NotiData(4, command, args));
		String title = String.format("[%s] %s", numberString, context.getString(R.string.InvitedMessage));
		String message = String.format(" %s", numberString);
		fire(4, title, message,0, makeMainPendingIntent(4, command, -1),
				Notification.FLAG_AUTO_CANCEL, isTaker, command);
		if (isVibrate) {
			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}
	/**
	 * Posts under id 6 with the ticker on and the sound. For type "1" channels the title is the
	 * display name alone; for others it is "[label] name". The message always begins with the
	 * number string in brackets.
	 */
	public void notifyJoinChannel(String numberString, ProPttChannel channel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showJoinChannel;

			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(channel);
			notiDatas.put(6, new NotiData(6, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.JoinMessage));
				fire(6, title, message,0, makeMainPendingIntent(6, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.JoinMessage));
				fire(6, title, message, 0, makeMainPendingIntent(6, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			}

			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}
	/**
	 * Flag-driven form of notifyJoinChannel; resendPending replays join records through it with
	 * ticker and sound off.
	 */
	public void notifyJoinChannelWithFlags(String numberString, ProPttChannel channel, boolean isTaker, boolean isVibrate){
		if(channel != null) {
			NotiCommand command = NotiCommand.showJoinChannel;

			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(channel);
			notiDatas.put(6, new NotiData(6, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.JoinMessage));
				fire(6, title, message,0, makeMainPendingIntent(6, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.JoinMessage));
				fire(6, title, message, 0, makeMainPendingIntent(6, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			}
			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * The only leave method. Because it already takes isTaker and isVibrate, resendPending calls
	 * it directly with both false. It posts under id 7.
	 */
	public void notifyLeaveChannel(String numberString, ProPttChannel channel, boolean isTaker, boolean isVibrate){
		if(channel != null) {
			NotiCommand command = NotiCommand.showLeaveChannel;

			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(channel);
			notiDatas.put(7, new NotiData(7, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.LeaveMessage));
				fire(7, title, message, 0,
						makeMainPendingIntent(7, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, context.getString(R.string.LeaveMessage));
				fire(7, title, message,0,
						makeMainPendingIntent(7, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			}
			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * Stored and posted under id 1 with the ticker on. This method plays no sound.
	 */
	public void notifyRequestConnect(String numberString, boolean isVibrate) {
		NotiCommand command = NotiCommand.showRequestConnect;
		List<Object> args = new ArrayList<Object>();
		args.add(numberString);
		notiDatas.put(1, new NotiData(1, command, args));
		String sysTle = context.getString(R.string.app_name);
		String title = String.format("[%s] %s", numberString, sysTle + " " + context.getString(R.string.AwakeUser));
		String message = sysTle;
		// The app name goes in as fire's title and the bracketed request as its message. For
		// example number 100 gives the title "<app name>" and the message "[100] <app name>
		// <AwakeUser text>".
		fire(1, message, title,0, makeMainPendingIntent(1, command, -1),
				Notification.FLAG_AUTO_CANCEL, true, command);
	}
	/**
	 * Posts the friend request under id 9 with the app name as title, and always plays the sound.
	 */
	public void notifyRequestFriends(String userName){
		NotiCommand command = NotiCommand.showRequestFriends;
		List<Object> args = new ArrayList<Object>();
		args.add(userName);
		notiDatas.put(9, new NotiData(9, command, args));
		String title = context.getString(R.string.app_name);
		String message = String.format("[%s] %s", userName, context.getString(R.string.RequestBuddyMessage));
		fire(9, title, message,0,
				makeMainPendingIntent(9, command, -1),
				Notification.FLAG_AUTO_CANCEL, true, command);

		soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
	}
	/**
	 * Same text as notifyRequestFriends, with the ticker and sound controlled by the flags.
	 */
	public void notifyRequestFriendsWithFlags(String userName, boolean isTaker, boolean isVibrate) {
		NotiCommand command = NotiCommand.showRequestFriends;
		List<Object> args = new ArrayList<Object>();
		args.add(userName);
		notiDatas.put(9, new NotiData(9, command, args));
		String title = context.getString(R.string.app_name);
		String message = String.format("[%s] %s", userName, context.getString(R.string.RequestBuddyMessage));
		fire(9, title, message,0,
				makeMainPendingIntent(9, command, -1),
				Notification.FLAG_AUTO_CANCEL, isTaker, command);

		if (isVibrate) {
			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}
	/**
	 * Ongoing notification in the 9999 slot with the ticker off. tr becomes the badge number:
	 * setNumber below O, the badge extra on O and later. Because the slot is shared, this replaces
	 * any current-channel, PTT or disconnect notification and its record.
	 */
	public void notifyServerConnected(int tr) {
		NotiCommand command = NotiCommand.showServerConnected;
		List<Object> args = new ArrayList<Object>();
		args.add(tr);
		notiDatas.put(9999, new NotiData(9999, command, args));

		String title = context.getString(R.string.app_name);
		String message = context.getString(R.string.JoinChannel);
		fire(9999, title, message,tr, makeMainPendingIntent(9999, command, -1),
				Notification.FLAG_ONGOING_EVENT, false, command);


	}
	/**
	 * Connected notice with a caller-chosen ticker; resendPending passes false.
	 */
	public void notifyServerConnectedWithFlags(int tr, boolean isTaker) {
		NotiCommand command = NotiCommand.showServerConnected;
		List<Object> args = new ArrayList<Object>();
		args.add(tr);
		notiDatas.put(9999, new NotiData(9999, command, args));

		String title = context.getString(R.string.app_name);
		String message = context.getString(R.string.JoinChannel);
		fire(9999, title, message,tr, makeMainPendingIntent(9999, command, -1),
				Notification.FLAG_ONGOING_EVENT, isTaker, command);


	}
	/**
	 * Ongoing disconnect notice in the 9999 slot with the ticker on; mid becomes the badge number
	 * the same way tr does for the connected notice.
	 */
	public void notifyServerDisconnected(int mid) {
		NotiCommand command = NotiCommand.showServerDisconnected;
		List<Object> args = new ArrayList<Object>();
		args.add(mid);
		notiDatas.put(9999, new NotiData(9999, command, args));
		String title = context.getString(R.string.app_name);
		String message =  context.getString(R.string.NetworkConnectError);
		fire(9999, title, message, mid, makeMainPendingIntent(9999, command, -1),
				Notification.FLAG_ONGOING_EVENT, true, command);
	}
	/**
	 * Disconnect notice with a caller-chosen ticker; resendPending passes false.
	 */
	public void notifyServerDisconnectedWithFlags(int mid, boolean isTaker) {
		NotiCommand command = NotiCommand.showServerDisconnected;
		List<Object> args = new ArrayList<Object>();
		args.add(mid);
		notiDatas.put(9999, new NotiData(9999, command, args));
		String title = context.getString(R.string.app_name);
		String message =  context.getString(R.string.NetworkConnectError);
		fire(9999, title, message, mid, makeMainPendingIntent(9999, command, -1),
				Notification.FLAG_ONGOING_EVENT, isTaker, command);
	}
	/**
	 * Posts the subscription request under id 5 with the ticker on and the sound. Titles follow
	 * the same type "1" rule as joins.
	 */
	public void notifySubscribeChannel(String userName, ProPttChannel channel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showSubscribeChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);
			notiDatas.put(5, new NotiData(5, command, args));

			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", userName, context.getString(R.string.RequestSubscriptionMessage));
				fire(5, title, message,0, makeMainPendingIntent(5, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", userName, context.getString(R.string.RequestSubscriptionMessage));
				fire(5, title, message,0, makeMainPendingIntent(5, command, channel.getChannelId()),
								Notification.FLAG_AUTO_CANCEL, true, command);
			}
			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}
	/**
	 * Subscription request with flag-controlled ticker and sound, used by resendPending.
	 */
	public void notifySubscribeChannelWithFlags(String userName, ProPttChannel channel, boolean isTaker, boolean isVibrate) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showSubscribeChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);
			notiDatas.put(5, new NotiData(5, command, args));

			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", userName, context.getString(R.string.RequestSubscriptionMessage));
				fire(5, title, message,0, makeMainPendingIntent(5, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", userName, context.getString(R.string.RequestSubscriptionMessage));
				fire(5, title, message,0, makeMainPendingIntent(5, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			}
			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * Delegates with the ticker off. Neither form of the PTT notice plays a sound.
	 */
	public void notifyVideoPTT(String userName, ProPttChannel channel) {
		notifyVideoPTTWithFlags(userName, channel, false);
	}
	/**
	 * Puts the ongoing video PTT notice in the 9999 slot, replacing whatever held that slot. The
	 * content intent still targets the numeric channel.
	 */
	public void notifyVideoPTTWithFlags(String userName, ProPttChannel channel, boolean isTaker) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showVideoPTT;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);
			notiDatas.put(9999, new NotiData(9999, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());

			}
			message = String.format("[%s] %s", userName, context.getString(R.string.VideoPTTNot));
			// The extra channel id defaults to the numeric id as text, so 42 gives "42". For type
			// "1" channels that have a remote chat, the chat room id replaces it, while the
			// content intent still carries the numeric id.
			String channelID = Integer.toString(channel.getChannelId());
			if (channel.getChannelType().equals("1")) {
				OneToOneChat chat = channel.getRemoteChannel();
				if (chat != null) {
					channelID = chat.getChatRoomId();
				}
			}
			// Called directly instead of through fire so that the derived channel id reaches the
			// repository and the service extras.
			fireNotification(9999, title, message,0,
					makeMainPendingIntent(9999, command, channel.getChannelId()),
					Notification.FLAG_ONGOING_EVENT, isTaker, command, channelID );
		}
	}
	/**
	 * Stores the record under id 3 even when nothing is posted. The notification and the sound
	 * happen only when isNotReceiveShareVideo returns true. The owner name comes from videoChannel
	 * and stays empty when it is null. The content intent carries channel id -1.
	 */
	public void notifyVideoShare(String fileName, ProPttChannel channel, VideoChannelController videoChannel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showVideoShare;
			List<Object> args = new ArrayList<Object>();
			args.add(fileName);
			args.add(channel);
			args.add(videoChannel);
			notiDatas.put(3, new NotiData(3, command, args));

			String userName = "";
			if(videoChannel!=null) {
				userName = videoChannel.getOwnerName();
			}
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", userName);
				message = String
						.format("[%s] %s", "1:1", context.getString(R.string.VideoShareStartMessage));
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String
						.format("[%s] %s", userName, context.getString(R.string.VideoShareStartMessage));
			}

			PttPreferences helper = PttPreferences.getInstance(context);
			if (helper.isNotReceiveShareVideo()) {
				fire(3, title, message,0, makeMainPendingIntent(3, command, -1),
						Notification.FLAG_AUTO_CANCEL, true, command);
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * Posts without reading the share-video preference and plays no sound. resendPending uses it,
	 * so a replay can show a share that the non-flag method had held back.
	 */
	public void notifyVideoShareWithFlags(String fileName, ProPttChannel channel, VideoChannelController videoChannel, boolean isTaker) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showVideoShare;
			List<Object> args = new ArrayList<Object>();
			args.add(fileName);
			args.add(channel);
			args.add(videoChannel);
			notiDatas.put(3, new NotiData(3, command, args));

			String userName = "";
			if(videoChannel!=null) {
				userName = videoChannel.getOwnerName();
			}
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", userName);
				message = String
						.format("[%s] %s", "1:1", context.getString(R.string.VideoShareStartMessage));
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String
						.format("[%s] %s", userName, context.getString(R.string.VideoShareStartMessage));
			}
			fire(3, title, message,0, makeMainPendingIntent(3, command, -1),
					Notification.FLAG_AUTO_CANCEL, isTaker, command);
		}
	}
	/**
	 * Delegates with the ticker off.
	 */
	public void notifyVoicePTT(String userName, ProPttChannel channel) {
		notifyVoicePTTWithFlags(userName, channel, false);
	}
	/**
	 * Ongoing voice PTT notice in the 9999 slot. The channel id handed to fireNotification is
	 * derived in the same way as for video PTT.
	 */
	public void notifyVoicePTTWithFlags(String userName, ProPttChannel channel, boolean isTaker) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showVoicePTT;
			List<Object> args = new ArrayList<Object>();
			args.add(userName);
			args.add(channel);

			notiDatas.put(9999, new NotiData(9999, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());

			}
			message = String.format("[%s] %s", userName, context.getString(R.string.VoicePTTNot));
			String channelID = Integer.toString(channel.getChannelId());
			if (channel.getChannelType().equals("1")) {
				OneToOneChat chat = channel.getRemoteChannel();
				if (chat != null) {
					channelID = chat.getChatRoomId();
				}
			}
			fireNotification(9999, title, message, 0, makeMainPendingIntent(9999, command, channel.getChannelId()),
					Notification.FLAG_ONGOING_EVENT, isTaker, command, channelID);
		}
	}
	/**
	 * Cancels every notification this manager posted, including the ongoing 9999 one, and forgets
	 * all records, so a later resendPending has nothing to replay.
	 */
	public void clearAll() {

		notifier.cancelAll();
		notiDatas.clear();
	}

	/**
	 * Cancels and forgets every record except id 9999; notifications posted without a record are
	 * left alone. The loop walks a copy because removing from notiDatas while iterating its own
	 * values would throw ConcurrentModificationException. Any exception is printed and ends the
	 * loop early, which leaves the remaining entries in place.
	 */
	public void cancelAllExceptPersistent() {
		try {

			Map<Integer, NotiData> notificationDatas = new HashMap<>(notiDatas);
			DLog.log(TAG, "notificationDatas : " + notificationDatas);
			Collection<NotiData> values = notificationDatas.values();
			Iterator<NotiData> iterator = values.iterator();
			while(iterator.hasNext()) {
				NotiData next = iterator.next();
				int id = next.id;
				if(id == 9999) {
					continue;
				}

				cancel(id);
				notiDatas.remove(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes only the posted notification; its record stays in notiDatas until removeData,
	 * clearAll or a replay replaces it.
	 */
	public void cancel(int id) {

		notifier.cancel(id);
	}

	/**
	 * Shortcut that passes an empty string as id2, so that is what the repository and the service
	 * or wearable extras receive.
	 */
	public void fire(int id, String title, String message, int mid,
			PendingIntent intent, int flags, boolean isTaker, NotiCommand type) {
		fireNotification(id, title, message, mid, intent, flags, isTaker, type, "");
	}
	/**
	 * Central posting routine. It saves ongoing notifications to the repository and picks the
	 * display title. It then either forwards everything to PTTService on O and later, or builds
	 * and posts the notification here with custom layouts. Any exception is printed and not
	 * rethrown, so callers get no signal that posting failed.
	 */
	public void fireNotification(int id, String title, String message, int mid,
			PendingIntent intent, int flags, boolean isTaker, NotiCommand command, String id2) {
		DLog.log(TAG, "fireNotification : id=" + id + ", title=" + title);
		try {
            PTTRepository2 repository = settings;

            // ongoing notifications are remembered so they can be rebuilt later
            if (flags == Notification.FLAG_ONGOING_EVENT) {
				// The test is exact equality, so a flags value that combined ONGOING with another
				// bit would skip this save. Every ongoing caller in this class passes
				// FLAG_ONGOING_EVENT alone.
				repository.setScreenMode(id);
				repository.setUserName(title);
				repository.setDeviceId(message);
				repository.setBadgeCount(mid);
				repository.setGridMode(flags);
				repository.setTickerEnabled(isTaker);
				repository.setPendingIntent(intent);
				repository.setListener(command);
				repository.setLastCode(id2);

			}
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
					R.mipmap.ic_launcher);

			String newTitle = title;

			// Runs only from API 24. newTitle starts as the given title and is what every later
			// step displays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (title.equals(context.getString(R.string.app_name)) == true) {
					newTitle = repository.getSessionRepository().getDisplayTitle();

					if (!title.trim().equals("")) {
						newTitle = title;
					}
				}
			}

			// From Android O this method posts nothing itself. Every field travels to PTTService
			// as an extra, with the command sent by name rather than by ordinal, and the service
			// is started as a foreground service. The package name selects between the two action
			// strings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent service = new Intent(context, PTTService.class);
				if (context.getPackageName().equals("com.lorletra.proptt.embedded")) {
					service.setAction("action.em.start.oreo_noti");
				} else {
					service.setAction("action.start.oreo_noti");
				}
				service.putExtra("id", id);
				service.putExtra("title", newTitle);
				service.putExtra("content", message);
				service.putExtra("badge", mid);
				service.putExtra("flag", flags);
				service.putExtra("isTicker", isTaker);
				// name() on a null command throws here, and the catch below absorbs it. Every
				// caller in this class passes a non-null command.
				service.putExtra("command", command.name());
				service.putExtra("channelID", id2);
				int nLastPTTState = repository.getLastPttState();
				service.putExtra("lastPTTState", nLastPTTState);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(service);
					// Records in the repository that a foreground start was requested.
					repository.setForegroundStarted(true);
				} else {
					context.startService(service);
				}
			} else {

				// Below O the notification is built and posted here. NotificationCompat ignores
				// the channel id string given to the builder on these releases.
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
						Integer.toString(id));

				if (isTaker) {
                    // The ticker shows the title and the message on two lines, for example
                    // "Team\n[100] hi".
                    builder.setTicker(newTitle+"\n"+message);
				}

				int lowLayout = R.layout.custom_low_version_noti;
				// Collapsed layout, built fresh on each call; the triangle image marks that the
				// view can be expanded.
				lowVersionLayout = new RemoteViews(context.getPackageName(), lowLayout);

				lowVersionLayout.setTextViewText(R.id.title, newTitle);
				lowVersionLayout.setTextViewText(R.id.content, message);

                lowVersionLayout.setImageViewResource(R.id.triangle, R.drawable.side_triangle);

				int lowExpandLayout = R.layout.custom_low_version_expand_noti;
				lowVersionExpandedLayout = new RemoteViews(context.getPackageName()
						, lowExpandLayout);

				lowVersionExpandedLayout.setTextViewText(R.id.title, newTitle);
				lowVersionExpandedLayout.setTextViewText(R.id.content, message);

				// Lock icon, traced in order. If video lock is off, or there is no current
				// channel, the icon is disabled. Otherwise status 3 gives the by-me icon. Status 4
				// gives the by-other icon, or the requesting icon when isLockAcquired is true.
				// Status 2 gives requesting. Any other status gives the unlocked icon when the
				// channel is connected and the disabled icon when it is not.
				int stateBtn;
				ProPttChannel channel = repository.getCurrentChannel();
				if (stateManager.isVideoLockEnabled()) {
					if (channel != null) {
						if (channel.getNormalLockStatus() == 3) {
							stateBtn = R.drawable.video_lock_by_me;
							lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
						} else if (channel.getNormalLockStatus() == 4) {
							if (!channel.isLockAcquired()) {
								stateBtn = R.drawable.video_lock_by_other;
								lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
							} else {
								stateBtn = R.drawable.video_lock_requesting;
								lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock,
										stateBtn);
							}
						} else if (channel.getNormalLockStatus() == 2) {
							stateBtn = R.drawable.video_lock_requesting;
							lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
						} else if (channel.isConnected()) {
							stateBtn = R.drawable.video_lock_un;
							lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
						} else {
							stateBtn = R.drawable.video_lock_disable;
							lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
						}
					} else {
						stateBtn = R.drawable.video_lock_disable;
						lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
					}
				} else {
					stateBtn = R.drawable.video_lock_disable;
					lowVersionExpandedLayout.setImageViewResource(R.id.notification_lock, stateBtn);
				}

                // A last PTT state of 1 shows the stop icon; any other value shows play.
                int nLastPTTState = repository.getLastPttState();
                if( nLastPTTState == 1 ) {
                    stateBtn = R.drawable.noti_stop;
                    lowVersionExpandedLayout.setImageViewResource(R.id.last_ptt, stateBtn);
                }
                else {
                    stateBtn = R.drawable.play_n;
                    lowVersionExpandedLayout.setImageViewResource(R.id.last_ptt, stateBtn);
                }

                // When a sender is known, the time, the channel line and the last-PTT row become
                // visible. The channel line joins the label and the display name with no space, so
                // A and Team give "[A]Team", and the play button gets a service intent for that
                // channel. Without a sender those views are hidden and a no-recent-senders text is
                // shown.
                FileNode lastPttUser = repository.getLastPttUser();
                if( lastPttUser != null && lastPttUser.getSenderName() != null ) {
                    lowVersionExpandedLayout.setViewVisibility(R.id.time, View.VISIBLE);
                    lowVersionExpandedLayout.setViewVisibility(R.id.setting_txt2, View.VISIBLE);
                    lowVersionExpandedLayout.setViewVisibility(R.id.last_ptt_layout, View.VISIBLE);
                    lowVersionLayout.setViewVisibility(R.id.triangle_layout, View.VISIBLE);

                    lowVersionExpandedLayout.setTextViewText(R.id.time, lastPttUser.getChannel().getLastTalkDateString());
                    lowVersionExpandedLayout.setTextViewText(R.id.setting_txt, lastPttUser.getSenderName());
                    lowVersionExpandedLayout.setTextViewText(R.id.setting_txt2, "[" + lastPttUser.getChannel().getChannelLabel() + "]" + lastPttUser.getChannel()
                            .getDisplayName());
                    Intent lastPttStart = new Intent(context.getApplicationContext(), PTTService
                            .class);
                    lastPttStart.setAction("action.lastPTT");
                    lastPttStart.putExtra("channelID", lastPttUser.getChannel().getChannelId());
                    // Request code 0 is also used by the lock intent, but the two actions differ,
                    // so they stay separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the
                    // channelID extra on each post.
                    PendingIntent pending = PendingIntent.getService(context
                            .getApplicationContext(), 0, lastPttStart, PendingIntent
                            .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    lowVersionExpandedLayout.setOnClickPendingIntent(R.id.last_ptt, pending);
                }
				else {
                    lowVersionExpandedLayout.setViewVisibility(R.id.time, View.GONE);
                    lowVersionExpandedLayout.setViewVisibility(R.id.setting_txt2, View.GONE);
                    lowVersionExpandedLayout.setViewVisibility(R.id.last_ptt_layout, View.GONE);
                    lowVersionLayout.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);
                    lowVersionExpandedLayout.setTextViewText(R.id.setting_txt, context.getResources().getString(R.string.NoRecentSenders));
                }

                // The lock button is clickable only when video lock is enabled and the current
                // channel is connected. In every other case the click target is cleared with null.
                Intent cameraLeader = new Intent(context.getApplicationContext(), PTTService.class);
                cameraLeader.setAction("action.noti.Lock");
                PendingIntent pending2 = PendingIntent.getService(context.getApplicationContext(), 0, cameraLeader, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if( stateManager.isVideoLockEnabled() ) {
                    if( channel != null) {
                        if (channel.isConnected()) {
                            lowVersionExpandedLayout.setOnClickPendingIntent(R.id.notification_lock, pending2);
                        } else {
                            lowVersionExpandedLayout.setOnClickPendingIntent(R.id.notification_lock, null);
                        }
                    } else {
                        lowVersionExpandedLayout.setOnClickPendingIntent(R.id.notification_lock, null);
                    }
                } else {
                    lowVersionExpandedLayout.setOnClickPendingIntent(R.id.notification_lock, null);
                }

				builder.setContentIntent(intent);
				builder.setWhen(System.currentTimeMillis());
				builder.setSmallIcon(R.drawable.proptt_noti);

				builder.setNumber(mid);

				// The expanded layout is attached only to ongoing notifications. Other
				// notifications hide the expand triangle, which the sender block may have made
				// visible.
				builder.setContent(lowVersionLayout);
				if(flags == Notification.FLAG_ONGOING_EVENT ) {
					builder.setCustomBigContentView(lowVersionExpandedLayout);
				}
				else {
					lowVersionLayout.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);
				}

				// Priority only has an effect on these pre-O releases; on O and later it is
				// governed by notification channels.
				builder.setPriority(Notification.PRIORITY_MAX);

				// The ongoing slot gets no delete intent. Every other id reports its dismissal to
				// PTTBroadcastReceiver along with that id.
				if (9999 != id) {
					builder.setDeleteIntent(createDeleteIntent(id));
				}
				if (needsVibration(command)) {
					// Pattern: start with no delay, vibrate for 150 ms, then 0 ms off.
					builder.setVibrate(new long[] { 0, 150, 0 });
				}

				if (newTitle != null) {
					builder.setContentTitle(newTitle);
				}

				DLog.log(TAG, "fireNotification : ");
				// Tells the reply receiver which command and channel the answer belongs to: the
				// command as an ordinal, which fromOrdinal can turn back into a command, and id2
				// as the channel.
				Intent wearableIntent = new Intent("com.lorletra.proptt.ACTION_WEARABLE").setAction(
						"com.lorletra.proptt.ACTION_WEARABLE");
				Bundle bundle = new Bundle();
				bundle.putInt("com.lorletra.proptt.EXTRA_REPLY_COMMAND", command.ordinal());
				bundle.putString("com.lorletra.proptt.EXTRA_CHANNELID", id2);

				wearableIntent.putExtras(bundle);

				// mutable, so that the reply's text fills it
				PendingIntent wearble = PendingIntent.getBroadcast(context, 0,
						wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Resources res = context.getResources();
				String replyLabel = res.getString(R.string.app_name);

				// The reply text comes back under this key, with the app name as the label and the
				// five canned choices.
				RemoteInput remoteInput = new RemoteInput.Builder("com.lorletra.proptt.EXTRA_REPLY")
						.setLabel(replyLabel)
						.setChoices(replyChoices)
						.build();

				NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_48dp, context.getString(R.string
						.Reply), wearble).addRemoteInput(remoteInput);

				// Wearable devices show the solid replyBackground behind the notification.
				NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
				wearableExtender.setBackground(replyBackground);

				builder.addAction(actionBuilder.build());
				builder.extend(wearableExtender);
				Notification n = builder.build();

				// This plain assignment replaces every flag bit the builder set, so the
				// notification keeps only the AUTO_CANCEL or ONGOING_EVENT value that was passed
				// in.
				n.flags = flags;

				DLog.log(TAG, "NOTI oreo notify <=====================================");
				// Posting with an id that is already shown replaces that notification in place.
				notifier.notify(id, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the notification id as the request code, so each id has its own broadcast
	 * PendingIntent. FLAG_CANCEL_CURRENT drops any earlier one for that id before creating the new
	 * one.
	 */
	protected PendingIntent createDeleteIntent(int id) {
		Intent intent = new Intent(context, PTTBroadcastReceiver.class);
		intent.setAction("com.lorletra.proptt.notification_cancelled");
		intent.putExtra("id", id);
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 11 of the 18 commands vibrate. Server connected and disconnected, current channel, join,
	 * leave, delete and emergency notifications do not. Only the pre-O path consults this method.
	 */
	public boolean needsVibration(NotiCommand command) {
		switch (command) {
		case showChannelJoinMessage:
		case showInviteChannelOne:
		case showInviteChannel:
		case showSubscribeChannel:
		case showChatMessage:
		case showRequestConnect:
		case showVoicePTT:
		case showVideoPTT:
		case showChatMessage11:
		case showRequestFriends:
		case showVideoShare:
			return true;
		default:
			return false;
		}
	}	

	/**
	 * Takes a snapshot, then clears notiDatas, because each replayed method stores its own record
	 * again; the map therefore ends up holding only what the replays put back. Every replay runs
	 * with the ticker and sound off. A current-channel record is reposted only if its channel is
	 * still connected, and a video-share replay ignores the share preference.
	 */
	public void resendPending() {
		Map<Integer, NotiData> notificationDatas = new HashMap<>(notiDatas); 
		notiDatas.clear();

		for(NotiData data : notificationDatas.values()) {
			// Guards get(0). The casts that follow assume the argument order each notify method
			// stored.
			if(data.args.size() > 0) {
				switch(data.command) {
				case showServerConnected:
					notifyServerConnectedWithFlags((Integer) data.args.get(0), false);
					break;	
				case showServerDisconnected:
					notifyServerDisconnectedWithFlags((Integer) data.args.get(0), false);
					break;		
				case showRequestConnect:
					notifyRequestConnect((String) data.args.get(0), false);
					break;		
				case showVoicePTT:
					notifyVoicePTTWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false);
					break;		
				case showVideoPTT:
					notifyVideoPTTWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false);
					break;						
				case showChatMessage11:
					showTranslatedChatMessageWithFlags((String) data.args.get(0), (String) data.args.get(1), (OneToOneChat) data.args.get(2), false, false);
					break;
				case showChatMessage:
					showChatMessageWithFlags((String) data.args.get(0), (String) data.args.get(1), (ProPttChannel) data.args.get(2), false, false);
					break;		
				case showChannelJoinMessage:
					showChannelJoinMessageWithFlags((String) data.args.get(0), (String) data.args.get(1), (ProPttChannel) data.args.get(2), false, false);
					break;		
				case showVideoShare:
					notifyVideoShareWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), (VideoChannelController) data.args.get(2),false);
					break;		
				case showInviteChannel:
					notifyInviteChannelWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false, false);
					break;		
				case showInviteChannelOne:
					notifyInviteChannelOne((String) data.args.get(0), false, false);
					break;		
				case showSubscribeChannel:
					notifySubscribeChannelWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false, false);
					break;		
				case showCurrentChannel:
					showCurrentChannelWithFlags((ProPttChannel) data.args.get(0), false);
					break;		
				case showJoinChannel:
					notifyJoinChannelWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false, false);
					break;		
				case showLeaveChannel:
					notifyLeaveChannel((String) data.args.get(0), (ProPttChannel) data.args.get(1), false, false);
					break;		
				case showDeleteChannel:
					showDeleteChannelWithFlags((String) data.args.get(0), (ProPttChannel) data.args.get(1), false);
					break;		
				case showRequestFriends:
					notifyRequestFriendsWithFlags((String) data.args.get(0), false, false);
					break;
				}
			}
		}
	}	

	/**
	 * Targets MainActivity and reuses an existing instance on top of the task through CLEAR_TOP
	 * with SINGLE_TOP. The request code is random: nextInt(100) gives 0 to 99, and adding 1 gives
	 * 1 to 100. Two calls that draw the same code share one PendingIntent, because extras are not
	 * compared when intents are matched, and FLAG_UPDATE_CURRENT then puts the later extras on it.
	 */
	public  PendingIntent makeMainPendingIntent(int mID,
			NotiCommand command, int channelID) {

		DLog.log(TAG, "makePendingIntent id : " + mID + " command : " + command + " channelID : " + channelID);

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Extras read on launch: the notification id, the command ordinal (left out when command
		// is null), and the channel id, which is -1 when there is no channel.
		intent.putExtra("notiID", mID);
		if (command != null) {
			intent.putExtra("Command", command.ordinal());
		}
		intent.putExtra("ChannelID", channelID);


		Random r = new Random();

		int Low = 1;
		int High = 100;
		int Result = r.nextInt(High) + Low;
		return PendingIntent.getActivity(context, Result, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Same launch setup as makeMainPendingIntent, but it sends the chat room id string under
	 * ChatRoomID instead of a numeric ChannelID.
	 */
	public  PendingIntent makeChatPendingIntent(int mID,
			NotiCommand command, String chatRoomID) {

		DLog.log(TAG, "makePendingIntent id : " + mID + " command : " + command + " chatRoomID : " + chatRoomID);

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("notiID", mID);
		if (command != null) {
			intent.putExtra("Command", command.ordinal());
		}
		intent.putExtra("ChatRoomID", chatRoomID);

		Random r = new Random();

		int Low = 1;
		int High = 100;
		int Result = r.nextInt(High) + Low;
		return PendingIntent.getActivity(context, Result, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Same extras as makeMainPendingIntent but opens IntroActivity, with the same random request
	 * code range of 1 to 100.
	 */
	public PendingIntent makePushPendingIntent(int mID,
			NotiCommand command, int channelID) {

		DLog.log(TAG, "makePendingIntentPush id : " + mID + " command : " + command + " channelID : " + channelID);

		Intent intent = new Intent(context, IntroActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("notiID", mID);
		if (command != null) {
			intent.putExtra("Command", command.ordinal());
		}
		intent.putExtra("ChannelID", channelID);


		Random r = new Random();

		int Low = 1;
		int High = 100;
		int Result = r.nextInt(High) + Low;
		return PendingIntent.getActivity(context, Result, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Forgets a record without touching the posted notification, so resendPending will not bring
	 * it back.
	 */
	public void removeData(int id) {
		notiDatas.remove(id);
	}

	/**
	 * Shows a caller-supplied text under id 10 as "[number] text", with the ticker on and the
	 * sound. A null channel does nothing.
	 */
	public void showChannelJoinMessage(String numberString, String strMessage,
			ProPttChannel channel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showChannelJoinMessage;
			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(strMessage);
			args.add(channel);
			notiDatas.put(10, new NotiData(10, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
				fire(10, title, message,0,
						makeMainPendingIntent(10, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
				fire(10, title, message, 0, makeMainPendingIntent(10, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, true, command);
			}

			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			DLog.log(TAG, "showChannelJoinMessage currentNotificationDatas : " + notiDatas);
		}
	}

	/**
	 * Join message with flag-controlled ticker and sound, used by resendPending.
	 */
	public void showChannelJoinMessageWithFlags(String numberString, String strMessage, ProPttChannel channel, boolean isTaker, boolean isVibrate) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showChannelJoinMessage;
			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(strMessage);
			args.add(channel);
			notiDatas.put(10, new NotiData(10, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
				fire(10, title, message,0,
						makeMainPendingIntent(10, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
				fire(10, title, message, 0, makeMainPendingIntent(10, command, channel.getChannelId()),
						Notification.FLAG_AUTO_CANCEL, isTaker, command);
			}

			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
			DLog.log(TAG, "showChannelJoinMessage currentNotificationDatas : " + notiDatas);
		}
	}

	/**
	 * Posts the chat under id 2, which it shares with the translated chat notice, so each replaces
	 * the other. The channel id text is passed as id2 so that the wearable reply is tied to this
	 * channel.
	 */
	public void showChatMessage(String numberString, String strMessage,
			ProPttChannel channel) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showChatMessage;
			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(strMessage);
			args.add(channel);
			notiDatas.put(2, new NotiData(2, command, args));
			String title;

			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
			}

			fireNotification(2, title, message, 0,
					makeMainPendingIntent(2, command, channel.getChannelId()),
					Notification.FLAG_AUTO_CANCEL, true, command, Integer.toString(channel.getChannelId()));

			soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
		}
	}

	/**
	 * Chat notice with flag-controlled ticker and sound; resendPending replays showChatMessage
	 * records through it.
	 */
	public void showChatMessageWithFlags(String numberString, String strMessage, ProPttChannel channel, boolean isTaker, boolean isVibrate) {
		if(channel != null) {
			NotiCommand command = NotiCommand.showChatMessage;
			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(strMessage);
			args.add(channel);
			notiDatas.put(2, new NotiData(2, command, args));
			String title;

			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String.format("[%s] %s", numberString, strMessage);
			}

			fireNotification(2, title, message, 0,
					makeMainPendingIntent(2, command, channel.getChannelId()),
					Notification.FLAG_AUTO_CANCEL, isTaker, command, Integer.toString(channel.getChannelId()));

			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}

	/**
	 * Delegates with the ticker and sound both on.
	 */
	public void showTranslatedChatMessage(String numberString, String strMessage ,OneToOneChat chat) {
		showTranslatedChatMessageWithFlags(numberString, strMessage, chat, true, true);
	}
	/**
	 * Builds the title from the chat room name and the content intent from the chat room id
	 * through makeChatPendingIntent. A null chat does nothing and stores no record.
	 */
	private void showTranslatedChatMessageWithFlags(String numberString, String strMessage, OneToOneChat chat, boolean isTaker, boolean isVibrate) {
		if(chat != null) {
			NotiCommand command = NotiCommand.showChatMessage11;
			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(strMessage);
			args.add(chat);
			notiDatas.put(2, new NotiData(2, command, args));
			String title = String.format("%s", chat.getChatRoomName());
			String message = String.format("[%s] %s", numberString, strMessage);
			fireNotification(2, title, message, 0,
					makeChatPendingIntent(2, command, chat.getChatRoomId()),
					Notification.FLAG_AUTO_CANCEL, isTaker, command, chat.getChatRoomId());
			if (isVibrate) {
				soundPlayer.playSound(SoundPlayer.SoundType.SOUND_TYPE_NOTI);
			}
		}
	}
	/**
	 * Acts only for a connected channel; otherwise the 9999 slot is left untouched. The app name
	 * becomes the title and the channel name the message, posted as ongoing with the ticker off.
	 */
	public void showCurrentChannel(ProPttChannel channel) {
		if (channel != null && channel.isConnected()) {
			NotiCommand command = NotiCommand.showCurrentChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(channel);
			notiDatas.put(9999, new NotiData(9999, command, args));

			String title;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());

			}


			fire(9999, context.getString(R.string.app_name), title, 0,
					makeMainPendingIntent(9999, command, channel.getChannelId()),
					Notification.FLAG_ONGOING_EVENT, false, command);

		}
	}
	/**
	 * Current-channel notice with a caller-chosen ticker; resendPending passes false.
	 */
	public void showCurrentChannelWithFlags(ProPttChannel channel, boolean isTaker) {
		if (channel != null && channel.isConnected()) {
			NotiCommand command = NotiCommand.showCurrentChannel;
			List<Object> args = new ArrayList<Object>();
			args.add(channel);
			notiDatas.put(9999, new NotiData(9999, command, args));

			String title;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", channel.getDisplayName());

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());

			}


			fire(9999, context.getString(R.string.app_name), title, 0,
					makeMainPendingIntent(9999, command, channel.getChannelId()),
					Notification.FLAG_ONGOING_EVENT, isTaker, command);

		}
	}
	/**
	 * Posts under id 8 with the ticker on and no sound. Type "1" channels use the number string as
	 * the title and a channel-ended text; others use "[label] name" and a delete message.
	 */
	public void showDeleteChannel(String numberString, ProPttChannel channel) {
		if (channel != null) {
			NotiCommand command = NotiCommand.showDeleteChannel;

			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(channel);
			notiDatas.put(8, new NotiData(8, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", numberString);
				message = String
						.format("[%s] %s", "1:1", context.getString(R.string.ChannelHasEnded));

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String
						.format("[%s] %s", numberString, context.getString(R.string.DeleteChannelMessage));
			}
			fire(8, title, message, 0, makeMainPendingIntent(8, command, channel.getChannelId()),
					Notification.FLAG_AUTO_CANCEL, true, command);
		}
	}

	/**
	 * Delete notice with a caller-chosen ticker, used by resendPending.
	 */
	public void showDeleteChannelWithFlags(String numberString, ProPttChannel channel, boolean isTaker) {
		if (channel != null) {
			NotiCommand command = NotiCommand.showDeleteChannel;

			List<Object> args = new ArrayList<Object>();
			args.add(numberString);
			args.add(channel);
			notiDatas.put(8, new NotiData(8, command, args));
			String title;
			String message;
			if (channel.getChannelType().equals("1")) {
				title = String.format("%s", numberString);
				message = String
						.format("[%s] %s", "1:1", context.getString(R.string.ChannelHasEnded));

			} else {
				title = String.format("[%s] %s", channel.getChannelLabel(), channel.getDisplayName());
				message = String
						.format("[%s] %s", numberString, context.getString(R.string.DeleteChannelMessage));
			}
			fire(8, title, message, 0, makeMainPendingIntent(8, command, channel.getChannelId()),
					Notification.FLAG_AUTO_CANCEL, isTaker, command);
		}
	}

	/**
	 * Acts only for a connected channel. It posts an ongoing notification with id 11 that carries
	 * the app name and the man-down cancel text.
	 */
	public void showEmergencyDetection(ProPttChannel channel, boolean isTaker) {
		if (channel != null && channel.isConnected()) {
			NotiCommand command = NotiCommand.showEmergencyDetection;
			List<Object> args = new ArrayList<Object>();
			args.add(channel);
			notiDatas.put(9999, new NotiData(9999, command, args));

			String detail;

			detail = context.getString(R.string.ManDownCancel);

			fire(11, context.getString(R.string.app_name), detail, 0,
					makeMainPendingIntent(9999, command, channel.getChannelId()),
					Notification.FLAG_ONGOING_EVENT, isTaker, command);

		}
	}
}
