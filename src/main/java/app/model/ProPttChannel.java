/*
 * Wraps one SDK push-to-talk channel and keeps the app's view of it: lock holders, the talk-time
 * countdown, unread badges, and the chat and PTT history rows in two local databases. Lock
 * requests pass the permission and setting guards in requestLock or requestLockWithSpeaker before
 * tryLock calls the SDK. The SDK's onLocked and onUnLocked events then start or stop the
 * one-second refresh timer, which counts totSeconds down and broadcasts widget state. Saved
 * messages and talks go to a one-to-one delegate when one is set, otherwise to the shared
 * databases, with a day-separator row before a day's first entry. Pictures leave in pieces of at
 * most 32767 bytes through the custom-message call and are reassembled by combinePhotoSegment.
 */
package app.model;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.events.IAudioManagerEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.channel.AppLogger;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.model2.AppSettings;
import app.model2.ChatMessage;
import app.model2.DateFormats;
import app.model2.MessageRecord;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;
import app.util2.ActivityTracker;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.SQLException;

/**
 * The SDK delivers joins, locks, messages, talk frames and pictures to this object through
 * PTTChannelEvent. Instances are also registered by channel id in settings.getSparseB(), and the
 * widget broadcasts read lock and slot state from that registered instance rather than from this
 * one.
 */
public class ProPttChannel implements PTTChannelEvent {

	private final String logTag = "ProPTTChannel";
	private Handler delayHandler;
	/**
	 * Seconds left before the lock request that maybeLockForSpeaker delays. onRefreshTick counts
	 * it down and copies it into lockTimeout, which goes to the widget as "emergencyTOT".
	 */
	private int lockCountdown;
	protected String currentUser;
	/**
	 * Remaining talk time in seconds. onLocked resets it from channel.getTOT() when the signed-in
	 * user takes the normal lock, and onRefreshTick takes one off per tick; at zero or below the
	 * normal lock is released.
	 */
	private int totSeconds;
	private int lockTimeout;
	private ChannelStateListener channelStateListener;
	private ChannelUpdateListener updateListener;
	private LockListener lockListener;
	private ChannelIdListener idListener;
	private MessageListener listener;
	private PTTRepository2 settings;
	/**
	 * One-shot 10-second timer armed by tryLock for a normal lock request; when it fires it
	 * reports the channel id to idListener. startRefreshTimer cancels it once the lock is actually
	 * held.
	 */
	private Timer releaseTimer;
	private PttPreferences controlPrefs;
	/**
	 * One 750 ms timer shared by scheduleUnlock and scheduleMasterUnlock. Both skip scheduling
	 * while it is non-null, so only one delayed unlock of either kind can be pending; tryLock
	 * cancels it before locking.
	 */
	private Timer unlockDelayTimer;
	protected AppSettings callState;
	/**
	 * Ticks every second while this user's normal lock is held; it is created only when null, so
	 * repeated starts never stack two tick tasks.
	 */
	private Timer refreshTimer;
	private Timer pollTimer;
	private Context context;
	private ChannelEventReporter wearableSender;
	/**
	 * -1 means no slot; setSlotType(-1) also clears locked.
	 */
	protected int slotType = -1;
	protected boolean connected = false;
	protected boolean locked = false;
	protected boolean inTx = false;
	protected boolean standby = false;
	protected String lastSpeaker = "";
	protected String lastMessageId = "";
	protected Map<String, UserProfile> members = new HashMap();
	protected Map inviteMap = new HashMap();
	protected Map busyUsers = new HashMap();
	protected Map pendingMap = new HashMap();
	protected Set allowedChannels = new HashSet();
	protected Set<String> subscribers = new HashSet();
	protected Set invitees = new HashSet();
	private Map sessionMap = new HashMap();
	private Map requestMap = new HashMap();
	private Map fileMap = new HashMap();
	protected String alias = "";
	protected String userName = "";
	protected String nickname = "";
	protected String fallbackName = "";
	protected String lastStatus = "";
	protected String statusText = "";
	protected boolean keepAlive = false;
	protected boolean recording = false;
	protected boolean playing = false;
	protected String channelTitle = "";
	protected String channelAlias = "";
	protected String channelSubtitle = "";
	/**
	 * getPttBadgeCount and refreshPttBadge requery the database only while this is below zero, and
	 * savePttRecord adds to it only while it is zero or more, so an unknown count stays unknown
	 * until it is queried.
	 */
	protected int pttBadgeCount = -1; //조회전
	protected int chatBadgeCount = -1; //조회전
	protected boolean muted = false;
	private Deque pttQueue = new ArrayDeque();
	private Deque chatQueue = new ArrayDeque();
	private boolean inTransmit = false;
	private int sampleRate = 8000;
	private int sendSampleRate = 8000;
	/**
	 * The kind of lock being requested, -1 for none. tryLock hands the SDK the audio sink only for
	 * type 2, and type 4 combined with unlockedByTot makes the next request with the specific
	 * earphone be skipped.
	 */
	private int lockType = -1;
	private boolean silent = false;
	private Map photoChunks = new HashMap();
	private Map photoChunkCounts = new HashMap();
	/**
	 * Number of the last picture sent; sendPhoto takes the next value for each picture.
	 */
	private short photoSeq = 0;
	private ChatDatabase2 chatDb = null;
	private PttDatabase pttDb = null;
	/**
	 * Keyed by the int an SDK command returned, each value a map that names the command
	 * ("commandString") and, for some commands, the requester or receiver. A later command
	 * returning the same int replaces the earlier entry.
	 */
	private SparseArray commandLog = new SparseArray();
	/**
	 * When set, chat storage, reads and badges go to this one-to-one chat instead of the channel's
	 * own rows; saveChatRecord and saveFileMessage set it for channel type "1".
	 */
	private OneToOneChat remoteChannel = null;
	/**
	 * When set, PTT history storage, queries and badges go to this session; savePttRecord sets it
	 * for channel type "1".
	 */
	private RemotePttSession remoteSession = null;
	private Date lastTalkDate = null;
	private Date lastReceivedDate = null;
	private String lastSenderName = "";
	private Date lastEventDate = null;
	private String lastNotice = "";
	/**
	 * Set when the talk time ran out while lock type 4 was in use; the next requestLock or
	 * requestLockWithSpeaker with the specific earphone consumes it and skips that one lock.
	 */
	private boolean unlockedByTot = false;
	private String targetUserId = "";
	/**
	 * Channel id that getChannelId returns when there is no SDK channel.
	 */
	private int fallbackChannelId = 0;
	/**
	 * Type code that getChannelType returns when there is no SDK channel; loadLatestChat and
	 * loadLatestPtt set it from the stored row through cellTypeToCode.
	 */
	private String fallbackType = "";
	/**
	 * Set, together with lockStatusCode, only by onLockStateChanged; sendWidgetLock and tryLock
	 * read it on the registered instance to report LOCK_STATE 2.
	 */
	private boolean lockAcquired = false;
	private int lockStatusCode = -1;
	/**
	 * Sink handed to the SDK channel by tryLock when lock type 2 is requested; tryLock passes null
	 * for any other type.
	 */
	private ChannelAudioSink audioManager = new ChannelAudioSink();
	private Set activeSpeakers = new HashSet();
	private Set pendingRequests = new HashSet();
	private ArrayList dateList = new ArrayList();
	/**
	 * True while the lock request delayed by maybeLockForSpeaker is pending; cleared when the task
	 * runs and whenever tryLock or onLockStateChanged clear the delay handler.
	 */
	private boolean handlerBusy = false;
	// 마이크 사용중 안내 토스트
	public Handler toastHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Posted with a 2-second delay by requestStopMic; any message shows the same toast on
			// the main looper, so it can be sent from any thread.
			Toast.makeText(context, R.string.UsingMicMessage, Toast.LENGTH_SHORT).show();
		}

	};
	/**
	 * The wrapped SDK channel. Most methods check it for null first and then return 0, "" or false
	 * instead of calling it.
	 */
	private PTTChannel channel;
	private ChannelListener channelListener;
	// Holders of the normal and master locks, as the channel events report them
	private String lockerUid = "";
	private String lockerName = "";
	private String masterLockerUid = "";
	private String masterLockerName = "";
	private String lastLockerName = "";
	private String lastMasterLockerName = "";
	/**
	 * Position of the normal lock holder, set by onTalkLocation, read by finishTalk for the talk's
	 * record and cleared only after that record is written.
	 */
	private String lockerLocation = "";
	private String masterLockerLocation = "";
	private boolean userDisconnected = false;
	private boolean current = false;
	private boolean videoShare = false;
	private boolean lockAvailable = true;

	/**
	 * The SDK channel must be stored before init runs, because init reads its talk time.
	 */
	public ProPttChannel(Context context, PTTChannel originalChannel) {
		this.channel = originalChannel;
		init(context);
	}

	/**
	 * Returns the distinct channel ids, as Integers, that have chat rows for the current server
	 * and account with cell types 2, 3, 9, 10, 12, 13 or 14. The values are formatted straight
	 * into the SQL text, and an empty result gives an empty list.
	 */
	public static List getChannelIdsForChat(Context context) {
		List list = new ArrayList();
		ChatDatabase2 db = ChatDatabase2.getInstance(context);
		Cursor query = db.rawQuery4(String.format(Locale.ENGLISH,
				"SELECT DISTINCT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s IN('%d','%d','%d','%d','%d','%d','%d')",
				"KEY_CHANNEL_ID", "chat", "KEY_SERVER_ADDRESS",
				PTTRepository2.initInstance(context).getServerUrl(), "KEY_ACCOUNT",
				PTTRepository2.initInstance(context).getSessionRepository().getName(), "KEY_CELL_TYPE", 2, 3, 9, 10,
				12, 13, 14));

		// moveToFirst is false on an empty cursor, so the loop runs only when at least one row
		// exists; moveToNext returning false ends it after the last row.
		if (query.moveToFirst()) {
			while (true) {
				list.add(query.getInt(0));
				if (query.moveToNext() == false)
					break;
			}
		}
		query.close();
		return list;
	}

	/**
	 * Run by releaseTimer, 10 seconds after tryLock started a normal lock request.
	 */
	private void notifyChannelId() {
		if (channel != null && idListener != null)
			idListener.onChannelId(channel.getChannelID());
	}

	/**
	 * Same walk as getChannelIdsForChat over the PTT table, with no cell-type filter: every
	 * channel id with PTT rows for this server and account.
	 */
	public static List listPttChannelIds(Context context) {
		List list = new ArrayList();
		PttDatabase db = PttDatabase.getInstance(context);
		Cursor query = db.rawQuery6(String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s WHERE %s = '%s' AND %s = '%s'",
				"KEY_CHANNEL_ID", "ptt", "KEY_SERVER_ADDRESS", PTTRepository2.initInstance(context).getServerUrl(),
				"KEY_ACCOUNT", PTTRepository2.initInstance(context).getSessionRepository().getName()));

		if (query.moveToFirst()) {
			while (true) {
				int channelId = query.getInt(0);
				list.add(Integer.valueOf(channelId));
				if (query.moveToNext() == false)
					break;
			}
		}
		query.close();
		return list;
	}

	// 채널 타입 번호를 타입 코드로 변환
	private String cellTypeToCode(int type) {
		String code;
		// Maps stored cell types 1 to 6 onto the type codes S, F, P, C, G and "1", the reverse of
		// getChannelTypeCode; any other number, 0 included, gives an empty code.
		switch(type)
		{
			case 1:
				code = "S";
				break;
			case 2:
				code = "F";
				break;
			case 3:
				code = "P";
				break;
			case 4:
				code = "C";
				break;
			case 5:
				code = "G";
				break;
			case 6:
				code = "1";
				break;
			default:
				code = "";
				break;
		}
		return code;
	}

	/**
	 * Cancels any earlier poll timer, then schedules a task that calls notifyPoll every 250 ms
	 * after a first 250 ms delay. startRefreshTimer calls it only after making sure refreshTimer
	 * exists.
	 */
	private void startPollTimer() {
		try {
			cancelPollTimer();
			this.pollTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					notifyPoll();
				}
			}, 250, 250);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelPollTimer() {
		if (this.pollTimer != null) {
			this.pollTimer.cancel();
			this.pollTimer = null;
		}
	}

	/**
	 * Sends false as the flag; stopAllTimers sends true for the last update once all timers have
	 * stopped.
	 */
	private void notifyPoll() {
		if (updateListener != null)
			updateListener.onUpdate(this, false);
	}

	/**
	 * Adds one day and then takes away one second. For a day that starts at 00:00:00 this gives
	 * 23:59:59 of the same day, which callers use as the upper bound of that day's rows; it
	 * returns null if the calendar throws.
	 */
	private Date endOfDay(Date date) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// 날짜를 하루 추가한다.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			// 시간을 1초 감소시킨다.
			cal.add(Calendar.SECOND, -1);
			return cal.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// The widget's lock state, talk time and slot of the channel registered under this id
	private void sendWidgetLock(ProPttChannel realChannel, Intent intent) {
		// LOCK_STATE is 2 when the registered instance reports the lock as acquired, otherwise the
		// SDK's normal lock status. slotType is fixed at 3 for a type "1" channel and taken from
		// the registered instance otherwise.
		if (realChannel.isLockAcquired() == false)
			intent.putExtra("LOCK_STATE", getNormalLockStatus());
		else
			intent.putExtra("LOCK_STATE", 2);

		intent.putExtra("MASTER_LOCK_STATE", channel.getMasterLockStatus());
		intent.putExtra("TOT", totSeconds);
		intent.putExtra("channelID", channel.getChannelID());
		if (channel.getType().equals("1") == true) {
			intent.putExtra("slotType", 3);
		} else {
			intent.putExtra("slotType", realChannel.getSlotType());
		}
		intent.setAction("action.Lock");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Broadcast with the "action.Lock" action; the explicit component sends it to the widget
		// class.
		this.context.sendBroadcast(intent);
	}

	// 잠금 중 매초 호출되어 남은 TOT를 알림
	private void onRefreshTick() {
		// Runs on the refresh timer's thread once a second while the normal lock is held. It
		// counts the talk time down, tells the widget, the floating button and the state listener,
		// and releases the lock when the time is used up.
		try {
			if (this.channel == null)
				return;
			AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			am.getMode();
			Intent intent = new Intent(context, ProPTTWidget.class);
			// Counted down before anything reads it. With a talk time of 60, the sixtieth tick
			// leaves 0 and triggers the release below.
			totSeconds--;
			// The delayed-lock countdown started by maybeLockForSpeaker goes down on the same tick
			// and travels to the widget as "emergencyTOT".
			if (lockCountdown > 0) {
				lockCountdown--;
				setLockTimeout(lockCountdown);
				intent.putExtra("emergencyTOT", getLockTimeout());
			}
			// The floating button gets the remaining time only when the floating setting is on and
			// the context is not the root activity.
			if (controlPrefs.isFloatingPtt()) {
				if (!(context instanceof RootActivity)) {
					Intent tempIntent = new Intent("com.lorletra.proptt.ACTION_PROCESS");
					tempIntent.setPackage(context.getPackageName());
					tempIntent.putExtra("tot", totSeconds);
					context.sendBroadcast(tempIntent);
				}
			}
			// The widget state comes from the instance registered under this channel id. If none
			// is registered, every timer of this object stops and three repository flags are
			// cleared instead.
			ProPttChannel realChannel = settings.getSparseB().get(channel.getChannelID());

			if (realChannel != null) {
				sendWidgetLock(realChannel, intent);

			} else {
				// 채널정보가 없을 경우 타이머를 모두 정지
				stopAllTimers();

				settings.setA0(false);
				settings.setC0(false);
				settings.setD0Flag(false);

			}
			// The state listener receives the remaining seconds on every tick, including the tick
			// that reaches zero.
			if (this.getStateListener() != null)
				this.getStateListener().onStateChanged(channel.getChannelID(), totSeconds);
			// 종료조건
			if (totSeconds <= 0) {
				if (totSeconds <= 0) {
					// Marks a lock of type 4 that ended by running out of time, so that
					// requestLock skips the next request with the specific earphone.
					if (getLockType() == 4)
						unlockedByTot = true;

					ProPttClient client = ProPttClient.getInstance2(context);

					// With the output-speaker auto-off setting on and the client ready,
					// setSpeakerPhone(true) is called before the unlock.
					if (controlPrefs.isOutputSpeakerAutoOffEnabled() && client.isReady()) {
						client.setSpeakerPhone(true);
					}

					channel.unlockNormalChannel();

					// The requested lock type is cleared only when onLockStateChanged has not
					// marked the lock as acquired.
					if (isLockAcquired() == false)
						setLockType(-1);

					// Cancelling the timer from inside its own task lets this run finish but stops
					// every later tick; the null lets startRefreshTimer create a new timer next
					// time.
					if (refreshTimer != null) {
						refreshTimer.cancel();

						refreshTimer = null;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Run 750 ms after scheduleUnlock. The unlock is sent only while connected and while the SDK
	 * reports normal lock status 2 or 3 (isVideoLock treats 3 as this user holding the lock); in
	 * any other state it does nothing.
	 */
	private void unlockDelayed() {
		try {
			if (channel != null) {
				DLog.log(logTag, "[ProPTTChannelLOCK] unlockDelayed lockState : " + getNormalLockStatus());
				if (connected && (channel.getNormalLockStatus() == 2 || channel.getNormalLockStatus() == 3)) {
					DLog.log(logTag, "[ProPTTChannelLOCK] sendUnlock");
					channel.unlockNormalChannel();
					if (isLockAcquired() == false)
						setLockType(-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches the preference, repository, settings, both databases and the wearable reporter
	 * singletons, and starts totSeconds from the channel's talk time when a channel exists.
	 */
	private void init(Context context) {
		this.context = context;
		if (channel != null)
			totSeconds = channel.getTOT();
		controlPrefs = PttPreferences.getInstance(context);
		settings = PTTRepository2.initInstance(context);
		callState = AppSettings.getInstance(context);
		chatDb = ChatDatabase2.getInstance(context);
		pttDb = PttDatabase.getInstance(context);
		wearableSender = ChannelEventReporter.getInstance(context);
	}

	/**
	 * The master-lock counterpart of unlockDelayed, run by scheduleMasterUnlock: it releases only
	 * while connected and while the master lock status is 2 or 3.
	 */
	private void unlockMasterDelayed() {
		try {
			if (channel != null && connected
					&& (channel.getMasterLockStatus() == 2 || channel.getMasterLockStatus() == 3)) {
				channel.unlockMasterChannel();
				if (isLockAcquired() == false)
					setLockType(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 마이크 녹음을 시작할 수 있는지 확인
	private boolean testMicAvailable() {
		// Probes the microphone: a recorder that is not stopped before starting (state 1), or that
		// does not reach recording (state 3) after startRecording, counts as unavailable, for
		// example when another app is recording. The finally block releases the recorder in every
		// case.
		Boolean available = Boolean.TRUE;
		AudioRecord recorder = new AudioRecord(1, 44100, 16, 1, 44100);
		try {
			if (recorder.getRecordingState() != 1)
				available = Boolean.FALSE;
			recorder.startRecording();
			if (recorder.getRecordingState() != 3) {
				recorder.stop();
				available = Boolean.FALSE;
			}
			recorder.stop();
		} finally {
			recorder.release();
		}
		return available;
	}

	/**
	 * Asks any other component holding the microphone to stop through a broadcast, then shows the
	 * "mic in use" toast 2 seconds later through toastHandler.
	 */
	private void requestStopMic() {
		Intent intent = new Intent("android.intent.action.proptt2.stopmic.request");
		context.sendBroadcast(intent);
		toastHandler.sendEmptyMessageDelayed(0, 2000);
	}

	/**
	 * Compares year, month and day in the default time zone, so two instants on the same local
	 * calendar day count as the same day whatever their times.
	 */
	private boolean isSameDay(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
		boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
		return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) && sameMonth && sameYear;
	}

	public void decrementChatBadge() {
		this.chatBadgeCount--;
	}

	public int getLockType() {
		return this.lockType;
	}

	public boolean isVoxEnabled() {
		if (channel != null)
			return channel.isUseVox();

		return false;
	}

	public void setFallbackName(String name) {
		this.fallbackName = name;
	}

	public void decrementPttBadge() {
		this.pttBadgeCount--;
	}

	public Map getFileMap() {
		return fileMap;
	}

	public boolean getKeepAlive() {
		return keepAlive;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public int deleteChannel() {
		if (channel != null)
			return channel.deleteChannel();

		return 0;
	}

	public Map getSessionMap() {
		return sessionMap;
	}

	public boolean isTalking() {
		return inTx;
	}

	/**
	 * Stores the name of the last talker: on the remote session when one is set, otherwise in
	 * lastSenderName.
	 */
	public void setPendingText(String pendingText) {
		if (this.remoteSession != null)
			this.remoteSession.setLastUserName(pendingText);
		else
			this.lastSenderName = pendingText;
	}

	// 채팅 메시지 삭제
	public void deleteChatMessage(long id) {
		// Deletes the one row with this _id, or hands the delete to the one-to-one chat; the badge
		// counts are not changed here.
		try {
			if (remoteChannel != null)
				remoteChannel.deleteMessage(id);
			else {
				chatDb.getWritableDatabase("test123").execSQL("DELETE FROM chat WHERE _id = " + id + ";");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Map getRequestMap() {
		return requestMap;
	}

	public int joinChannel() {
		if (channel != null)
			return channel.join();

		return 0;
	}

	/**
	 * The remote session, when set, keeps the last talk date instead of this object.
	 */
	public void setLastTalkDate(Date lastTalkDate) {
		if (this.remoteSession != null)
			this.remoteSession.setLastDate(lastTalkDate);
		else
			this.lastTalkDate = lastTalkDate;
	}

	public void clearChatHistory() {
		// Deletes this channel's chat rows, stops the streaming of file transfers whose owner has
		// this channel id, and removes this channel's known unread count from the database-wide
		// total before setting it to 0.
		try {
			lastNotice = "";
			lastEventDate = null;
			settings.getSessionRepository().getName();
			String where = "KEY_CHANNEL_ID=" + this.getChannelId();

			chatDb.deleteWhere(where, true);
			SparseArray sparseP = settings.getSparseP();
			int size = sparseP.size();

			for (int i = 0; i < size; i++) {
				FileTransfer transfer = (FileTransfer) sparseP.valueAt(i);
				ProPttChannel owner = transfer.getOwner();
				if (owner != null)
					if (owner.getChannelId() == this.getChannelId())
						transfer.stopStreaming();
			}

			// The shared total is reduced only by a known positive count; a badge of -1 (not
			// queried yet) leaves the total unchanged.
			if (chatBadgeCount > 0)
				chatDb.unreadCount -= chatBadgeCount;

			chatBadgeCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Deque getChatQueue() {
		return chatQueue;
	}

	public int leaveChannel() {
		DLog.log(logTag, "## leave channel : " + channel);
		if (channel != null) {
			return channel.leave();
		}

		return 0;
	}

	public void setLastReceivedDate(Date lastReceivedDate) {
		if (this.remoteSession != null)
			this.remoteSession.setEndDate(lastReceivedDate);
		else
			this.lastReceivedDate = lastReceivedDate;
	}

	public void clearPttHistory() {
		// Deletes this channel's rows through the chat database with the false flag, stops the
		// matching file transfers, and sets the chat badge to -1 so the next getUnreadCount
		// queries it again.
		try {
			lastNotice = "";
			lastEventDate = null;
			settings.getSessionRepository().getName();
			String where = "KEY_CHANNEL_ID=" + this.getChannelId();
			chatDb.deleteWhere(where, false);
			chatBadgeCount = -1;

			SparseArray sparseP = settings.getSparseP();
			int size = sparseP.size();
			for (int i = 0; i < size; i++) {

				FileTransfer transfer = (FileTransfer) sparseP.valueAt(i);
				ProPttChannel owner = transfer.getOwner();
				if (owner != null)
					if (owner.getChannelId() == this.getChannelId())
						transfer.stopStreaming();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getMasterLock() {
		if (channel != null)
			return channel.getMasterLockStatus();

		return 0;
	}

	/**
	 * Queries only while the count is unknown (below zero); a known count is kept until something
	 * resets it to -1. The count is of this channel's rows for this account and server with
	 * KEY_READ 0.
	 */
	public void refreshChatBadge() {
		if (chatBadgeCount >= 0)
			return;

		String str = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE  %s ='%s' AND %s ='%s' AND %s = '%s' AND %s = '%s'", "chat",
				"KEY_CHANNEL_ID", String.valueOf(this.getChannelId()), "KEY_ACCOUNT", settings.getSessionRepository().getName(),
				"KEY_SERVER_ADDRESS", settings.getServerUrl(), "KEY_READ", 0);

		Cursor cursor = chatDb.rawQuery4(str);
		if (cursor.moveToFirst()) {
			chatBadgeCount = cursor.getInt(0);
		}
		cursor.close();
	}

	public void setLockMediaProfile(int profile) {
		if (channel != null)
			channel.setLockMediaProfile(profile);
	}

	/**
	 * Deletes every PTT row of this channel, or clears the remote session instead, and takes the
	 * known positive badge out of the database-wide unread total before setting it to 0.
	 */
	public void clearPttAll() {
		try {
			if (remoteSession != null) {
				remoteSession.clearChannel();
				return;
			}
			settings.getSessionRepository().getName();
			String where = "KEY_CHANNEL_ID=" + this.getChannelId();
			pttDb.deleteMatching(where);

			if (pttBadgeCount > 0)
				pttDb.unreadCount = (pttDb.unreadCount - pttBadgeCount);

			pttBadgeCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * From API 18 on the time is formatted for the default locale; older versions use the UTC
	 * date-time format. Without a last talk date, or on an error, the result is empty.
	 */
	public String getTalkDateString() {
		try {
			if (lastTalkDate != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					return DateFormats.formatTime(Locale.getDefault(), lastTalkDate.getTime());
				else
					return DateFormats.getUtcDateTimeFormat().format(lastTalkDate);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	/**
	 * Every chat row of this channel for this account and server; the caller owns the cursor and
	 * must close it.
	 */
	public Cursor queryChatCursor() {
		String str = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s'",
				"chat", "KEY_ACCOUNT", settings.getSessionRepository().getName(), "KEY_SERVER_ADDRESS", settings.getServerUrl(),
				"KEY_CHANNEL_ID", this.getChannelId());

		return chatDb.rawQuery4(str);
	}

	public void setUpdateListener(ChannelUpdateListener listener) {
		this.updateListener = listener;
	}

	/**
	 * Deletes the PTT rows of one day, from the given date up to endOfDay's result, comparing the
	 * UTC date strings. Both the channel badge and the shared total become -1, so the next reads
	 * query again.
	 */
	public void deletePttHistoryDay(Date date) {
		try {
			if (remoteSession != null) {
				remoteSession.deleteRecordsForDay(date);
				return;
			}

			DateFormat sdf = DateFormats.getUtcFullFormat();
			Date dateEnd = endOfDay(date);
			String dateStartGMT0 = sdf.format(date);
			String dateEndGMT0 = sdf.format(dateEnd);

			String strWhere = "KEY_CHANNEL_ID=" + channel.getChannelID() + " AND KEY_DATE>='" + dateStartGMT0
					+ "' AND KEY_DATE<'" + dateEndGMT0 + "'";
			pttDb.deleteMatching(strWhere);

			DLog.log(logTag, "deletePTTHistoryDay pttBadgeCount : " + pttBadgeCount + " pttDB.pttAllBadgeCount : "
					+ pttDb.unreadCount);
			// Only a positive badge makes the shared total unknown; a badge that was already 0 or
			// -1 leaves it as it is.
			if (pttBadgeCount > 0)
				pttDb.unreadCount = -1;
			pttBadgeCount = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map getInviteMap() {
		return inviteMap;
	}

	/**
	 * Only rows with cell types 9 and 10 for this channel and server, or the one-to-one chat's own
	 * cursor; the caller closes it.
	 */
	public Cursor queryChatMessages() {
		if (remoteChannel != null)
			return remoteChannel.getNoticeCursor();

		String query = String.format(Locale.ENGLISH,
				"SELECT * FROM %s WHERE %s ='%d' AND %s = '%s' AND %s IN('%d','%d')", "chat",
				"KEY_CHANNEL_ID", this.getChannelId(), "KEY_SERVER_ADDRESS", settings.getServerUrl(),
				"KEY_CELL_TYPE", 9, 10);
		return chatDb.rawQuery4(query);
	}

	public void setChannelIdListener(ChannelIdListener idListener) {
		this.idListener = idListener;
	}


	/**
	 * The command is logged under the int returned by the SDK so that a later reply can be matched
	 * to the requester; without a channel it returns 0 and logs nothing.
	 */
	public int denyInvite(String userID) {
		try {
			if (channel != null) {
				int ret = channel.denyInvite(userID);
				Map commandMap = new HashMap();
				commandMap.put("commandString", "InviteDeny");
				commandMap.put("RequesterID", userID);
				commandLog.put(ret, commandMap);

				return ret;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the first member id that differs from the signed-in user's name, else the first
	 * subscriber (which may be the user), else an empty string. HashMap and HashSet order is
	 * unspecified, so with several candidates any of them may come first.
	 */
	public String findOtherUserId() {
		String name = settings.getSessionRepository().getName();

		Set<String> memberNames = members.keySet();
		for (String id : memberNames)
			if (!id.equals(name))
				return id;

		Iterator<String> itr = subscribers.iterator();
		if (itr.hasNext()) {
			return itr.next();
		}

		return "";

	}

	/**
	 * The inner query takes the newest count rows by descending _id and the outer query puts them
	 * back in ascending order. With count 20 and 50 rows, it returns rows 31 to 50, oldest first.
	 */
	public Cursor queryRecentChat(int count) {
		String myName = settings.getSessionRepository().getName();
		ChatDatabase2 db = ChatDatabase2.getInstance(context);
		String query = String.format(Locale.ENGLISH,
				"SELECT * FROM ("

						+ "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s' AND %s IN('%d','%d','%d','%d','%d','%d','%d') ORDER BY _id DESC LIMIT %s"
						+ ") ORDER BY _id ASC",

				"chat", "KEY_CHANNEL_ID", String.valueOf(this.getChannelId()), "KEY_SERVER_ADDRESS",
				settings.getServerUrl(), "KEY_ACCOUNT", myName, "KEY_CELL_TYPE", 2, 3, 10, 9, 12, 13, 14,
				Integer.toString(count));
		return db.rawQuery4(query);
	}

	/**
	 * Logs the old value, the new value and the SDK lock status before storing the new type.
	 */
	public void setLockType(int lockType) {
		DLog.log(logTag, "setLockType current this.lockType : " + this.lockType + " lockType : " + lockType
				+ " getLockState : " + getNormalLockStatus());

		this.lockType = lockType;
	}

	public int denySubscribe(String userID, String appServerType) {
		try {
			if (channel != null) {
				int ret = channel.denySubscribe(userID, appServerType);
				Map commandMap = new HashMap();
				commandMap.put("commandString", "DenySubscribeChannel");
				commandMap.put("RequesterID", userID);
				commandLog.put(ret, commandMap);

				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getSecondaryChannelId() {
		return targetUserId;
	}

	/**
	 * Reads the newest chat row of the listed cell types and takes the last notice, the last event
	 * date and the fallback type code from it. Columns are read by position (4, 8, 9, 14), so they
	 * depend on the table's column order.
	 */
	public void loadLatestChat() {

		String myName = settings.getSessionRepository().getName();
		ChatDatabase2 db = ChatDatabase2.getInstance(context);
		String query = String.format(Locale.ENGLISH,
				"SELECT DISTINCT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s' AND (%s = '%s' OR %s = '%s' OR %s = '%s' OR %s = '%s' OR %s = '%s' OR %s = '%s') ORDER BY _id DESC LIMIT 1",

				"chat", "KEY_CHANNEL_ID", String.valueOf(this.getChannelId()), "KEY_SERVER_ADDRESS",
				settings.getServerUrl(), "KEY_ACCOUNT", myName, "KEY_CELL_TYPE", 2,
				"KEY_CELL_TYPE", 3, "KEY_CELL_TYPE", 10,
				"KEY_CELL_TYPE", 9, "KEY_CELL_TYPE", 12,
				"KEY_CELL_TYPE", 13, "KEY_CELL_TYPE", 14);

		Cursor cursor = db.rawQuery4(query);

		DateFormat sdf = DateFormats.getFullFormat();

		while (cursor.moveToNext()) {
			int cellType = cursor.getInt(4);
			String dateStr = cursor.getString(8);
			String msg = cursor.getString(9);
			fallbackType = this.cellTypeToCode(cursor.getInt(14));
			// Text-like rows (2, 3, 12, 13, 14) show their own message; 9 and 10 show fixed
			// status-bar strings from resources instead.
			if (cellType == 2 || cellType == 3 || cellType == 12 || cellType == 13 || cellType == 14) {

				this.setLastNotice(msg);

			} else if (cellType == 9) {
				this.setLastNotice(this.context.getString(R.string.StateBarNotice));
			} else if (cellType == 10) {
				this.setLastNotice(this.context.getString(R.string.StateBarNotice2));
			}
			try {
				this.setLastEventDate(sdf.parse(dateStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		// Fills the chat badge if it is still unknown.
		refreshChatBadge();

	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	// 상대방이 말하고 있으면 남은 시간만큼 기다렸다가 잠금 요청
	public void maybeLockForSpeaker(final ProPttChannel currentCircuit) {

		// Schedules a lock request for currentCircuit once the talk buffer time has passed. This
		// happens when the user owns the channel, is invited without the last talker having
		// priority, or outranks the last talker, and never for type "1" channels. Any exception,
		// for instance a missing contact, ends in the catch and nothing is scheduled.
		try {
			boolean talkerPriority = false;
			boolean speakerIsSet = false;
			// The last talker and the user are ranked by getUnreadMessages: a lower value for the
			// talker sets speakerIsSet, a higher one gives the talker priority, and equal values
			// set neither flag.
			if (settings.getD1() != null) {
				String name = settings.getD1().name;
				if (!name.equals("")) {
					UserProfile lastPttTalkerProfile = settings.getContactMap().get(name);

					if (lastPttTalkerProfile.getUnreadMessages() < settings.getSessionRepository().getUnreadMessages()) {
						speakerIsSet = true;
					} else if (lastPttTalkerProfile.getUnreadMessages() > settings.getSessionRepository()
							.getUnreadMessages()) {
						talkerPriority = true;
					}
				}
			}

			String myName = settings.getSessionRepository().getName();
			if ((myName.equals(currentCircuit.getOwnerId())
					|| currentCircuit.getInviteMap().containsKey(myName) && !talkerPriority || speakerIsSet)
					&& !currentCircuit.getChannelType().equals("1")) {
				handlerBusy = true;
				int bufferTime = callState.getBufferSize();
				// Elapsed time is the full talk time minus what is left. With a buffer of 10, a
				// talk time of 60 and 55 seconds left, elapsed is 5 and the countdown is 5; with a
				// buffer of 5 and elapsed 4 the countdown would be 1 and is raised to 3.
				int elapsedTime = getTot() - this.totSeconds;
				lockCountdown = bufferTime - elapsedTime;
				if (lockCountdown < 3 && bufferTime != 1) {
					// 최소 3초는 대기
					lockCountdown = 3;
				}
				setLockTimeout(lockCountdown);

				// A fresh handler on the main looper replaces the stored one each time, so
				// delayHandler refers to the most recent schedule.
				this.delayHandler = new Handler(Looper.getMainLooper());
				this.delayHandler.postDelayed(new Runnable() {
					public void run() {
						handlerBusy = false;

						// In camera mode, with lock status code 2, 6 or 7, the C0 value is cleared
						// and the media profile rebuilt around the request, then restored, so this
						// lock request is made with that setting off.
						if (settings.isC0Flag()
								&& (currentCircuit.getLockStatusCode() == 6
								|| currentCircuit.getLockStatusCode() == 2
								|| currentCircuit.getLockStatusCode() == 7)) {
							settings.setC0Value(false);
							settings.updateMediaProfile();
							currentCircuit.setLockType(currentCircuit.getLockStatusCode());
							currentCircuit.requestLock(true, 0);
							settings.setC0Value(true);
							settings.updateMediaProfile();
						}
						else {
							currentCircuit.setLockType(currentCircuit.getLockStatusCode());
							currentCircuit.requestLock(true, 0);
						}
					}
				}, lockCountdown * 1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getOwnerId() {
		return channel != null ? channel.getOwnerID() : "";
	}

	/**
	 * Reads this channel's newest PTT row (cell type 0) and sets the last talk date, the last
	 * sender and the fallback type code from columns 6, 7 and 12, then fills the PTT badge if it
	 * is unknown.
	 */
	public void loadLatestPtt() {
		try {
			String myName = settings.getSessionRepository().getName();
			PttDatabase db = PttDatabase.getInstance(context);
			String query = String.format(Locale.ENGLISH,
					"SELECT DISTINCT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s' AND %s = '%s' ORDER BY _id DESC LIMIT 1",

					"ptt", "KEY_CHANNEL_ID", String.valueOf(this.getChannelId()),
					"KEY_SERVER_ADDRESS", settings.getServerUrl(), "KEY_ACCOUNT", myName,
					"KEY_CELL_TYPE", 0);

			Cursor cursor = db.rawQuery6(query);

			DateFormat sdf = DateFormats.getFullFormat();
			while (cursor.moveToNext()) {
				String userName = cursor.getString(6);
				String dateStr = cursor.getString(7);
				fallbackType = this.cellTypeToCode(cursor.getInt(12));

				try {
					this.lastTalkDate = sdf.parse(dateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.lastSenderName = userName;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshPttBadge();

	}

	public void setInTransmit(boolean isTalking) {
		inTransmit = isTalking;

	}

	public Set getPendingRequests() {
		return pendingRequests;
	}

	public String getOwnerName() {

		return channel != null ? channel.getOwnerName() : "";
	}

	/**
	 * Same lazy count as refreshChatBadge, over the PTT table through the PTT database.
	 */
	public void refreshPttBadge() {
		if (pttBadgeCount >= 0)
			return;

		String str = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE  %s ='%s' AND %s ='%s' AND %s = '%s' AND %s = '%s'", "ptt",
				"KEY_CHANNEL_ID", String.valueOf(this.getChannelId()), "KEY_ACCOUNT", settings.getSessionRepository().getName(),
				"KEY_SERVER_ADDRESS", settings.getServerUrl(), "KEY_READ", 0);
		Cursor cursor = pttDb.rawQuery6(str);
		if (cursor.moveToFirst()) {
			pttBadgeCount = cursor.getInt(0);
		}
		cursor.close();
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public String getChannelSubtitle() {
		return this.channelSubtitle;
	}

	/**
	 * The remote session's count wins; otherwise an unknown count (below zero) is queried first.
	 */
	public int getPttBadgeCount() {
		if (this.remoteSession != null)
			return remoteSession.getUnreadCount();

		if (pttBadgeCount < 0)
			refreshPttBadge();
		return pttBadgeCount;
	}

	/**
	 * BETWEEN includes both bounds, so a row stamped exactly at endOfDay's last second is returned
	 * here. Dates are compared as UTC strings in the full format, and rows come back in ascending
	 * date order.
	 */
	public Cursor queryPttByDate(Date date) {
		if (remoteSession != null)
			return remoteSession.queryRecordsForDay(date);

		DateFormat sdf = DateFormats.getUtcFullFormat();
		Date dateEnd = endOfDay(date);
		String dateStartGMT0 = sdf.format(date);
		String dateEndGMT0 = sdf.format(dateEnd);

		String query = String.format(Locale.ENGLISH,

				"SELECT * FROM %s WHERE %s BETWEEN '%s' AND '%s' AND %s = '%s'" + "AND %s ='%s' AND %s ='%d' " + "ORDER BY KEY_DATE ASC",

				"ptt", "KEY_DATE", dateStartGMT0, dateEndGMT0, "KEY_ACCOUNT",
				settings.getSessionRepository().getName(), "KEY_SERVER_ADDRESS", settings.getServerUrl(),
				"KEY_CHANNEL_ID", this.getChannelId());
		return pttDb.rawQuery6(query);

	}

	public void setTargetUserId(String targetId) {
		this.targetUserId = targetId;
	}

	public ArrayList getDateList() {
		return dateList;
	}

	public RemotePttSession getRemoteSession() {
		return this.remoteSession;
	}

	/**
	 * Guard chain before a lock request. Each guard that fails returns 0, and most also clear the
	 * requested lock type. From Android M on, the permission checks run and tryLock is called, but
	 * 0 is returned whatever tryLock gives back; earlier versions return tryLock's result.
	 */
	public int requestLock(boolean auto, int lockForTalker) {

		AppLogger.getInstance(this.context).writeLog("APP", "PTTService,lock,channel," + channel);

		if (this.channel == null)
			return 0;

		// 이미 사용중 목록에 내가 있으면 요청하지 않음
		if (this.getBusyUsers() != null
				&& (this.getBusyUsers() == null || this.getBusyUsers().containsKey(settings.getSessionRepository().getName())))
			return 0;

		// For a type "1" channel with a non-null email value, the request goes ahead only when
		// that value is "1".
		if (this.getChannelType().equals("1") && callState.getEmail() != null
				&& !(this.getChannelType().equals("1") && callState.getEmail() != null
				&& callState.getEmail().equals("1")))
			return 0;

		// The auto flag is stored in the repository before the remaining guards, so it keeps the
		// value of this call even when a later guard refuses.
		settings.setG0(auto);

		// allowedChannels holds the ids of members who joined (see onJoined), so a one-to-one lock
		// needs the other user to be present.
		if (this.getChannelType().equals("1") && !this.getAllowedChannels().contains(this.getSecondaryChannelId())) {
			// 쌍방채널의 대상이 허용 목록에 없으면 스킵
			setLockType(-1);
			return 0;
		}

		if (controlPrefs.getUseEarphoneType() == PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE
				&& getLockType() == 4 && unlockedByTot) {
			unlockedByTot = false;
			DLog.log(logTag, "Lock skipped because unlocked by TOT. EarphoneButton is SPECIFIC_EARPHONE");
			setLockType(-1);
			return 0;
		}

		// The S0 flag blocks every lock request here and in requestLockWithSpeaker.
		if (this.settings.isS0()) {
			setLockType(-1);
			return 0;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

			boolean lockPermission = true;
			// 카메라모드에서는 카메라 권한도 확인
			if (settings.isC0Flag() && lockForTalker == 0) {
				int micPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
				int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
				if (micPermission != PackageManager.PERMISSION_GRANTED
						|| cameraPermission != PackageManager.PERMISSION_GRANTED) {
					if (micPermission != PackageManager.PERMISSION_GRANTED
							&& cameraPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 5000);

						setLockType(-1);
					} else if (micPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
						setLockType(-1);
					} else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.CAMERA}, 5000);
						setLockType(-1);
					}
					lockPermission = false;
				}
			} else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				if (currentActivity != null)
					ActivityCompat.requestPermissions(currentActivity,
							new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
				setLockType(-1);
				lockPermission = false;
			}
			if (lockPermission) {
				tryLock(auto, lockForTalker);
			}
			return 0;
		} else
			return tryLock(auto, lockForTalker);

	}

	/**
	 * Keeps the database-wide total in step with the change. With a badge of 3, a total of 10 and
	 * a new count of 5, the total becomes 10 - 3 + 5 = 12. The total is adjusted even when a
	 * remote session then takes the count.
	 */
	public void setPttBadgeCount(int count) {
		if (pttBadgeCount > 0)
			pttDb.unreadCount = (pttDb.unreadCount - pttBadgeCount);
		pttDb.unreadCount = (pttDb.unreadCount + count);
		if (remoteSession != null) {
			remoteSession.setUnreadCount(count);
			return;
		}
		this.pttBadgeCount = count;
	}

	public Map getBusyUsers() {
		return this.busyUsers;
	}

	public void setRemoteSession(RemotePttSession remoteSession) {
		this.remoteSession = remoteSession;

	}

	public int getLockStatusCode() {
		return this.lockStatusCode;
	}

	/**
	 * Sets KEY_READ to 1 on this channel's PTT rows of one day, with bound parameters for server,
	 * account, channel and the UTC day range, then makes the badge unknown (and the total too if
	 * the badge was positive) so both are counted again.
	 */
	public void markReadUntil(Date date) {
		try {
			if (remoteSession != null) {
				remoteSession.markReadForDay(date);
				return;
			}

			ContentValues pttRead = new ContentValues();
			pttRead.put("KEY_READ", 1);
			DateFormat sdf = DateFormats.getUtcFullFormat();
			Date dateEnd = endOfDay(date);
			String dateStartGMT0 = sdf.format(date);
			String dateEndGMT0 = sdf.format(dateEnd);
			String whereClause = "KEY_SERVER_ADDRESS=? AND KEY_ACCOUNT=? AND KEY_CHANNEL_ID=? AND KEY_DATE>=? AND KEY_DATE<?";

			String[] whereArgs = { settings.getServerUrl(), settings.getSessionRepository().getName(),
					String.valueOf(channel.getChannelID()), dateStartGMT0, dateEndGMT0 };

			DLog.log(logTag, "whereClause : " + whereClause);
			DLog.log(logTag, "dateStartGMT0 : " + dateStartGMT0 + " dateEndGMT0 : " + dateEndGMT0);

			pttDb.updateRows(pttRead, whereClause, whereArgs);

			if (pttBadgeCount > 0)
				pttDb.unreadCount = -1;

			pttBadgeCount = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setPlayView(VideoView vview) {
		if (channel != null)
			channel.setPlayView(vview);
	}

	public int getSampleRate() {
		return sampleRate;

	}

	public Set getActiveSpeakers() {
		return activeSpeakers;
	}

	/**
	 * Starts the one-second tick only if it is not already running, cancels the pending release
	 * timer, and restarts the 250 ms poll.
	 */
	public void startRefreshTimer() {
		// 잠금 UI 갱신 타이머
		try {
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						onRefreshTick();
					}
				}, 1000, 1000);
			}
			if (releaseTimer != null) {
				releaseTimer.cancel();
				releaseTimer = null;
			}
			startPollTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The talk time stops with the signed-in user's talk; the delayed unlock stays its own
	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	// 잠금 및 이벤트 처리 리스너 등록
	public void setLockListener(LockListener listener) {

		this.lockListener = listener;
	}

	public PTTChannel getChannel() {
		return channel;
	}

	public String getPlaybackTitle() {
		return this.channelTitle;
	}

	/**
	 * Cancels the refresh, release, delayed-unlock and poll timers, sends the listener its final
	 * update with true, and takes now as the last talk date.
	 */
	public void stopAllTimers() {
		try {
			if (this.refreshTimer != null) {
				this.refreshTimer.cancel();
				this.refreshTimer = null;
			}
			if (releaseTimer != null) {
				this.releaseTimer.cancel();
				this.releaseTimer = null;
			}
			if (this.unlockDelayTimer != null) {
				this.unlockDelayTimer.cancel();
				this.unlockDelayTimer = null;
			}
			this.cancelPollTimer();
			if (this.updateListener != null) {
				this.updateListener.onUpdate(this, true);
			}
			lastTalkDate = new Date();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records whether the lock counts as acquired and its status code. When acquired, it may
	 * schedule the talker lock (when interception is enabled), shows LOCK_STATE 2 on the widget,
	 * tells the lock listener with false, and reports the lock request to the wearable. When not
	 * acquired, it acts only while the SDK normal lock status is 4: the delayed lock is cancelled
	 * and the widget, the listener and the wearable are told.
	 */
	public void onLockStateChanged(boolean auto, int lockType) {
		lockAcquired = auto;
		lockStatusCode = lockType;

		ProPttChannel currentChan = settings.getSparseB().get(channel.getChannelID());
		Intent intent;
		if (auto == true) {

			// currentChan is the registered instance for this channel id; maybeLockForSpeaker
			// schedules its request on that instance.
			if (controlPrefs.isUseInterception())
				this.maybeLockForSpeaker(currentChan);

			UserProfile contact = this.settings.getSessionRepository();
			try {
				intent = new Intent(this.context, ProPTTWidget.class);
				intent.putExtra("LOCK_STATE", 2);
				intent.putExtra("channelID", channel.getChannelID());
				intent.putExtra("MASTER_LOCK_STATE", channel.getMasterLockStatus());
				if (channel.getType().equals("1") == true) {
					intent.putExtra("slotType", 3);
				} else {
					intent.putExtra("slotType", currentChan.getSlotType());
				}
				intent.setAction("action.Lock");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (this.lockListener != null)
				lockListener.onLockChanged(this, !auto);

			wearableSender.sendRequestLock(this.getChannelId(), contact.getName(), contact.getUserId(), lockType, lockTimeout);

		} else {
			if (getNormalLockStatus() == 4) {
				if (delayHandler != null) {
					handlerBusy = false;
					delayHandler.removeMessages(0);
				}

				wearableSender.sendRequestLockCanceled(this.getChannelId());

				try {
					intent = new Intent(context, ProPTTWidget.class);

					if (currentChan.isLockAcquired() == false)
						intent.putExtra("LOCK_STATE", getNormalLockStatus());
					else
						intent.putExtra("LOCK_STATE", 2);

					intent.putExtra("MASTER_LOCK_STATE", channel.getMasterLockStatus());
					intent.putExtra("channelID", channel.getChannelID());

					if (channel.getType().equals("1") == true) {
						intent.putExtra("slotType", 3);
					} else {
						intent.putExtra("slotType", currentChan.getSlotType());
					}

					intent.setAction("action.Lock");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.sendBroadcast(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (this.lockListener != null) {
					lockListener.onLockChanged(this, !auto);
				}

			}

		}

	}

	/**
	 * Formats the channel number by type: an S number "1234567" gives "123-4567", an F or P number
	 * "12345678901" gives "123-4567-8901", type "1" gives "-", and any other type returns the
	 * number unchanged. A number too short for the cut throws and ends in the catch, which returns
	 * an empty string.
	 */
	public String getChannelLabel() {
		String access = "";
		try {
			if (this.channel != null) {
				String type = channel.getType();
				String channelNo = channel.getChannelNo();
				if (type.equals("1")) {
					access = "-";

				} else if (type.equals("S")) {
					if (channelNo == null)
						return access;
					access = channelNo.substring(0, 3) + "-" + channelNo.substring(3);
				} else if (type.equals("F") || type.equals("P")) {
					access = channelNo.substring(0, 3) + "-" + channelNo.substring(3, 7) + "-"
							+ channelNo.substring(7);
				} else {
					return channelNo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return access;

	}

	public String getChannelAlias() {
		return this.channelAlias;
	}

	/**
	 * Marks rows read through the chat database's type-14 helper, or through the one-to-one chat,
	 * and takes the known positive badge out of the shared total before setting it to 0.
	 */
	public void markChatRead() {

		try {
			if (remoteChannel != null) {
				remoteChannel.markAsRead();
				return;
			}
			chatDb.updateChannelFieldType14(this.getChannelId(), "KEY_READ", 1);
			if (chatBadgeCount > 0)
				chatDb.unreadCount = (chatDb.unreadCount - chatBadgeCount);
			chatBadgeCount = 0;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getChannelDescription() {
		String desc = "";
		if (channel != null)
			desc = channel.getChannelDescription();
		return desc;
	}

	public Map getPendingMap() {
		return pendingMap;
	}

	public void markChatReadAsync() {
		// Same work as markChatRead on a new thread, but through updateChannelField; the badge and
		// the shared total are written from that thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (remoteChannel != null) {
						remoteChannel.markAsReadAsync();
						return;
					}
					chatDb.updateChannelField(getChannelId(), "KEY_READ", 1);
					if (chatBadgeCount > 0)
						chatDb.unreadCount = (chatDb.unreadCount - chatBadgeCount);
					chatBadgeCount = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	public void setChannelAlias(String channelAlias) {
		this.channelAlias = channelAlias;
	}

	/**
	 * Falls back to fallbackChannelId when no SDK channel is wrapped.
	 */
	public int getChannelId() {
		return channel != null ? channel.getChannelID() : this.fallbackChannelId;
	}

	public SparseArray getCommandLog() {
		return this.commandLog;
	}

	/**
	 * Works on the chat database and the chat badge, through the type-13 helper, with the same
	 * total bookkeeping as markChatRead; with a one-to-one chat it delegates quietly instead.
	 */
	public void markPttRead() {

		try {
			if (remoteChannel != null) {
				remoteChannel.markAsReadQuietly();
				return;
			}
			chatDb.updateChannelFieldType13(this.getChannelId(), "KEY_READ", 1);
			if (chatBadgeCount > 0) {
				int changeCount = chatDb.unreadCount;
				chatDb.unreadCount = (changeCount - chatBadgeCount);
			}
			chatBadgeCount = 0;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setSlotType(int slotType) {
		this.slotType = slotType;
		if (slotType == -1)
			this.locked = false;
	}

	/**
	 * For a type "1" channel, the other party's user id. It tries, in order, a member whose name
	 * differs from the signed-in user, then the first subscriber that is not the user, then the
	 * first such invitee, then the owner's name when the owner is someone else, and finally the
	 * target user's contact. A subscriber or invitee without a contact yields an empty string;
	 * other types, and a type "1" channel where no step matched, give the channel name.
	 */
	public String getDisplayName() {
		String access = "";
		String key;
		try {
			if (channel != null) {
				String type = channel.getType();
				if (type.equals("1")) {
					key = settings.getSessionRepository().getName();
					Iterator itr = members.values().iterator();
					UserProfile profile = null;
					while (itr.hasNext()) {
						profile = (UserProfile) itr.next();
						if (profile != null && !profile.getName().equals(key)) {
							return profile.getUserId();
						}
					}

					for (Iterator<String> itr2 = subscribers.iterator(); itr2
							.hasNext(); ) {
						String id = itr2.next();

						if (!id.equals(key)) {

							UserProfile sub = settings.getContactMap().get(id);

							if (sub == null)
								return "";

							return sub.getUserId();
						}
					}

					Iterator<String> invitees = this.invitees.iterator();

					while (invitees.hasNext()) {
						String inviteId = invitees.next();
						if (!inviteId.equals(key)) {

							UserProfile invitee = settings.getContactMap().get(inviteId);

							if (invitee == null)
								return "";
							else
								return invitee.getUserId();

						}
					}

					if (!channel.getOwnerID().equals(key)) {
						return channel.getOwnerName();
					} else {
						UserProfile whoPhone = settings.getContactMap().get(this.targetUserId);
						if (whoPhone != null) {
							return whoPhone.getUserId();
						}
					}

				}
				return channel.getChannelName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return access;
	}

	public boolean isShareLocations() {
		return this.channel != null ? this.channel.getShareLocations() : false;
	}

	/**
	 * Like requestLock without the busy-user and email checks, but it first turns on the
	 * speakerphone and sets the D0 flag, unless the S0 flag is set, the speakerphone is already
	 * on, or the R flag is set. Like requestLock, it returns 0 from Android M on whatever tryLock
	 * returns.
	 */
	public int requestLockWithSpeaker(boolean auto, int lockForTalker) {

		// 스피커로 설정되지 않았을 경우에만 스피커로 설정함.
		if (!settings.isS0()) {
			ProPttClient client = ProPttClient.getInstance2(context);
			if (client.isSpeakerPhoneEnabled() == false && settings.isFlagR() == false) {
				settings.setD0(true);
				client.setSpeakerPhone(true);
			}
		}

		settings.setG0(auto);

		if (this.getChannelType().equals("1") && !this.getAllowedChannels().contains(this.getSecondaryChannelId())) {
			// 쌍방채널의 대상이 허용 목록에 없으면 스킵
			setLockType(-1);
			return 0;
		}

		if (controlPrefs.getUseEarphoneType() == PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE
				&& getLockType() == 4 && unlockedByTot) {
			unlockedByTot = false;
			DLog.log(logTag, "Lock skipped because unlocked by TOT. EarphoneButton is SPECIFIC_EARPHONE");
			setLockType(-1);
			return 0;
		}

		if (this.settings.isS0()) {
			setLockType(-1);
			return 0;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

			boolean lockPermission = true;
			// 카메라모드에서는 카메라 권한도 확인
			if (settings.isC0Flag() && lockForTalker == 0) {
				int micPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
				int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
				if (micPermission != PackageManager.PERMISSION_GRANTED
						|| cameraPermission != PackageManager.PERMISSION_GRANTED) {
					if (micPermission != PackageManager.PERMISSION_GRANTED
							&& cameraPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 5000);
						setLockType(-1);
					} else if (micPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
						setLockType(-1);
					} else if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
						if (currentActivity != null)
							ActivityCompat.requestPermissions(currentActivity,
									new String[]{Manifest.permission.CAMERA}, 5000);
						setLockType(-1);
					}
					lockPermission = false;
				}
			} else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				if (currentActivity != null)
					ActivityCompat.requestPermissions(currentActivity,
							new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
				setLockType(-1);
				lockPermission = false;
			}
			if (lockPermission) {
				tryLock(auto, lockForTalker);
			}
			return 0;
		} else
			return tryLock(auto, lockForTalker);

	}

	public void setInvitees(Set allowedSet) {
		this.invitees = allowedSet;

	}

	public String getChannelNo() {

		return channel != null ? channel.getChannelNo() : "";
	}

	public int getSlotType() {
		return slotType;
	}

	/**
	 * A one-to-one chat takes the picture when at most one member id is joined. Otherwise the work
	 * runs on a new thread and the call returns 0 at once, or -1 for a null bitmap. The message's
	 * picture state moves from 0 (sending) to 1 (sent) or 2 (failed).
	 */
	public int sendPhoto(final Bitmap inputBitmap, final long messageId, final String localPath,
						 final PhotoSendCallback callback) {
		try {
			// 1:1 채팅방 이미지 전송
			if (remoteChannel != null && allowedChannels.size() <= 1)
				return remoteChannel.sendPhoto(inputBitmap, messageId, localPath, callback);

			if (this.channel == null)
				return 0;
			DLog.log(logTag, "sendPhoto");
			if (inputBitmap == null) {
				return -1;
			}
			new Thread(new Runnable() {
				public void run() {
					updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 0);
					if (callback != null)
						callback.onSendStart(getChannelId());

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// The bitmap is compressed to JPEG at quality 50, and those bytes are what the
					// pieces carry.
					inputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

					// photoSeq is a short and wraps after 32767. Only its low 16 bits go on the
					// wire, as the two bytes after the 1,1 prefix; read once, as photos go out together
					final int seq = ++photoSeq;

					byte[] data = byteArrayOutputStream.toByteArray();
					int remainLength = data.length;

					DLog.log(logTag, "sendPhoto remainLength : " + remainLength + " bitmap getConfig : "
							+ inputBitmap.getConfig());
					// 로컬 캐시에 비트맵 저장
					DLog.log(logTag, "sendPhoto fileSize : " + settings.cachePicture("test", inputBitmap, false,
							Integer.toString(channel.getChannelID())));

					// 전체 조각 수
					short remain = (short) ((short) (data.length / 32767) + 1);
					ByteBuffer bb = ByteBuffer.wrap(data);
					((Buffer) bb).position(0);
					int msgId = 1;
					int ret;
					do {
						int fileSize;
						// Every piece is 32767 bytes except the last, which takes what is left.
						if (remainLength - 32767 > 0)
							fileSize = 32767;
						else
							fileSize = remainLength;
						remainLength -= fileSize;

						// 헤더와 사진 메시지 ID
						byte[] data1 = new byte[]{
								1, 1, (byte) ((seq >> 8) & 0xFF), (byte) (seq & 0xFF)
						};
						// 현재 페이지, 총 페이지
						byte[] data2 = new byte[]{
								(byte) ((msgId >> 8) & 0xFF), (byte) (msgId & 0xFF),
								(byte) ((remain >> 8) & 0xFF), (byte) (remain & 0xFF)
						};
						msgId++;

						byte[] trans = new byte[fileSize];
						bb.get(trans);
						// 12 header bytes before the data: the 1, 1 prefix and the picture number,
						// the page from 1 and the page count (each big-endian in two bytes), then
						// the 2, 0, 0, 0 block. onPublicCustomMessageReceived reads the same
						// layout.
						ByteBuffer packet = ByteBuffer.allocate(12 + fileSize);
						((Buffer) packet).position(0);
						packet.put(data1);
						packet.put(data2);
						packet.put(new byte[]{0x02, 0x00, 0x00, 0x00});
						packet.put(trans);
						((Buffer) packet).position(0);

						byte[] pkt = packet.array();
						ret = channel.sendPubliceCustomMessage(pkt, pkt.length);
						// A negative SDK result marks the picture failed, tells the callback, and
						// stops sending the remaining pieces.
						if (ret < 0) {
							updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 2);
							if (callback != null)
								callback.onSendFailed(channel.getChannelID());
							break;
						}
						DLog.log(logTag, "sendPubliceCustomMessage ret : " + ret + " data.length : " + pkt.length);
					} while (remainLength > 0);

					if (ret >= 0)
						updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 1);
					// onSendDone needs a result above 0; a last result of exactly 0 still marks
					// the picture sent but skips that callback.
					if (callback != null && ret > 0)
						callback.onSendDone(getChannelId());

					UserProfile profile = settings.getSessionRepository();

					// The wearable is told of the picture after the loop, whether or not the
					// pieces were sent.
					wearableSender.sendChannelImageMessage(ProPttChannel.this, profile.getName(),
							profile.getUserId(), localPath);
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;

	}

	public void setStateListener(ChannelStateListener stateListener) {
		this.channelStateListener = stateListener;
	}

	/**
	 * Reverse of cellTypeToCode: "1" is 6, S to G are 1 to 5, and an unknown or empty type is 0.
	 * The save methods store this number as KEY_CHANNEL_TYPE.
	 */
	public int getChannelTypeCode() {
		String strType = getChannelType();
		if (strType.equals("1")) {
			return 6;
		} else if (strType.equals("S")) {
			return 1;
		} else if (strType.equals("F")) {
			return 2;
		} else if (strType.equals("P")) {
			return 3;
		} else if (strType.equals("C")) {
			return 4;
		} else if (strType.equals("G")) {
			return 5;
		}
		return 0;
	}

	public int getStatus() {
		return channel != null ? channel.getStatus() : 0;
	}

	/**
	 * A one-to-one chat sends the text itself; otherwise the wearable is told of the text before
	 * the SDK sends it, and the SDK's result is returned.
	 */
	public int sendPublicMessage(String content) {
		try {
			UserProfile profile = this.settings.getSessionRepository();

			if (remoteChannel != null) {
				return remoteChannel.sendMessage(content);
			}

			if (channel != null) {
				wearableSender.sendChannelTextMessage(this, profile.getName(), profile.getUserId(), content);
				DLog.log(logTag, "sendPublicMessage message : " + content);
				return channel.sendPublicMessage(content);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void setUseBluetooth(boolean useBluetooth) {
		if (channel != null)
			channel.setUseBluetooth(useBluetooth);
	}

	public Set getInvitees() {
		return this.invitees;
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	public void setUseVox(boolean useVox) {
		if (channel != null)
			channel.setUseVox(useVox);
	}

	/**
	 * The one-to-one chat's count wins; otherwise an unknown chat badge is queried first.
	 */
	public int getUnreadCount() {
		if (remoteChannel != null)
			return remoteChannel.getUnreadCount();

		if (this.chatBadgeCount < 0) {
			refreshChatBadge();
		}
		return chatBadgeCount;
	}

	public int getTot() {

		return channel != null ? channel.getTOT() : 0;
	}

	public void setChannelSubtitle(String channelSubtitle) {
		this.channelSubtitle = channelSubtitle;

	}

	public void setMembers(Map<String, UserProfile> allowedMap) {
		this.members = allowedMap;
	}

	/**
	 * Logs the accept under the SDK's return value with the requester, so a later reply can be
	 * matched to it.
	 */
	public int acceptInvite(String userId) {
		try {
			if (this.channel != null) {
				int retValue = this.channel.acceptInvite(userId);
				Map commandMap = new HashMap();
				commandMap.put("commandString", "InviteAccept");
				commandMap.put("RequesterID", userId);
				this.commandLog.put(retValue, commandMap);
				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public OneToOneChat getRemoteChannel() {
		return this.remoteChannel;
	}

	public ChannelStateListener getStateListener() {
		return this.channelStateListener;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;

	}

	public int shareFile(int type, String path, long offset) {
		return this.channel != null ? this.channel.shareFile(type, path, offset) : 0;
	}

	/**
	 * The log entry here carries only the command name, without the requester.
	 */
	public int acceptSubscribe(String userID, String appServerType) {
		try {
			if (this.channel != null) {
				int retValue = this.channel.acceptSubscribe(userID, appServerType);
				Map commandMap = new HashMap();
				commandMap.put("commandString", "AcceptSubscribeChannel");
				this.commandLog.put(retValue, commandMap);
				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public Set getAllowedChannels() {
		return this.allowedChannels;
	}

	public String getChannelType() {

		return channel != null ? channel.getType() : fallbackType;
	}

	public void setSendSampleRate(int sendSampleRate) {
		this.sendSampleRate = sendSampleRate;
	}

	public int shareVideo(int shareMode) {
		return this.channel != null ? this.channel.shareVideo(shareMode) : 0;
	}

	public Deque getPttQueue() {
		return pttQueue;
	}

	public Map<String, UserProfile> getMembers() {
		return this.members;
	}

	public void setCameraPreview(SurfaceView cameraPreview, SurfaceView recvPreview) {
		if (channel != null)
			channel.setCameraPreview(cameraPreview, recvPreview);
	}

	public int getTotSeconds() {
		return totSeconds;
	}

	public ChannelAudioSink getAudioManager() {
		return this.audioManager;
	}

	public void setRemoteChannel(OneToOneChat remoteChannel) {
		this.remoteChannel = remoteChannel;
	}

	public int getLockTimeout() {
		return lockTimeout;
	}

	public void setTotSeconds(int seconds) {
		totSeconds = seconds;

	}

	/**
	 * Calls the SDK lock. Nothing is done while disconnected, or while a normal lock status is
	 * already set, unless the call is automatic or asks for the master lock (lockForTalker 1).
	 * Before the call it frees the microphone, cancels a pending delayed unlock and the delayed
	 * talker lock, and resets the client.
	 */
	public int tryLock(boolean auto, int lockForTalker) {
		if (channel == null)
			return 0;

		DLog.log(logTag, "tryLock isConnected : " + connected + " channel.getLockStatus : " + channel.getNormalLockStatus());

		if (!connected || (channel.getNormalLockStatus() != 0 && !auto && lockForTalker != 1))
			return 0;

		// 잠금을 걸기 전에 마이크 사용 중지를 요청
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent("android.intent.action.proptt2.stopmic.request");
			context.sendBroadcast(intent);
		} else {
			if (testMicAvailable() == false) {
				settings.setPendingChannel(this);
				settings.setQ0(lockForTalker);
				requestStopMic();
				return 0;
			}
		}

		if (this.unlockDelayTimer != null) {
			this.unlockDelayTimer.cancel();
			this.unlockDelayTimer = null;
		}


		// Only a normal lock request arms the 10-second release timer, and only when none is
		// already pending.
		if (lockForTalker == 0 && this.releaseTimer == null) {
			this.releaseTimer = new Timer();
			this.releaseTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					notifyChannelId();
					releaseTimer = null;
				}
			}, 10000);

		}

		// The custom audio sink is attached only for lock type 2; any other type clears it.
		channel.setAudioManager(getLockType() == 2 ? audioManager : null);

		if (this.delayHandler != null) {
			handlerBusy = false;
			delayHandler.removeMessages(0);
		}
		ProPttClient lorletra = ProPttClient.getInstance2(this.context);
		lorletra.reset();

		UserProfile profile = this.settings.getSessionRepository();
		// the watch and the floating button hear of the request before the lock that answers it
		if (lockForTalker == 0) {
			wearableSender.sendRequestLock(this.getChannelId(), profile.getName(), profile.getUserId(), lockType, lockTimeout);
			if (this.controlPrefs.isFloatingPtt()) {
				if (!(context instanceof RootActivity)) {
					Intent tempIntent = new Intent("com.lorletra.proptt.ACTION_REQUEST_LOCK");
					tempIntent.setPackage(context.getPackageName());
					context.sendBroadcast(tempIntent);
				}
			}
		}

		// lockForTalker 1 takes the master lock; otherwise the normal lock, passing the auto flag
		// only when it is true.
		int retValue = (lockForTalker == 1) ? channel.lockMasterChannel()
				: (auto ? channel.lockNormalChannel(auto) : channel.lockNormalChannel());
		Map lockEntry = new HashMap();
		lockEntry.put("commandString", "Lock");
		// The return value doubles as the command's key in commandLog.
		commandLog.put(retValue, lockEntry);

		if (this.lockListener != null && lockForTalker == 0) {
			lockListener.onLockChanged(this, false);
		}

		// For a normal request the widget shows the state now, before the SDK's lock event
		// arrives; nothing is sent when no instance is registered under this channel id.
		if (lockForTalker == 0) {

			Intent intent;

			ProPttChannel realChannel = settings.getSparseB().get(channel.getChannelID());

			if (realChannel != null) {
				intent = new Intent(context, ProPTTWidget.class);
				if (realChannel.isLockAcquired() == false)
					intent.putExtra("LOCK_STATE", getNormalLockStatus());
				else
					intent.putExtra("LOCK_STATE", 2);

				intent.putExtra("MASTER_LOCK_STATE", channel.getMasterLockStatus());

				intent.putExtra("channelID", channel.getChannelID());

				if (channel.getType().equals("1") == true)
					intent.putExtra("slotType", 3);
				else
					intent.putExtra("slotType", realChannel.getSlotType());

				intent.setAction("action.Lock");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.sendBroadcast(intent);
			}
		}

		return retValue;
	}

	public void setLockTimeout(int lockTimeout) {
		this.lockTimeout = lockTimeout;
	}

	/**
	 * Delays the normal unlock by 750 ms, and calls within that window collapse into one because a
	 * timer already set is kept. The timer switches the speakerphone on when auto-off is set, then
	 * runs unlockDelayed. The method always returns 0.
	 */
	public int scheduleUnlock() {
		DLog.log(logTag, "[ProPTTChannelLOCK] sendUnlock unlockDelayTimer : " + this.unlockDelayTimer);
		try {

			if (this.unlockDelayTimer == null) {
				this.unlockDelayTimer = new Timer();
				this.unlockDelayTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						ProPttClient lorletra = ProPttClient.getInstance2(context);
						if (controlPrefs.isOutputSpeakerAutoOffEnabled() && lorletra.isReady()) {
							lorletra.setSpeakerPhone(true);
						}

						unlockDelayed();

						// The timer cancels and clears itself so the next scheduleUnlock or
						// scheduleMasterUnlock can set a new one.
						unlockDelayTimer.cancel();
						unlockDelayTimer = null;

					}
				}, 750);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;

	}

	/**
	 * Returns the distinct local days that have PTT rows for this channel, oldest first. Each UTC
	 * string is parsed and then formatted and parsed with the local date format, which keeps only
	 * what that format prints, so rows at 09:00 and 17:00 of one day become a single date. A
	 * channel without rows gets a list holding just the current date, so the list is never empty.
	 */
	public List getReceivedDates() {
		if (remoteSession != null)
			return remoteSession.getRecordDates();
		DateFormat sdf = DateFormats.getUtcFullFormat();
		DateFormat sdfLocal = DateFormats.getDateFormat();

		Set setDistinct = new HashSet();

		String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s ='%d'",
				"KEY_DATE", "ptt", "KEY_ACCOUNT", settings.getSessionRepository().getName(),
				"KEY_SERVER_ADDRESS", settings.getServerUrl(), "KEY_CHANNEL_ID", this.getChannelId());
		Cursor query2 = pttDb.rawQuery6(query);

		// 날짜 단위로 중복 제거
		if (query2.moveToFirst()) {
			while (query2.isAfterLast() == false) {
				try {
					// A row whose date cannot be parsed is silently left out.
					setDistinct.add(sdfLocal.parse(sdfLocal.format(sdf.parse(query2.getString(0)))));
				} catch (Exception e) {
				}
				query2.moveToNext();
			}

		}

		query2.close();
		List listSort = new ArrayList();

		Iterator<Date> it = setDistinct.iterator();

		while (it.hasNext()) {
			Date date = it.next();
			listSort.add(date);
		}
		Collections.sort(listSort, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareDates((Date) lhs, (Date) rhs);
			}

			private int compareDates(Date d1, Date d2) {
				if (d1 == null || d2 == null)
					return 0;
				return d1.compareTo(d2);
			}
		});
		if (listSort.size() == 0) {
			listSort.add(new Date());
		}
		return listSort;
	}

	public void incrementChatBadge() {
		chatBadgeCount++;

	}

	public void setInternalLock(boolean useInternal) {
		channel.setEnableInternalLock(useInternal);

	}

	public String getFunction() {
		return channel != null ? channel.getFunction() : "";
	}

	public void incrementPttBadge() {
		pttBadgeCount++;

	}

	/**
	 * The SDK receives the negation of enablePlay. inTransmit follows enablePlay only when
	 * playGranted is true.
	 */
	public int setPlayAudio(boolean enablePlay, boolean playGranted) {
		if (this.channel != null) {
			if (playGranted)
				setInTransmit(enablePlay);
			return channel.setEnablePlayAudio(!enablePlay);
		}
		return 0;
	}

	/**
	 * Uses the same timer field as scheduleUnlock, so while a normal delayed unlock is pending
	 * this call schedules nothing.
	 */
	public int scheduleMasterUnlock() {
		try {
			if (this.unlockDelayTimer == null) {
				this.unlockDelayTimer = new Timer();
				this.unlockDelayTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						unlockMasterDelayed();
						unlockDelayTimer.cancel();
						unlockDelayTimer = null;

					}
				}, 750);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public Set<String> getSubscribers() {
		return subscribers;
	}

	public int setSendAudio(boolean enableSend) {
		if (channel != null)
			return channel.setEnableSendAudio(enableSend);

		return 0;
	}

	public String getLastSpeaker() {
		return lastSpeaker;
	}

	/**
	 * Synchronized, like saveChatRecord and saveFileMessage, so saves from the SDK thread and the
	 * UI do not interleave their day-separator check and inserts. It saves a message with no
	 * image, sizes 0 and picture state 0.
	 */
	public synchronized Pair saveChatMessage(int cellType, int readFlag, String userId, String username, String msg,
											 String extra) {
		return saveChatRecord(cellType, readFlag, userId, username, msg, extra, "", 0, 0);
	}

	/**
	 * The SDK is called only when the foreground flag actually changes.
	 */
	public void setSubscribersFlag(boolean foreground) {
		if (this.channel != null && channel.isForeground() != foreground) {
			channel.setForeground(foreground);
		}
	}

	public int unshareVideo(int shareMode) {
		return channel != null ? channel.unshareVideo(shareMode) : 0;
	}

	public String getLastNotice() {
		if (remoteChannel != null)
			return remoteChannel.getLastUpdateContent();

		return this.lastNotice;
	}

	/**
	 * Stores one chat row and notifies listeners. Each save first starts the PTT service with
	 * "action.chat.deletion" (as a foreground service on Android O and later, which also sets the
	 * G2 flag); the embedded package resolves its own service class by name.
	 */
	public synchronized Pair saveChatRecord(int cellType, int readFlag, String userId, String fullName, String message,
											String lastLocation, String imageName, int referFileSize, int pictureState) {
		Intent intent;
		String packageName = this.context.getPackageName();
		if (packageName.equals("com.lorletra.proptt.embedded")) {
			try {
				Class serviceClass = Class.forName("com.lorletra.proptt.embedded.service.PTTService");
				intent = new Intent(context, serviceClass);

			} catch (Exception e) {
				e.printStackTrace();
				intent = null;
			}

		} else
			intent = new Intent(context, PTTService.class);

		intent.setAction("action.chat.deletion");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
			settings.setFlagG2(true);
		} else
			context.startService(intent);

		// A type "1" channel stores its chat in the one-to-one chat of the other member, created
		// and cached in map F0 on first use and then set on this object, so later chat calls go
		// there too.
		if (this.getChannelType().equals("1")) {
			String userId2 = findOtherUserId();
			OneToOneChat remoteChannel = settings.getMapF0().get(userId2);
			if (remoteChannel == null) {
				UserProfile contact = settings.getContactMap().get(userId2);
				String alias = "";
				if (contact != null)
					alias = contact.getUserId();
				remoteChannel = new OneToOneChat(context, findOtherUserId(), alias);
				settings.getMapF0().put(userId2, remoteChannel);
			}
			this.setRemoteChannel(remoteChannel);
		}

		long id;
		String serverName = settings.getServerUrl();
		String accountName = settings.getSessionRepository().getName();
		// The delegate stores the row; afterwards the last event date is read back from the
		// database's newest date for that chat room.
		if (remoteChannel != null) {
			Pair ret = remoteChannel.addMessage(cellType, readFlag, userId, fullName, message, lastLocation, imageName, referFileSize,
					pictureState);
			Date lastChannelChatDate = new Date();
			String lastRoomId = settings.getSessionRepository().getName();
			final String lastTalkDateStr = chatDb.getLastChatroomDate(remoteChannel.getChatRoomId(),
					settings.getServerUrl(), lastRoomId);

			if (lastTalkDateStr != null) {
				try {
					lastEventDate = DateFormats.getUtcFullFormat().parse(lastTalkDateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		Date now = new Date();
		Date lastChannelChatDate = null;
		String lastRoomId = settings.getSessionRepository().getName();
		final String lastTalkDateStr = chatDb.getLastChannelDate(this.getChannelId(), serverName, lastRoomId);

		if (lastTalkDateStr != null) {
			try {
				lastChannelChatDate = DateFormats.getUtcFullFormat().parse(lastTalkDateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 오늘 첫 메시지이면 날짜 구분 항목 추가
		if (lastTalkDateStr == null || !isSameDay(now, lastChannelChatDate)) {
			ContentValues dayValues = new ContentValues();
			dayValues.put("KEY_SERVER_ADDRESS", serverName);
			dayValues.put("KEY_ACCOUNT", accountName);
			dayValues.put("KEY_CHANNEL_ID", this.getChannelId());
			dayValues.put("KEY_CELL_TYPE", 4);
			dayValues.put("KEY_READ", 1);
			dayValues.put("KEY_USERID", lastRoomId);
			dayValues.put("KEY_USERNAME", fullName);
			dayValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(now));
			dayValues.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
			if (lastLocation != null) {
				dayValues.put("KEY_LOCATION", lastLocation);
			}
			long id2 = chatDb.insertRow(dayValues);
			ChatMessage chatMessage2 = new ChatMessage();
			chatMessage2.setStartTime(id2);
			chatMessage2.setCount(4);
			chatMessage2.setType(1);
			chatMessage2.setNickname(lastRoomId);
			chatMessage2.setRemark(fullName);
			chatMessage2.setAvatar(DateFormats.getUtcFullFormat().format(now));

			if (lastLocation != null) {
				chatMessage2.setExtra(lastLocation);
			}
			if (listener != null)
				listener.onMessage(chatMessage2);
		}

		ContentValues cv = new ContentValues();
		cv.put("KEY_SERVER_ADDRESS", serverName);
		cv.put("KEY_ACCOUNT", accountName);
		cv.put("KEY_CHANNEL_ID", this.getChannelId());
		cv.put("KEY_CELL_TYPE", cellType);
		cv.put("KEY_READ", readFlag);
		cv.put("KEY_USERID", userId);
		cv.put("KEY_USERNAME", fullName);
		Date date = new Date();
		cv.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
		cv.put("KEY_IMAGE", imageName);
		cv.put("KEY_FILESIZE", referFileSize);
		cv.put("KEY_PICTURESTATE", pictureState);
		cv.put("KEY_IMAGE_POSITION", 0);
		cv.put("KEY_MESSAGE", message);
		cv.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
		if (lastLocation != null) {
			cv.put("KEY_LOCATION", lastLocation);
		}
		id = chatDb.insertRow(cv);
		// 설정된 최대 채팅 개수만 유지
		this.chatDb.keepChatCount(controlPrefs.getChatSelectDeletion());

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setStartTime(id);
		chatMessage.setCount(cellType);
		chatMessage.setType(readFlag);
		chatMessage.setNickname(userId);
		chatMessage.setRemark(fullName);
		chatMessage.setAvatar(DateFormats.getUtcFullFormat().format(date));
		chatMessage.setTitle(message);
		chatMessage.setSummary(imageName);
		chatMessage.setStatus(pictureState);
		chatMessage.setExpireTime(referFileSize);
		chatMessage.setPriority(0);
		if (lastLocation != null) {
			chatMessage.setExtra(lastLocation);
		}
		if (listener != null)
			listener.onMessage(chatMessage);

		// Text-like cell types show their own text as the last notice; 9 and 10 show fixed
		// status-bar strings. Any other type leaves the notice and the event date unchanged.
		if (cellType == 2 || cellType == 3 || cellType == 12 || cellType == 13 || cellType == 14) {
			lastEventDate = date;
			this.setLastNotice(message);
		} else if (cellType == 9) {
			lastEventDate = date;

			String accountName2 = this.context.getString(R.string.StateBarNotice);
			this.setLastNotice(accountName2);
		} else if (cellType == 10) {
			lastEventDate = date;

			String accountName2 = this.context.getString(R.string.StateBarNotice2);
			this.setLastNotice(accountName2);
		}
		// An unread message raises the known counts only: a badge of 2 becomes 3, while a badge of
		// -1 stays -1 and the next query will count this row.
		if (readFlag == 0) {
			if (chatBadgeCount >= 0)
				chatBadgeCount += 1;
			if (chatDb.unreadCount >= 0)
				chatDb.unreadCount++;
		}

		// The new row id is paired with the message's end time.
		return new Pair(id, chatMessage.getEndTime());

	}

	public void setSubscribers(Set<String> allowedSet) {
		this.subscribers = allowedSet;
	}

	/**
	 * Clears the H0 flag before unsubscribing and logs the command under the SDK's return value.
	 */
	public int unsubscribeChannel() {
		try {
			if (this.channel != null) {
				settings.setH0(false);
				int retValue = this.channel.unsubscribe();

				Map commandMap = new HashMap();
				commandMap.put("commandString", "UnsSubscribeChannel");

				this.commandLog.put(retValue, commandMap);

				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The one-to-one chat's last message date takes priority over this object's own.
	 */
	public Date getLastEventDate() {
		if (remoteChannel != null)
			return remoteChannel.getLastMessageDate();

		return this.lastEventDate;
	}

	public void savePttRecord(int readFlag, String userId, String fullName, String locationName, String fileName,
							  int duration, int lockIndex) {
		try {
			if (this.getChannelType().equals("1")) {
				String userId2 = findOtherUserId();
				RemotePttSession remoteChannel = settings.getMapI().get(userId2);
				if (remoteChannel == null) {
					UserProfile contact = settings.getContactMap().get(userId2);
					String alias = "";
					if (contact != null)
						alias = contact.getUserId();
					remoteChannel = new RemotePttSession(context, findOtherUserId(), alias);
					settings.getMapI().put(userId2, remoteChannel);
				}
				this.setRemoteSession(remoteChannel);
			}
			String accountName = settings.getSessionRepository().getName();
			String serverName = settings.getServerUrl();

			if (remoteSession != null) {
				remoteSession.addRecord(readFlag, userId, fullName, locationName, fileName, duration);
				return;
			}

			Date lastChannelPttDate = new Date();
			String lastTalkDateStr = pttDb.getLatestDate(this.getChannelId(), serverName, accountName);
			Set latestPtts = pttDb.getDateMapForChannel(this.getChannelId()).keySet();

			// 오늘 날짜 항목이 없으면 날짜 구분 항목 추가
			String date = DateFormats.getDateFormat().format(lastChannelPttDate);
			// The day check uses the keys of getDateMapForChannel, compared with today formatted
			// by the local date format, unlike the chat save, which compares the newest stored
			// date.
			if (lastTalkDateStr == null || !latestPtts.contains(date)) {
				ContentValues dayValues = new ContentValues();
				dayValues.put("KEY_SERVER_ADDRESS", serverName);
				dayValues.put("KEY_ACCOUNT", accountName);
				dayValues.put("KEY_CHANNEL_ID", this.getChannelId());
				dayValues.put("KEY_CELL_TYPE", 1);
				dayValues.put("KEY_READ", 1);
				dayValues.put("KEY_USERID", userId);
				dayValues.put("KEY_USERNAME", fullName);
				dayValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(lastChannelPttDate));
				dayValues.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
				dayValues.put("KEY_CHANNEL_NAME", getDisplayName());
				// A type "1" channel (code 6) also stores the secondary channel id in
				// KEY_CHANNEL_ID_11.
				if (getChannelTypeCode() == 6) {
					dayValues.put("KEY_CHANNEL_ID_11", getSecondaryChannelId());
				}
				long dayId = pttDb.insertRecord(dayValues);
				MessageRecord record2 = new MessageRecord();
				record2.setId(dayId);
				record2.setCellType(1);
				record2.setReadState(1);
				record2.setUserId(userId);
				record2.setUserName(fullName);
				record2.setDate(DateFormats.getUtcFullFormat().format(lastChannelPttDate));
				record2.setChannelId(this.getChannelId());
				if (getChannelTypeCode() == 6) {
					record2.setSecondaryChannelId(getSecondaryChannelId());
				}
			}

			ContentValues cv = new ContentValues();
			cv.put("KEY_SERVER_ADDRESS", serverName);
			cv.put("KEY_ACCOUNT", accountName);
			cv.put("KEY_CHANNEL_ID", this.getChannelId());
			cv.put("KEY_READ", readFlag);
			cv.put("KEY_USERID", userId);
			cv.put("KEY_USERNAME", fullName);
			cv.put("KEY_DATE", DateFormats.getUtcFullFormat().format(lastChannelPttDate));
			cv.put("KEY_LOCATION", locationName);
			cv.put("KEY_MEDIA_PATH", fileName);
			cv.put("KEY_DURATION", duration);
			cv.put("KEY_CELL_TYPE", 0);
			cv.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
			cv.put("KEY_CHANNEL_NAME", getDisplayName());
			if (getChannelTypeCode() == 6) {
				cv.put("KEY_CHANNEL_ID_11", getSecondaryChannelId());
			}
			cv.put("KEY_LOCK_INDEX", lockIndex);
			long id = pttDb.insertRecord(cv);

			MessageRecord record = new MessageRecord();
			record.setId(id);
			record.setCellType(0);
			record.setReadState(readFlag);
			record.setUserId(userId);
			record.setUserName(fullName);
			record.setDate(DateFormats.getUtcFullFormat().format(lastChannelPttDate));
			record.setMediaPath(fileName);
			record.setDuration(duration);
			record.setLockIndex(lockIndex);
			if (locationName != null) {
				record.setLocation(locationName);
			}
			record.setChannelId(this.getChannelId());
			if (getChannelTypeCode() == 6) {
				record.setSecondaryChannelId(getSecondaryChannelId());
			}
			// Same rule as the chat badge: only known counts grow, and an unknown one is left for
			// the next query.
			if (readFlag == 0) {
				if (pttBadgeCount >= 0)
					pttBadgeCount += 1;
				if (pttDb.unreadCount >= 0)
					pttDb.unreadCount++;
			}
			// The last sender and talk date shown for the channel follow each stored talk.
			lastSenderName = fullName;
			lastTalkDate = lastChannelPttDate;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLastSpeaker(String speaker) {
		this.lastSpeaker = speaker;
	}

	// 일반유저 구독 해지
	public int unsubscribeUser(String userID) {
		// Unsubscribes one user rather than the signed-in user, and is logged under the same
		// command name as unsubscribeChannel.
		try {
			if (this.channel != null) {
				int retValue = this.channel.unsubscribe(userID);

				Map commandMap = new HashMap();
				commandMap.put("commandString", "UnsSubscribeChannel");
				this.commandLog.put(retValue, commandMap);
				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * With a one-to-one chat its last update date is returned; otherwise the last event date in
	 * minute format, or an empty string if there is none.
	 */
	public String getLastTalkText() {
		if (remoteChannel != null)
			return remoteChannel.getLastUpdateDate();

		return this.lastEventDate != null ? DateFormats.getMinuteFormat().format(this.lastEventDate) : "";
	}

	/**
	 * Same flow as saveChatRecord (service start, one-to-one routing, day separator, badges, last
	 * notice), but the row carries the file's channel id, name, path, size and status instead of
	 * image columns.
	 */
	public synchronized Pair saveFileMessage(int cellType, int readFlag, String userId, String fullName, String message,
											 String lastLocation, int fileChannelId, String fileName, String filePath, long fileSize, int fileStatus) {
		Intent intent;
		String packageName = this.context.getPackageName();
		if (packageName.equals("com.lorletra.proptt.embedded")) {
			try {
				Class serviceClass = Class.forName("com.lorletra.proptt.embedded.service.PTTService");
				intent = new Intent(context, serviceClass);
			} catch (Exception e) {
				e.printStackTrace();
				intent = null;
			}
		} else
			intent = new Intent(context, PTTService.class);

		intent.setAction("action.chat.deletion");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
			settings.setFlagG2(true);
		} else
			context.startService(intent);

		if (this.getChannelType().equals("1")) {
			String userId2 = findOtherUserId();
			OneToOneChat remoteChannel = settings.getMapF0().get(userId2);
			if (remoteChannel == null) {
				UserProfile contact = settings.getContactMap().get(userId2);
				String alias = "";
				if (contact != null)
					alias = contact.getUserId();
				remoteChannel = new OneToOneChat(context, findOtherUserId(), alias);
				settings.getMapF0().put(userId2, remoteChannel);
			}
			this.setRemoteChannel(remoteChannel);
		}
		long id;
		String serverName = settings.getServerUrl();
		String accountName = settings.getSessionRepository().getName();
		if (remoteChannel != null) {
			Pair ret = remoteChannel.addFileMessage(cellType, readFlag, userId, fullName, message, lastLocation, fileChannelId,
					fileName, filePath, fileSize, fileStatus);

			Date lastChannelChatDate = new Date();
			String lastRoomId = settings.getSessionRepository().getName();
			final String lastTalkDateStr = chatDb.getLastChatroomDate(remoteChannel.getChatRoomId(),
					settings.getServerUrl(), lastRoomId);

			if (lastTalkDateStr != null) {
				try {
					lastEventDate = DateFormats.getUtcFullFormat().parse(lastTalkDateStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;
		}

		Date now = new Date();
		Date lastChannelChatDate = null;
		String lastRoomId = settings.getSessionRepository().getName();
		final String lastTalkDateStr = chatDb.getLastChannelDate(this.getChannelId(), serverName, lastRoomId);

		if (lastTalkDateStr != null) {
			try {
				lastChannelChatDate = DateFormats.getUtcFullFormat().parse(lastTalkDateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 오늘 첫 메시지이면 날짜 구분 항목 추가
		if (lastTalkDateStr == null || !isSameDay(now, lastChannelChatDate)) {
			ContentValues dayValues = new ContentValues();
			dayValues.put("KEY_SERVER_ADDRESS", serverName);
			dayValues.put("KEY_ACCOUNT", accountName);
			dayValues.put("KEY_CHANNEL_ID", this.getChannelId());
			dayValues.put("KEY_CELL_TYPE", 4);
			dayValues.put("KEY_READ", 1);
			dayValues.put("KEY_USERID", lastRoomId);
			dayValues.put("KEY_USERNAME", fullName);
			dayValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(now));
			dayValues.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
			if (lastLocation != null) {
				dayValues.put("KEY_LOCATION", lastLocation);
			}
			long id2 = chatDb.insertRow(dayValues);
			ChatMessage chatMessage2 = new ChatMessage();
			chatMessage2.setStartTime(id2);
			chatMessage2.setCount(4);
			chatMessage2.setType(1);
			chatMessage2.setNickname(lastRoomId);
			chatMessage2.setRemark(fullName);
			chatMessage2.setAvatar(DateFormats.getUtcFullFormat().format(now));
			if (lastLocation != null) {
				chatMessage2.setExtra(lastLocation);
			}
			if (listener != null)
				listener.onMessage(chatMessage2);
		}
		ContentValues cv = new ContentValues();
		cv.put("KEY_SERVER_ADDRESS", serverName);
		cv.put("KEY_ACCOUNT", accountName);
		cv.put("KEY_CHANNEL_ID", this.getChannelId());
		cv.put("KEY_CELL_TYPE", cellType);
		cv.put("KEY_READ", readFlag);
		cv.put("KEY_USERID", userId);
		cv.put("KEY_USERNAME", fullName);
		Date date = new Date();
		cv.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
		cv.put("KEY_FILESIZE", fileSize);
		cv.put("KEY_CHANNEL_TYPE", getChannelTypeCode());
		if (lastLocation != null) {
			cv.put("KEY_LOCATION", lastLocation);
		}
		cv.put("KEY_FILE_CHANNELID", fileChannelId);
		cv.put("KEY_FILE_NAME", fileName);
		cv.put("KEY_FILE_PATH", filePath);
		cv.put("KEY_FILE_STATUS", fileStatus);
		id = chatDb.insertRow(cv);

		// 설정된 최대 채팅 개수만 유지
		this.chatDb.keepChatCount(controlPrefs.getChatSelectDeletion());
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setStartTime(id);
		chatMessage.setCount(cellType);
		chatMessage.setType(readFlag);
		chatMessage.setNickname(userId);
		chatMessage.setRemark(fullName);
		chatMessage.setAvatar(DateFormats.getUtcFullFormat().format(date));
		chatMessage.setExpireTime(fileSize);
		if (lastLocation != null) {
			chatMessage.setExtra(lastLocation);
		}
		// The file fields go into the message's level, URL, thumbnail URL and flag, which
		// listeners read back as file channel id, name, path and status.
		chatMessage.setLevel(fileChannelId);
		chatMessage.setUrl(fileName);
		chatMessage.setThumbnailUrl(filePath);
		chatMessage.setFlag(fileStatus);
		if (listener != null)
			listener.onMessage(chatMessage);

		if (cellType == 2 || cellType == 3 || cellType == 12 || cellType == 13 || cellType == 14) {
			lastEventDate = date;
			this.setLastNotice(message);
		} else if (cellType == 9) {
			lastEventDate = date;
			String accountName2 = this.context.getString(R.string.StateBarNotice);
			this.setLastNotice(accountName2);
		} else if (cellType == 10) {
			lastEventDate = date;
			String accountName2 = this.context.getString(R.string.StateBarNotice2);
			this.setLastNotice(accountName2);
		}

		if (readFlag == 0) {
			if (chatBadgeCount >= 0)
				chatBadgeCount += 1;
			if (chatDb.unreadCount >= 0)
				chatDb.unreadCount++;
		}
		return new Pair(id, chatMessage.getEndTime());
	}

	public void setLastMessageId(String messageId) {
		this.lastMessageId = messageId;

	}

	public int updateChannel(String operatorChannelStatus) {
		return channel != null ? channel.updateChannel(operatorChannelStatus) : 0;
	}

	public String getLastStatus() {
		return this.lastStatus;
	}

	/**
	 * Sets the target user and adds them to the subscribers before the SDK replies. For a type "1"
	 * channel, this object is also registered in map E under the invited user's id.
	 */
	public int inviteUser(String userId) {
		try {
			if (this.channel != null) {
				targetUserId = userId;
				int retValue = this.channel.invite(userId);
				Map commandMap = new HashMap();

				commandMap.put("commandString", "InviteUser");
				commandMap.put("ReceiverID", userId);
				this.commandLog.put(retValue, commandMap);

				this.subscribers.add(userId);

				if (this.getChannelType().equals("1"))
					settings.getMapE().put(userId, this);

				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Delegates to the one-to-one chat when set. A KEY_READ change calls refreshChatBadge, which
	 * only queries again while the badge is -1.
	 */
	public void updateChatField(String id, String field, int value) {

		try {
			if (remoteChannel != null) {
				remoteChannel.updateChatField(id, field, value);
				return;
			}

			chatDb.updateMessageField(id, field, value, this);
			if (field.equals("KEY_READ")) {
				this.refreshChatBadge();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getUserName() {
		return this.userName;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * PTT counterpart of updateChatField: the remote session when set, otherwise the PTT database,
	 * with the same lazy badge refresh for KEY_READ.
	 */
	public void updatePttField(String id, String field, int value) {

		try {
			if (remoteSession != null) {
				remoteSession.updateField(id, field, value);
				return;
			}

			pttDb.setFieldNotifyChannel(id, field, value, this);
			if (field.equals("KEY_READ")) {
				this.refreshPttBadge();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty or null nickname is replaced by the fallback name and kept, so later calls return
	 * it directly.
	 */
	public String getNickname() {
		if (nickname == null || nickname.equals(""))
			nickname = this.fallbackName;
		return nickname;
	}

	public boolean isHandlerBusy() {
		return handlerBusy;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	// 전송중이던 사진을 실패 상태로 변경
	public void resetPhotoStates() {
		// On a new thread, turns every picture of this channel still in state 0 (sending) into
		// state 2 (failed). Only SQLException is caught there.
		new Thread(new Runnable() {
			public void run() {
				try {

					if (remoteChannel != null) {
						remoteChannel.resetPhotoStates();
						return;
					}

					String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%d' WHERE %s = '%d' AND %s == '%d';",
							"chat", "KEY_PICTURESTATE", 2, "KEY_CHANNEL_ID",
							getChannelId(), "KEY_PICTURESTATE", 0);
					chatDb.getWritableDatabase("test123").execSQL(sql);

				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	public String getStatusText() {
		return this.statusText;
	}

	public boolean isEncrypted() {
		return channel != null ? channel.getEncrypted() : false;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getFallbackName() {
		return fallbackName;
	}

	public boolean isForeground() {
		return channel != null ? channel.isForeground() : false;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;

	}

	public String getCurrentUser() {
		return currentUser;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setTalking(boolean isTalking) {
		inTx = isTalking;

	}

	/**
	 * Id of the newest PTT row for this server and account across all channels (column 0), or -1
	 * when there is none; the remote session answers when set.
	 */
	public long getLastPttId() {
		if (remoteSession != null)
			return remoteSession.getLatestRecordId();
		String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' ORDER BY _id DESC LIMIT 1",
				"ptt", "KEY_SERVER_ADDRESS",
				PTTRepository2.initInstance(this.context).getServerUrl(), "KEY_ACCOUNT",
				PTTRepository2.initInstance(this.context).getSessionRepository().getName());

		PttDatabase db = PttDatabase.getInstance(context);

		Cursor cursor;
		cursor = db.rawQuery6(query);
		long id = -1;
		if (cursor.moveToFirst()) {

			id = cursor.getInt(0);
		}
		cursor.close();

		return id;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setLastNotice(String lastNotice) {
		this.lastNotice = lastNotice;
	}

	/**
	 * Calls the channel's configured function with an empty parameter and logs the name and
	 * parameter under the SDK's result.
	 */
	public int callFunction() {

		try {
			if (this.channel != null) {
				DLog.log(logTag, "callFunction : " + channel.getFunction());
				int retValue = channel.callFunction(channel.getFunction(), "");

				Map pendingEntry = new HashMap();
				pendingEntry.put("commandString", "CallFunction");
				pendingEntry.put("functionName", channel.getFunction());
				pendingEntry.put("parameter", "");
				commandLog.put(retValue, pendingEntry);
				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	public String getLastSenderName() {
		return this.lastSenderName;
	}

	public boolean isInTransmit() {
		return inTransmit;
	}

	public void setLastEventDate(Date lastEventDate) {
		this.lastEventDate = lastEventDate;

	}

	/**
	 * Calls the SOS function, plays the send sound when that setting is on, and logs the call. The
	 * log entry has no "commandString" key, unlike the others.
	 */
	public int sendSos() {

		try {
			if (this.channel != null) {
				int retValue = this.channel.callFunction("SOS", "");
				if (controlPrefs.isUseSosSendSound())
					SoundPlayer.getInstance(context).playSound(SoundPlayer.SoundType.SOUND_TYPE_SEND_SOS);
				Map commandMap = new HashMap();
				commandMap.put("functionName", "SOS");
				commandMap.put("parameter", "");
				this.commandLog.put(retValue, commandMap);
				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public Date getLastTalkDate() {
		return lastTalkDate;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setLastStatus(String lastStatus) {
		this.lastStatus = lastStatus;

	}

	public int cancelInvite(String userId) {
		try {
			if (this.channel != null) {
				int retValue = this.channel.cancelInvite(userId);
				Map commandMap = new HashMap();
				commandMap.put("commandString", "CancelInvite");
				commandMap.put("RequesterID", userId);
				this.commandLog.put(retValue, commandMap);

				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getLastTalkDateString() {
		if (lastTalkDate != null) {
			Date date = lastTalkDate;
			return DateFormats.getMinuteFormat().format(date);
		}
		return "";
	}

	public boolean isRecordable() {
		return channel != null ? channel.getRecordable() : false;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int cancelSubscribe() {
		try {
			if (this.channel != null) {
				int retValue = this.channel.cancelSubscribe();
				Map commandMap = new HashMap();
				commandMap.put("commandString", "CancelSubscribe");
				this.commandLog.put(retValue, commandMap);

				return retValue;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public String getLastTalkDateSimple() {
		String lastPttDateStr = "";
		try {
			if (lastTalkDate != null) {
				Date lastPttDate = lastTalkDate;
				// Formatted with the default time zone and locale, unlike the UTC strings that the
				// rows store.
				lastPttDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastPttDate);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return lastPttDateStr;
	}

	public boolean isLockAcquired() {
		return lockAcquired;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * No null check: it needs the SDK channel; the answer arrives later through onLocations.
	 */
	public void requestLocations(String channelNo) {
		channel.getLocations(channelNo);
		DLog.log(logTag, "getLocations channelID : " + channel.getChannelID());
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// 나누어 수신된 사진 조각을 모아 모두 받으면 합친 데이터를 반환
	public byte[] combinePhotoSegment(String msgId, byte[] data, int currChunk, int chunkSize) {

		// Assembles a picture from pieces that may arrive in any order. currChunk is the
		// zero-based page and chunkSize the last page index, so a 3-page picture has chunkSize 2.
		// The result is non-null only when the last missing piece arrives. State is kept per msgId
		// until then and removed afterwards.
		try {
			// 페이지 번호는 2바이트로 전송되므로 그 범위를 벗어나는 조각은 무시
			if (chunkSize < 0 || chunkSize > 0xFFFF || currChunk < 0 || currChunk > chunkSize)
				return null;

			List photoData = (List) photoChunks.get(msgId);

			if (photoData == null) {
				// The list starts with chunkSize placeholders, one fewer than the page count. Each
				// arriving piece is inserted at its index and then removes the placeholder pushed
				// to the next index, except for the last page, which has no placeholder.
				photoData = new ArrayList(chunkSize + 1);
				for (int i = 0; i < chunkSize; i++)
					photoData.add(null);
				photoChunks.put(msgId, photoData);

			}

			DLog.log(logTag, "combinePhotoSeg photoDatasize : " + photoData.size());

			DLog.log(logTag, "combinePhotoSegement msgID : " + msgId + " currChunk : " + currChunk + " chunkSize : "
					+ chunkSize + " photoData : " + photoData);

			if (currChunk > photoData.size())
				return null;

			// Trace for 3 pages: [null, null], piece 0 gives [d0, null], piece 2 gives [d0, null,
			// d2], and piece 1 gives [d0, d1, d2] once the displaced placeholder is removed.
			photoData.add(currChunk, data);

			if (currChunk != chunkSize)
				photoData.remove(currChunk + 1);

			Integer count = (Integer) photoChunkCounts.get(msgId);
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count.intValue() + 1);
			photoChunkCounts.put(msgId, count);

			// Pieces are counted per msgId; at chunkSize + 1 of them, all are concatenated in list
			// order, and both maps drop the entry.
			if (count.intValue() == chunkSize + 1) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				for (int i = 0; i < photoData.size(); i++)
				{
					byte[] chunkData = (byte[]) photoData.get(i);
					try {
						os.write(chunkData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				byte[] sum = os.toByteArray();
				photoChunks.remove(msgId);
				photoChunkCounts.remove(msgId);

				return sum;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getNormalLockStatus() {
		return (channel != null) ? channel.getNormalLockStatus() : 0;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setChannelListener(ChannelListener channelListener) {
		this.channelListener = channelListener;
	}

	@Override
	public void onJoined(PTTChannel channel, String userID, String userName, int userCount) {
		// allowedChannels holds the ids of members currently joined; requestLock and sendPhoto
		// consult it.
		allowedChannels.add(userID);
		UserProfile profile = settings.getContactMap().get(userID);
		// A joining member is recorded with the contact's profile when known, otherwise with a new
		// profile built from the event's id and name.
		members.put(userID, profile != null ? profile : new UserProfile(userID, userName));
		// The signed-in user's own join connects the channel
		boolean self = userID.equals(settings.getSessionRepository().getUserId());
		if (self)
			setConnected(true);
		if (channelListener != null) {
			if (self)
				channelListener.onStreamChanged(this, userID, userCount);
			channelListener.onMemberEvent(this, userID, userName, userCount);
		}
		// Only another member's join triggers the join notification, and only when
		// isNotReceiveJoinChannel returns true.
		if (!self && controlPrefs.isNotReceiveJoinChannel())
			PttNotifier.getInstance(context).notifyJoinChannel(userName, this);
		wearableSender.sendJoined(getChannelId(), userID, userName, userCount);
	}

	@Override
	public void onLeaved(PTTChannel channel, String userID, String userName, int userCount) {
		// Any member's leave removes that id from the joined ids.
		allowedChannels.remove(userID);
		// Leaving ends what this member knew of who is joined and of its talk; the members stay
		if (userID.equals(settings.getSessionRepository().getUserId())) {
			setConnected(false);
			allowedChannels.clear();
			stopRefreshTimer();
		}
		if (channelListener != null)
			channelListener.onMemberLeft(this, userID);
		wearableSender.sendLeaved(getChannelId(), userID, userName, userCount);
	}

	/**
	 * Lock type 0 is the normal lock, any other the master lock, as the SDK sets the lock status.
	 */
	@Override
	public void onLocked(PTTChannel channel, int lockType, String userID, String userName) {
		// Lock type 0 updates the normal holder, and the talker shown on the screens, while any
		// other type updates the master holder; the previous holder names stay in the last-locker
		// fields.
		if (lockType == 0) {
			lockerUid = userID;
			lockerName = userName;
			lastLockerName = userName;
			// the talker, as the floating button, the widget and the map read it
			setUserName(userID);
			setNickname(userName);
			// the talk time counts down while the signed-in user talks
			if (userID.equals(settings.getSessionRepository().getUserId())) {
				totSeconds = getTot();
				startRefreshTimer();
			}
		} else {
			masterLockerUid = userID;
			masterLockerName = userName;
			lastMasterLockerName = userName;
			setFallbackName(userName);
		}
		// The lock listener receives true for locks taken by anyone; tryLock's own request uses
		// false.
		if (lockListener != null)
			lockListener.onLockChanged(this, true);
		if (channelListener != null)
			channelListener.onSpeakerChanged(this, lockType, "", 0, userID, userName);
		// The widget is told in every case; the floating button hears only of normal locks (see
		// notifyLockChanged).
		notifyLockChanged(lockType, "com.lorletra.proptt.ACTION_LOCK");
		// The wearable receives the event's lock type and also the type this object requested.
		wearableSender.sendLocked(getChannelId(), userID, lockType, userName, getLockType());
		// the lock's sound: mine granted or another's, in a one-to-one channel its own, where its switch is on
		boolean mine = userID.equals(settings.getSessionRepository().getUserId()), oneToOne = getChannelType().equals("1");
		if (mine ? (oneToOne ? controlPrefs.isSendsIvoiceVideoOneToOnePtt() : controlPrefs.isSendsIvoiceVideoPtt())
				: (oneToOne ? controlPrefs.isUseOneToOnePttReceiveLockSound() : controlPrefs.isUsePttReceiveLockSound())) {
			SoundPlayer.SoundType sound = mine ? SoundPlayer.SoundType.SOUND_TYPE_LOCKED_BY_ME : SoundPlayer.SoundType.SOUND_TYPE_LOCKED_BY_SOMEONE;
			// One-to-one channels play the typed sound and other channels the plain sound, of the
			// same kind.
			if (oneToOne)
				SoundPlayer.getInstance(context).playTypedSound(sound);
			else
				SoundPlayer.getInstance(context).playSound(sound);
		}
	}

	/**
	 * The lock taken or freed, told to the widget and, while the floating button is on, to it.
	 */
	private void notifyLockChanged(int lockType, String floatAction) {
		// Nothing goes to the widget when no instance is registered under this channel id.
		ProPttChannel realChannel = settings.getSparseB().get(channel.getChannelID());
		if (realChannel != null)
			sendWidgetLock(realChannel, new Intent(context, ProPTTWidget.class));
		// Only a normal lock reaches the floating button, and only when it is enabled and the
		// context is not the root activity.
		if (lockType == 0 && controlPrefs.isFloatingPtt() && !(context instanceof RootActivity)) {
			Intent tempIntent = new Intent(floatAction);
			tempIntent.setPackage(context.getPackageName());
			context.sendBroadcast(tempIntent);
		}
	}

	@Override
	public void onUnLocked(PTTChannel channel, int lockType, String userID, String userName) {
		// the talk's record, while its talker's position is still known
		finishTalk(lockType, userID, userName);
		// Clearing the holder after finishTalk keeps the holder's position available for the
		// talk's record.
		if (lockType == 0) {
			lockerUid = "";
			lockerName = "";
			lockerLocation = "";
		} else {
			masterLockerUid = "";
			masterLockerName = "";
			masterLockerLocation = "";
		}
		// Only the end of the signed-in user's own normal lock stops the talk-time tick, matching
		// where onLocked started it.
		if (lockType == 0 && userID.equals(settings.getSessionRepository().getUserId()))
			stopRefreshTimer();
		if (lockListener != null)
			lockListener.onLockChanged(this, true);
		if (channelListener != null)
			channelListener.onLockUpdate(this, lockType, userID);
		notifyLockChanged(lockType, "com.lorletra.proptt.ACTION_UNLOCK");
		wearableSender.sendUnlocked(getChannelId(), userID, lockType, userName);
		// The unlock sound plays for every unlock, by anyone, when its setting is on.
		if (controlPrefs.isEndIvoiceVideoPtt())
			SoundPlayer.getInstance(context).playSound(SoundPlayer.SoundType.SOUND_TYPE_UNLOCKED);
	}

	/**
	 * Stored as an unread text (cell type 3).
	 */
	@Override
	public void onPublicMessageReceived(PTTChannel channel, String userID, String userName, String message) {
		// The location is parsed before the doubled braces are collapsed, because the pattern
		// skips a "{" preceded by another "{", which is how a typed brace is kept apart from a
		// location token.
		String[] location = locationMessage(message);
		// a brace in the text comes doubled, as the chat screens send it
		message = message.replace("{{", "{");
		// A location message stores its readable text with the "place/lat|lng" extra, and any
		// other message is stored as received, as unread text (cell type 3).
		saveChatMessage(3, 0, userID, userName, location != null ? location[0] : message, location != null ? location[1] : null);
		if (channelListener != null)
			channelListener.onChannelMessage(this, getDisplayName(), userName, message);
		// The chat notification shows only when isNotReceiveChat returns true.
		if (controlPrefs.isNotReceiveChat())
			PttNotifier.getInstance(context).showChatMessage(userName, message, this);
	}

	/**
	 * A file another member shared: a received file row (cell type 16, not fetched yet), to be
	 * fetched into the app's download folder.
	 */
	@Override
	public void onFileShared(PTTChannel channel, String userID, String userName, int fileID, String fileName, long fileSize) {
		// The download folder under the app's external files directory is created if missing; the
		// row stores its path, the file id and the size, with status 0.
		java.io.File folder = new java.io.File(context.getExternalFilesDir(null), "FileDownload");
		folder.mkdirs();
		saveFileMessage(16, 0, userID, userName, fileName, null, fileID, fileName, folder.getPath(), fileSize, 0);
	}

	@Override
	public void onLocations(PTTChannel channel, String locationsJson) {
		if (channelListener != null)
			channelListener.onLocations(this, locationsJson);
	}

	/**
	 * The talker's position, which the lock display shows.
	 */
	@Override
	public void onTalkLocation(PTTChannel channel, int lockType, String userID, String userName, String location) {
		// Normal lock talk (type 0) sets the normal holder's position; any other type sets the
		// master holder's.
		if (lockType == 0)
			setLockerLocation(location);
		else
			setMasterLockerLocation(location);
		if (channelListener != null)
			channelListener.onTalkLocation(this, getChannelId(), location, lockType, userID, userName);
	}

	/**
	 * A member's SOS: the SOS screen opens with the sender and the sender's position, which it
	 * reads as the channel's title. The SOS is kept in the chat unread (cell type 13, which the
	 * channel's SOS badge counts, its extra "place/lat|lng" opening the map) and the channel's
	 * alias names the sender, for the main screen's SOS frame.
	 */
	@Override
	public void onFunctionCalled(PTTChannel channel, String userID, String userName, String function, String parameter, String location) {
		// Only the "SOS" function is handled; any other function call is ignored.
		if (!"SOS".equals(function))
			return;
		setChannelTitle(location);
		if (controlPrefs.isUseSosSound())
			SoundPlayer.getInstance(context).playSound(SoundPlayer.SoundType.SOUND_TYPE_SOS);
		// An empty location gives an empty extra; otherwise the location is written on both sides
		// of the slash.
		saveChatMessage(13, 0, userID, userName, function, location.isEmpty() ? "" : location + "/" + location);
		setChannelAlias(userName);
		if (channelListener != null)
			channelListener.onChannelEvent(this, 0, function, userID, userName, location);
		Intent intent = new Intent(context, com.lorletra.proptt.ui.SOSActivity.class);
		// A new task is needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("channelID", getChannelId());
		intent.putExtra("senderName", userName);
		context.startActivity(intent);
	}

	/**
	 * A member's video shared in the channel (the player PTTService keeps for the channel plays
	 * it), or ended: the screens show it.
	 */
	@Override
	public void onVideoShared(PTTChannel channel, String userID, String userName, int videoID) {
		// A share is passed on as onMemberMessage with type 2 and the sender's id.
		if (channelListener != null)
			channelListener.onMemberMessage(this, videoID, 2, userID);
	}

	@Override
	public void onVideoUnshared(PTTChannel channel, String userID, String userName, int videoID) {
		if (channelListener != null)
			channelListener.onChannelUserEvent(this, videoID, userID, 0);
	}

	public ChannelListener getChannelListener() {
		return channelListener;
	}

	// the talk being written to the history (PttContainer), its file and frame count
	private PttContainer talkFile;
	/**
	 * Path of the file being written, kept so finishTalk can store it in the record and the replay
	 * lists.
	 */
	private String talkPath;
	/**
	 * Frames written so far and the sample rate, fixed at the first frame, that the timestamps are
	 * computed from.
	 */
	private int talkFrames, talkRate;

	/**
	 * A talk's frame: written to a new history file at its first frame, when the "save PTT
	 * history" settings keep talks heard (and, for the user's own, talks sent).
	 */
	@Override
	public synchronized void onTalkFrame(PTTChannel channel, int lockType, boolean mine, int codec, int sampleRate, byte[] frame, int length) {
		// The first frame of a talk decides whether it is kept: nothing is written when history
		// saving is off, or when the talk is the user's own and sent talks are not kept.
		if (talkFile == null) {
			if (!controlPrefs.isSavePttHistory() || mine && !controlPrefs.isSaveSendingPttHistory())
				return;
			java.io.File folder = new java.io.File(settings.getHistoryPath(), String.valueOf(getChannelId()));
			folder.mkdirs();
			// The file is named after the current time in milliseconds, in a folder per channel id
			// under the history path.
			talkPath = new java.io.File(folder, System.currentTimeMillis() + ".ptt").getPath();
			PttContainer file = new PttContainer();
			// If the file cannot be opened, talkFile stays null and the next frame tries again
			// with a new name.
			if (!file.open(context, talkPath, "rw"))
				return;
			// the frames follow the file's 8-byte prefix, which writeHeader fills in at the end
			file.seekTo(8);
			PttContainer.PttHeader header = file.getHeader();
			header.setTrackCount(1);
			header.addTrack();
			PttContainer.TrackInfo track = (PttContainer.TrackInfo) header.getTracks().get(0);
			track.setTrackType(0);
			track.setCodec(codec);
			track.setTimescale(sampleRate);
			track.setChannelCount(1);
			track.setBitsPerSample(16);
			talkFile = file;
			talkFrames = 0;
			talkRate = sampleRate;
		}
		// Frames are taken as 20 ms each, so talkRate / 50 samples per frame: at 8000 Hz each adds
		// 160, and the third frame is stamped 480.
		talkFrames++;
		// each frame stamped with its end, in samples
		talkFile.writeFrame(0, frame, length, talkFrames * (talkRate / 50));
	}

	/**
	 * The end of a talk being written: its header, its record (unread when heard), the last PTT
	 * to replay, and the history kept to the number the setting says.
	 */
	private synchronized void finishTalk(int lockType, String userID, String userName) {
		// Synchronized with onTalkFrame and clears talkFile first, so a frame arriving during or
		// after the close starts a new file instead of writing to this one. Without an open file
		// there is nothing to finish.
		PttContainer file = talkFile;
		talkFile = null;
		if (file == null)
			return;
		// 20 ms per frame, as in onTalkFrame: 150 frames give a duration of 3000 ms.
		int duration = talkFrames * 20;
		PttContainer.PttHeader header = file.getHeader();
		header.setDuration(duration);
		header.setCreateTime(DateFormats.getUtcFullFormat().format(new Date()));
		header.setLockerName(userName == null ? "" : userName);
		header.setChannelName(String.valueOf(getDisplayName()));
		file.writeHeader();
		file.close();
		boolean mine = userID.equals(settings.getSessionRepository().getUserId());
		String location = lockType == 0 ? lockerLocation : masterLockerLocation;
		// The user's own talks are stored as read (1) and heard talks as unread (0), with the
		// holder's position for that lock type.
		savePttRecord(mine ? 1 : 0, userID, userName, location == null ? "" : location, talkPath, duration, lockType);
		if (!mine) {
			app.model2.FileNode node = new app.model2.FileNode(userID, talkPath, "audio/ptt", this, duration);
			node.senderName = userName;
			node.lockType = lockType;
			settings.putFileNode(this, node);
			settings.putSoundPath(this, talkPath);
			// the last talks heard, which the watch's replay plays
			settings.addRecentSound(talkPath);
			settings.setCurrentFileNode(node);
			setCurrentUser(userID);
			// the ongoing notification tells of the talk heard, and replays it
			if (controlPrefs.isNotReceiveVoiceVideo())
				PttNotifier.getInstance(context).notifyVoicePTT(userName, this);
		}
		// "keep last N": rows 12 to 16 of the deletion cycle keep 10, 20, 50, 100 or 200
		int kept = parseSelection(controlPrefs.getPttSelectDeletion());
		// Example: a selection of "14" keeps the newest 50; values outside 12 to 16, including the
		// 0 that parseSelection returns for a non-number, delete nothing.
		if (kept >= 12 && kept <= 16)
			pttDb.deleteHistory(String.valueOf(new int[]{10, 20, 50, 100, 200}[kept - 12]));
	}

	/**
	 * Any unparsable or null selection becomes 0.
	 */
	private static int parseSelection(String selection) {
		try {
			return Integer.parseInt(selection);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Groups: 1 latitude, 2 longitude, 3 optional address, 4 place text; the look-behind skips a
	 * token whose "{" follows another "{".
	 */
	private static final java.util.regex.Pattern LOCATION_TOKEN =
			java.util.regex.Pattern.compile("(?<!\\{)\\{10,(-?[\\d.]+):(-?[\\d.]+)(?::([^,}]*))?,([^}]*)\\}");

	/**
	 * A sent location ("{10,lat:lng[:address],geo}" in its text, as the chat screen sends it) as
	 * the sender stores it: the text with the plain place, and the extra "place/lat|lng" that opens
	 * the map; null for any other message (a doubled brace is one typed in the text).
	 */
	public static String[] locationMessage(String message) {
		// Only the first token is replaced. For "at {10,1.5:-2.25:Gate%20A,Dock}" the text becomes
		// "at Dock" and the extra "Gate A/1.5|-2.25"; without the address part, the place text
		// stands on both sides.
		java.util.regex.Matcher token = LOCATION_TOKEN.matcher(message);
		if (!token.find())
			return null;
		String geo = android.net.Uri.decode(token.group(4));
		String place = token.group(3) != null ? android.net.Uri.decode(token.group(3)) : geo;
		return new String[]{message.substring(0, token.start()) + geo + message.substring(token.end()),
				place + "/" + token.group(1) + "|" + token.group(2)};
	}

	/**
	 * Pieces of a picture sent by sendPhoto: 1, 1, the picture number, the page (from 1), the page
	 * count, 2, 0, 0, 0, then the data. The whole picture is cached and stored as an unread
	 * picture (cell type 10).
	 */
	@Override
	public void onPublicCustomMessageReceived(PTTChannel channel, String userID, byte[] data, int length) {
		try {
			// Anything shorter than the 12-byte header, or not starting with 1, 1, is not a
			// picture piece and is ignored.
			if (length < 12 || data[0] != 1 || data[1] != 1)
				return;
			int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			int page = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
			int pages = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
			// The key joins the sender and the picture number, so pictures from different senders
			// with the same number stay apart; page and count become the zero-based index and last
			// index that combinePhotoSegment expects.
			byte[] photo = combinePhotoSegment(userID + ":" + seq, Arrays.copyOfRange(data, 12, length), page - 1, pages - 1);
			if (photo == null)
				return;
			Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.length);
			String folder = Integer.toString(getChannelId());
			String fileName = System.currentTimeMillis() + ".jpg";
			// The picture is cached in a folder named after the channel id, and the stored path
			// points into the app's data directory under that folder.
			int size = settings.cachePicture(fileName, bitmap, false, folder);
			String path = context.getApplicationInfo().dataDir + java.io.File.separator + "./picture/" + folder
					+ java.io.File.separator + fileName;
			UserProfile profile = settings.getContactMap().get(userID);
			// The stored sender name is the contact's user id when a contact exists, otherwise the
			// raw sender id.
			String userName = profile != null ? profile.getUserId() : userID;
			saveChatRecord(10, 0, userID, userName, "", null, path, size, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getLockerUid() {
		return lockerUid;
	}

	public String getLockerName() {
		return lockerName;
	}

	public String getMasterLockerUid() {
		return masterLockerUid;
	}

	public String getMasterLockerName() {
		return masterLockerName;
	}

	public String getLastLockerName() {
		return lastLockerName;
	}

	public String getLastMasterLockerName() {
		return lastMasterLockerName;
	}

	/**
	 * Location of the normal lock holder as "latitude|longitude", empty when unknown.
	 */
	public String getLockerLocation() {
		return lockerLocation;
	}

	public void setLockerLocation(String lockerLocation) {
		this.lockerLocation = lockerLocation;
	}

	public String getMasterLockerLocation() {
		return masterLockerLocation;
	}

	public void setMasterLockerLocation(String masterLockerLocation) {
		this.masterLockerLocation = masterLockerLocation;
	}

	/**
	 * Whether the normal lock carries video: the own lock media profile while this user holds the
	 * lock, otherwise the holder's. The video codec is in bits 0xf000 of a profile.
	 */
	public boolean isVideoLock() {
		if (channel == null)
			return false;
		// Status 3 takes this user's own profile, any other status the holder's. A profile of
		// 0x1001 has video and one of 0x0001 does not.
		int profile = channel.getNormalLockStatus() == 3 ? channel.getLockMediaProfile()
				: channel.getPeerLockMediaProfileForNormal();
		return (profile & 0xf000) != 0;
	}

	/**
	 * Whether the master lock holder sends video.
	 */
	public boolean isVideoReporter() {
		return channel != null && (channel.getPeerLockMediaProfileForMaster() & 0xf000) != 0;
	}

	/**
	 * Talking is refused while this user is in the busy list, as requestLock does.
	 */
	public boolean isTalkAllowed() {
		// The same busy-list check that requestLock applies before locking.
		return !busyUsers.containsKey(settings.getSessionRepository().getName());
	}

	/**
	 * The channel type for messages: "1:1" for type "1", otherwise the type code.
	 */
	public String getTypeLabel() {
		String type = getChannelType();
		return type.equals("1") ? "1:1" : type;
	}

	/**
	 * Media path of this channel's newest PTT record (cell type 0) on its latest day, or null when
	 * there is none.
	 */
	public String getLastPttPath() {
		// Takes the newest day (getReceivedDates always has one) and keeps the path of the last
		// cell type 0 row, which is the newest because rows come in ascending date order.
		List dates = getReceivedDates();
		Cursor cursor = queryPttByDate((Date) dates.get(dates.size() - 1));
		String path = null;
		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex("KEY_CELL_TYPE")) == 0)
				path = cursor.getString(cursor.getColumnIndex("KEY_MEDIA_PATH"));
		}
		cursor.close();
		return path;
	}

	/**
	 * Records the outcome of a picture send: state 1 when error is 0, otherwise 2.
	 */
	public void saveChatMessageRecord(long id, Bitmap bitmap, int cellType, int error) {
		// The cell type is written first, then the picture state, each through updateChatField.
		if (remoteChannel != null) {
			remoteChannel.saveMessageRecord(id, bitmap, cellType, error);
			return;
		}
		updateChatField(Long.toString(id), "KEY_CELL_TYPE", cellType);
		updateChatField(Long.toString(id), "KEY_PICTURESTATE", error == 0 ? 1 : 2);
	}

	public void setUserDisconnected(boolean userDisconnected) {
		this.userDisconnected = userDisconnected;
	}

	public boolean isUserDisconnected() {
		return userDisconnected;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public void setStatus(boolean current, String statusText) {
		this.current = current;
		this.statusText = statusText;
	}

	public boolean isCurrent() {
		return current;
	}

	/**
	 * Whether the screens offer locking this channel (off for a 1:1 channel without its other
	 * member).
	 */
	public void setLockAvailable(boolean lockAvailable) {
		this.lockAvailable = lockAvailable;
	}

	public boolean isLockAvailable() {
		return lockAvailable;
	}

	public boolean isVideoShare() {
		return videoShare;
	}

	public void setVideoShare(boolean videoShare) {
		this.videoShare = videoShare;
	}

	/**
	 * Events of the channel and of its video and file channels, as the screens handle them.
	 */
	public interface ChannelListener {
		void onAudioData(FileTransfer client, byte[] src, long payloadSize, long byteSize);

		void onAudioReference(ProPttChannel mChannel, String mAudioRef);

		void onVideoStreamStarted(VideoChannelController mChannel, String userID, int arrayLineIndex, int videoServerPort);

		void onFileTransfer(FileTransfer transfer, int typeIndex);

		void onChannelStatus(ProPttChannel channel, int status, String message);

		void onEncryptedMessage(ProPttChannel mChannel, String userid, String userName, byte[] cryptedMessage, int encryptionKeyIndex);

		void onChannelUserEvent(ProPttChannel channel, int eventType, String userId, int value);

		void onSpeakerChanged(ProPttChannel mChannel, int channelSpeakerStatus, String acceptableString, int currentSpeakerUid, String currentSpeakerName, String currentSpeakerId);

		void onVideoFrame(VideoChannelController mChannel, int quality, byte[] compressedKey, int cryptedSize, long numChannels, int sampleRateInHz);

		void onFileTransfer(FileTransfer transfer);

		void onChannelMemberUpdated(ChannelMember member);

		void onChatMessage(ChatMessage message, String channel, String contact, String displayName);

		void onChannelMemberStatusChanged(ChannelMember member, int prevStatus);

		void onChannelUpdated(ProPttChannel channel, String alias);

		void onChannelEvent(VideoChannelController channel, String event, int code);

		void onMemberEvent(ProPttChannel channel, String event, String member, int code);

		void onMemberStatus(ProPttChannel channel, String status, String detail, String member);

		void onMemberError(ProPttChannel channel, int code, String errorCode, String errorDescription);

		void onAudioFrame(ProPttChannel pProPttChannel, int pCameraId, int mediaType, byte[] pFrameData, int frameLength, long timestamp);

		void onVideoFrame(ProPttChannel pProPttChannel, int pCameraId, int mediaType, byte[] pFrameData, int frameLength, long timestamp);

		void onChannelError(ProPttChannel channel, int errorCode, String errorMessage);

		void onMemberJoined(ProPttChannel channel);

		void onMediaFrame(VideoChannelController pVideoChannelController, int mediaType, byte[] pFrameData, int frameLength, long timestamp, int flags);

		void onMemberMessage(ProPttChannel channel, int type, int msgIndex, String message);

		void onMemberLeft(ProPttChannel channel, String member);

		void onMemberUpdated(VideoChannelController pVideoChannelController);

		void onChannelUpdated2(ProPttChannel channel, String newName, String newUrl);

		void onMessageStatus(VideoChannelController controller, int status, String message);

		void onChannelSelected(ProPttChannel channel, String videoUrl);

		void onChannelEvent(ProPttChannel channel, int event, String eventId, String eventName, String detail, String description);

		void onUserEvent(ProPttChannel channel, String eventId, String eventName, int userId, String description);

		void onStreamChanged(ProPttChannel channel, String videoUrl, int playStatus);

		void onUserJoined(ProPttChannel channel, String nick, String info, String joinState);

		void onUserStatus(ProPttChannel channel, int userId, String status);

		void onForcedUnsubscribe(ProPttChannel channel, String userId, String detailDescription);

		void onChannelLeft(ProPttChannel channel, String reason);

		void onDataReceived(ChatMessage chatMessage, String source, String target, byte[] bytes, int dataType);

		void onMessageReceived(VideoChannelController videoChannelController);

		void onChannelData(ProPttChannel channel, String signature, String digest, byte[] data, int dataLen);

		void onChannelLeft(ProPttChannel channel, int duration, String userInfo);

		void onVideoChannelStarted(VideoChannelController channelCtrl);

		void onRecordProgress(VideoChannelController channelCtrl, int sizeKB, int totalSizeKB, String pathName);

		void onContactUpdate(ProPttChannel channel, String sessionKey, String userInfo, String time);

		void onLockUpdate(ProPttChannel channel, int duration, String userInfo);

		void onFileProgress(FileTransfer transfer, int progress, String message);

		void onChannelInfo(ProPttChannel channel, String time, String token);

		void onFileCompleted(FileTransfer fileTransfer);

		void onRecordFinished(VideoChannelController channelCtrl);

		void onAudioData(ProPttChannel channel, int type, byte[] array, int length, long timestamp);

		void onChannelInfoUpdate(ProPttChannel channel, String time, String code, String userName, String bidPrice);

		void onChannelMessage(ProPttChannel channel, String channelName, String nickname, String message);

		void onAudioFrameReceived(ProPttChannel channel, int speakerCount, int speakerId, byte[] audioData, int sampleRate, long timestamp);

		/**
		 * Default no-op methods, so implementers need to write only these callbacks when they use
		 * them; onLocations and onTalkLocation are among the ones this class calls.
		 */
		default void onChannelUpdated(ProPttChannel channel, int reason, String timestamp) {
		}

		default void onChannelInfoChanged(ProPttChannel channel, String channelName, String channelType, String ownerId, String ownerName, String description) {
		}

		default void onMemberAdded(ProPttChannel channel, String userId, String userName) {
		}

		default void onChannelMemberUpdated(ProPttChannel channel, String userId, String userName, String userPrivilege) {
		}

		default void onInviteCanceled(ProPttChannel channel, String userId) {
		}

		default void onLocations(ProPttChannel channel, String locationsJson) {
		}

		default void onTalkLocation(ProPttChannel channel, int channelNo, String locationTxt, int value, String memberId, String userName) {
		}

		default void onInviteAccepted(ProPttChannel channel, String channelName, String requesterID, String requesterName, String receiverID, String receiverName) {
		}

		default void onVideoShareEvent(VideoChannelController controller, int event) {
		}

		default void onVideoReceived(VideoChannelController controller) {
		}
	}

	public interface ChannelUpdateListener {
		/**
		 * The flag is false for the 250 ms poll and true for the final update from stopAllTimers.
		 */
		void onUpdate(ProPttChannel paramProPTTChannel, boolean paramBoolean);
	}

	public interface ChannelStateListener {
		/**
		 * Called on every tick of the refresh timer with the seconds left, down to 0.
		 */
		void onStateChanged(int channelID, int totSeconds);
	}

	public interface LockListener {
		/**
		 * tryLock passes false, the SDK lock and unlock events pass true, and onLockStateChanged
		 * passes the inverse of its acquired flag.
		 */
		void onLockChanged(ProPttChannel paramProPTTChannel, boolean lockType);
	}

	public interface ChannelIdListener {
		void onChannelId(int channelID);
	}

	public interface MessageListener {
		void onMessage(ChatMessage chatMessage);
	}

	public interface PhotoSendCallback {
		/**
		 * sendPhoto calls onSendStart, then onSendFailed or onSendDone; it never calls the other
		 * methods.
		 */
		void onSendStart(int channelId);

		void onSendFailed(int channelId);

		void onStatus(String msgID);

		void onName(String photoSize);

		void onSendDone(int channelId);

		void onDescription(String currChunk);
	}

	// 분할 통화용 오디오 전달
	public class ChannelAudioSink extends IAudioManager {
		/**
		 * 1 while stopped, 3 after start; writeAudio forwards data only in state 3.
		 */
		private int state = 1;

		private long timestamp = 0L;

		private int type = 0;

		private int sampleRate = 16000;

		private int channelCount = 1;

		private int bitsPerSample = 16;

		/**
		 * The timestamp is recorded on every call, but the bytes go to the event handler only
		 * while started and while a handler is set.
		 */
		public void writeAudio(byte[] bytes, int length, long systemTime) {
			DLog.log(logTag, "write : legnth : " + length + " timestamp : " + systemTime + " state : " + state + " evt : " + this.evt);
			this.timestamp = systemTime;
			if (this.state == 3) {
				IAudioManagerEvent evt = this.evt;
				if (evt != null) {
					evt.onRead(this, bytes, length, systemTime);
				}
			}
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public int write(byte[] arg0, int arg1, long arg2) {
			return 0;
		}

		@Override
		public int configure(int sampleRate, int channelCount, int bitsPerSample) {
			this.sampleRate = sampleRate;
			this.channelCount = channelCount;
			this.bitsPerSample = bitsPerSample;
			return 0;
		}

		@Override
		public int getType() {
			return this.type;
		}

		@Override
		public int isInitialized() {
			return 0;
		}

		@Override
		public int setEventHandler(IAudioManagerEvent evt) {
			this.evt = evt;
			return 0;
		}

		@Override
		public int start() {
			// Starting and stopping both reset the timestamp, so a new session does not carry over
			// the last time written.
			this.state = 3;
			this.timestamp = 0L;
			return 0;
		}

		@Override
		public int stop() {
			this.timestamp = 0L;
			this.state = 1;
			return 0;
		}
	}

}
