/*
 * Plays short audio cues and man-down sirens for push-to-talk events through a lazily created
 * singleton. Public entry points check the repository's mute flag and route to one of three
 * synchronized routines. Two of them build a fresh MediaPlayer into the shared player field and
 * differ in which repository lookups choose the sound URI; the third plays the man-down tones into
 * a separate sirenPlayer field. Each routine picks an audio stream from the stored KEY_BLUETOOTH
 * code and the client's play mode, prepares synchronously, and starts only if the ringer mode
 * allows. For cues, completion, skipping or an error sets the foreground channel's send-audio flag
 * back to true, and an alert can hand off to PTTService to speak the message.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.PTTRepository2;
import app.model2.PTTRepository2.AlertSound;
import app.model2.PTTRepository2.LockSound;
import app.model2.PttPreferences;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import static app.model.SoundPlayer.SoundType.*;

/**
 * Each field holds only the most recent player of its kind. Starting another cue replaces the
 * reference, so stopPlayer and stopSiren reach only the latest one.
 */
public class SoundPlayer {
	/**
	 * playTypedSound sends the three MANDOWN values to the siren routine and every other value to
	 * the logged cue routine. playSound sends every value to startPlayback.
	 */
	public enum SoundType {
        SOUND_TYPE_LOCKED_BY_ME,
        SOUND_TYPE_LOCKED_BY_SOMEONE,
        SOUND_TYPE_UNLOCKED,
        SOUND_TYPE_NOTI,
        SOUND_TYPE_WARNNING,
        SOUND_TYPE_SOS,
        SOUND_TYPE_SEND_SOS,
        SOUND_TYPE_ALERT,
        SOUND_TYPE_MANDOWN,
        SOUND_TYPE_MANDOWN_HIGH,
        SOUND_TYPE_MANDOWN_SIREN,
        SOUND_TYPE_PICTURE
    }
	/**
	 * Created on the first getInstance call and kept afterwards, so the Context given then is the
	 * one all later playback and service starts use.
	 */
	private static SoundPlayer instance;
	private Context context;
	private MediaPlayer player;
	/**
	 * A separate field lets a siren sound alongside a cue, and stopPlayer leaves the siren
	 * running.
	 */
	private MediaPlayer sirenPlayer;
	private PTTRepository2 repository;
	private PttPreferences preferences;
	private AudioManager audioManager;
	/**
	 * Set only when a cue starts outside silent or vibrate mode. The timer logs subtract it from
	 * the current time, so after a skipped or silent-mode cue they measure from an earlier start.
	 */
	private long startTime;

	private SoundPlayer(Context context) {
		this.context = context;
		this.repository = PTTRepository2.initInstance(context);
		this.preferences = PttPreferences.getInstance(context);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static SoundPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new SoundPlayer(context);
		}
		return instance;
	}

	/**
	 * Builds a new MediaPlayer in player, resolves the URI for type, chooses the stream, then
	 * prepares and starts it. The completion listener re-enables sending 80 ms after the cue ends;
	 * the skip path waits 200 ms. Unlike startPlayback, this routine resolves lock sounds through
	 * the one-to-one getters and getLockSoundUri, has a SOUND_TYPE_PICTURE case, and logs each
	 * stream choice.
	 */
	private synchronized void startPlaybackLogged(SoundType type, OnCompletionListener completionListener) {
		// Captured once, so both the listener and the skip timer check readiness on the client
		// that was current when playback began.
		ProPttClient repositoryOwner = this.repository.getRepositoryOwner();
		this.player = new MediaPlayer();
		this.player.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					DLog.log("PTTSound", "playMediaPlayer onCompletion");
					// Sending is turned back on 80 ms after the cue finishes, on the Timer's own
					// thread, while stop and release below run immediately on the callback thread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							DLog.log("PTTSound", "playMediaPlayer onCompletion diff : " + (System.currentTimeMillis() - startTime));
							ProPttChannel channel = repository.getForegroundChannel();
							if (channel != null) {
								channel.setSendAudio(true);
							}
						}
					}, 80);
					mp.stop();
					mp.release();
					// Clearing the field lets stopPlayer see that no cue is active.
					player = null;

					// An alert cue hands off to PTTService with action.alert.tts only after the
					// tone has ended, and only when both the alert-sound and read-alert
					// preferences are on.
					if (preferences.isUseAlertSound() && preferences.isReadAlertMessage() && type.equals(SOUND_TYPE_ALERT)) {
						Intent ServiceIntent = new Intent(context, PTTService.class);
						ServiceIntent.setAction("action.alert.tts");
						// From Android O a service started from the background has to go through
						// startForegroundService; the repository flag records that this foreground
						// request was made.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(ServiceIntent);
							repository.setForegroundServiceRequested(true);
						} else {
							context.startService(ServiceIntent);
						}
					}

					DLog.log("PTTSound", "setOnCompletionListener type : " + String.valueOf(type) + " preferences.getOutputSpeakerAutoOffEnabled() : " + preferences.isOutputSpeakerAutoOffEnabled() + " repository.isLockedByRemote() : " + repository.isLockedByRemote());
					// After the user's own lock cue, the speakerphone is switched off only if all
					// three hold. Example: auto-off enabled, not locked by remote and owner ready
					// turns it off; a remote lock keeps it on.
					if(type.equals(SOUND_TYPE_LOCKED_BY_ME)){
						if (preferences.isOutputSpeakerAutoOffEnabled() && !repository.isLockedByRemote() && repositoryOwner.isReady()) {
							audioManager.setSpeakerphoneOn(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		this.player.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					ProPttChannel channel = repository.getForegroundChannel();
					if(channel != null) channel.setSendAudio(true);
					// The field is cleared only if it still refers to this player, so an error
					// from an older player does not drop a newer one.
					if (player == mp) player = null;
					mp.stop();
					mp.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion, and the completion work above does not run a second time.
				return true;
			}
		});
		String mediaSrc = "";

		switch(type){
			case SOUND_TYPE_LOCKED_BY_ME:
				LockSound sendSoundType = this.repository.getOneToOneSendSoundType();
				mediaSrc = this.repository.getLockSoundUri(sendSoundType);
				break;
			case SOUND_TYPE_LOCKED_BY_SOMEONE:
				LockSound receiveSoundType = this.repository.getOneToOneReceiveSoundType();
				mediaSrc = this.repository.getLockSoundUri(receiveSoundType);
				break;
			case SOUND_TYPE_UNLOCKED:
				LockSound endType = this.repository.getEndSoundType();
				mediaSrc = this.repository.getLockSoundUri(endType);
				break;
			case SOUND_TYPE_NOTI:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.proptt_noti;
				break;
			case SOUND_TYPE_WARNNING:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.proptt_alert;
				break;
			case SOUND_TYPE_SEND_SOS:
				AlertSound alertType = this.repository.getSosSendSoundType();
				mediaSrc = this.repository.getAlertSoundUri(alertType);
				break;
			case SOUND_TYPE_SOS:
				AlertSound sosType = this.repository.getSosSoundType();
				mediaSrc = this.repository.getAlertSoundUri(sosType);
				break;
			case SOUND_TYPE_ALERT:
				AlertSound alertSound = this.repository.getAlertSoundType();
				mediaSrc = this.repository.getAlertSoundUri(alertSound);
				break;
			case SOUND_TYPE_PICTURE:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.camera_picture;
				break;
		}

		try {
			PTTRepository2 pttRepository2 = PTTRepository2.initInstance(context);
			boolean b = false;
			// The stored code defaults to 0. Codes 20 and 29 force the voice-call stream and also
			// allow playback in silent or vibrate mode.
			int key = pttRepository2.getIntPref("KEY_BLUETOOTH", 0);
			// With no owner client no stream type is set, and the player keeps its default stream.
			if(repositoryOwner != null){
				if(key == 20 || key == 29){
					player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_VOICE_CALL)1");
				}else{
					// Example: play mode maxLength with the speakerphone on uses STREAM_MUSIC.
					// maxLength with the speakerphone off, or any other mode, uses
					// STREAM_VOICE_CALL.
					if(repositoryOwner.getPlayMode() == PlayMode.maxLength && repositoryOwner.isSpeakerPhoneEnabled()){
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_MUSIC)");
					} else {
						player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_VOICE_CALL)2");
					}
				}
			}

			// The stream type is set before prepare because MediaPlayer applies it only at that
			// point. prepare blocks the caller while the method's lock is held.
			this.player.setDataSource(context, Uri.parse(mediaSrc));
			this.player.prepare();

			// silent or vibrate mode: play only when allowed by the repository or on these Bluetooth devices
			if (0 == this.audioManager.getRingerMode() || 1 == this.audioManager.getRingerMode()) {
				if(PTTRepository2.initInstance(context).isSilentModePlaybackEnabled() || key == 20 || key == 29){
					if(player != null) {
						player.start();
						DLog.log("PTTSound", "Media start");
						b = true;
					}
				}
			} else {
				if(null != this.player) {
					this.player.start();
					// startTime is recorded only on this branch; the silent-mode start above
					// leaves it unchanged.
					startTime = System.currentTimeMillis();
					b = true;
					DLog.log("PTTSound", "playMediaPlayer start ");
				}
			}
			// nothing was played: run the completion work after a short delay
			if (!b){
				// Without this timer, a skipped cue would never re-enable sending, since
				// onCompletion fires only for a sound that actually played. The unused player is
				// released on this path.
				player.release();
				player = null;
				// The delayed work repeats the completion listener's steps: re-enable sending,
				// alert handoff and speaker auto-off. It waits 200 ms instead of 80 ms, and its
				// exceptions are swallowed without logging.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							DLog.log("PTTSound", "playMediaPlayer onTimer diff : " + (System.currentTimeMillis() - startTime));
							ProPttChannel channel = repository.getForegroundChannel();
							if(channel != null) channel.setSendAudio(true);

							if (preferences.isUseAlertSound() && preferences.isReadAlertMessage() && type.equals(SOUND_TYPE_ALERT)) {
								Intent ServiceIntent = new Intent(context, PTTService.class);
								ServiceIntent.setAction("action.alert.tts");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									context.startForegroundService(ServiceIntent);
									repository.setForegroundServiceRequested(true);
								} else {
									context.startService(ServiceIntent);
								}
							}

							DLog.log("PTTSound", "setOnCompletionListener type : " + String.valueOf(type) + " preferences.getOutputSpeakerAutoOffEnabled() : " + preferences.isOutputSpeakerAutoOffEnabled() + " repository.isLockedByRemote() : " + repository.isLockedByRemote());
							if(type.equals(SOUND_TYPE_LOCKED_BY_ME)){
								if (preferences.isOutputSpeakerAutoOffEnabled() && !repository.isLockedByRemote() && repositoryOwner.isReady()) {
									audioManager.setSpeakerphoneOn(false);
								}
							}
						} catch (Exception e) {
						}
					}
				}, 200);
			}
		} catch (IOException e2) {
			// An IOException from setDataSource or prepare re-enables sending at once, with no
			// delay, and releases the unused player.
			e2.printStackTrace();
			DLog.log("PTTSound", "IOException : " + e2.getMessage());
			ProPttChannel channel = repository.getForegroundChannel();
			if(channel != null) channel.setSendAudio(true);
			player.release();
			player = null;
		} catch (IllegalStateException e5) {
			DLog.log("PTTSound", "IllegalStateException : " + e5.getMessage());
		} catch (NullPointerException e6) {
			DLog.log("PTTSound", "NullPointerException : " + e6.getMessage());
			e6.printStackTrace();
		}
	}

	/**
	 * Same flow as startPlaybackLogged with fewer log lines. Lock cues resolve through
	 * getSendSoundType or getReceiveSoundType and getLockSoundRawUri, and there is no case for
	 * SOUND_TYPE_PICTURE.
	 */
	private synchronized void startPlayback(SoundType type, OnCompletionListener completionListener) {
		ProPttClient repositoryOwner = repository.getRepositoryOwner();
		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							DLog.log("PTTSound", "playMediaPlayer onCompletion diff : " + (System.currentTimeMillis() - startTime));
							// As in the logged routine, the channel is looked up again when the
							// timer fires, so the flag is set on whichever channel is in the
							// foreground 80 ms after the cue ends.
							ProPttChannel channel = repository.getForegroundChannel();
							if (channel != null) {
								channel.setSendAudio(true);
							}
						}
					}, 80);
					mp.stop();
					mp.release();
					player = null;

					if (preferences.isUseAlertSound() && preferences.isReadAlertMessage() && type.equals(SOUND_TYPE_ALERT)) {
						Intent ServiceIntent = new Intent(context, PTTService.class);
						ServiceIntent.setAction("action.alert.tts");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(ServiceIntent);
							repository.setForegroundServiceRequested(true);
						} else {
							context.startService(ServiceIntent);
						}
					}

					DLog.log("PTTSound", "setOnCompletionListener type : " + String.valueOf(type) + " preferences.getOutputSpeakerAutoOffEnabled() : " + preferences.isOutputSpeakerAutoOffEnabled() + " repository.isLockedByRemote() : " + repository.isLockedByRemote());
					if(type.equals(SOUND_TYPE_LOCKED_BY_ME)){
						if (preferences.isOutputSpeakerAutoOffEnabled() && !repository.isLockedByRemote() && repositoryOwner.isReady()) {
							audioManager.setSpeakerphoneOn(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					ProPttChannel channel = repository.getForegroundChannel();
					if(channel != null) channel.setSendAudio(true);
					// Clearing the field only when it still matches this player keeps a newer cue
					// reachable by stopPlayer.
					if (player == mp) player = null;
					mp.stop();
					mp.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		});
		String mediaSrc = "";

		switch(type){
			case SOUND_TYPE_LOCKED_BY_ME:
				LockSound sendSoundType = this.repository.getSendSoundType();
				mediaSrc = this.repository.getLockSoundRawUri(sendSoundType);
				break;
			case SOUND_TYPE_LOCKED_BY_SOMEONE:
				LockSound receiveSoundType = this.repository.getReceiveSoundType();
				mediaSrc = this.repository.getLockSoundRawUri(receiveSoundType);
				break;
			case SOUND_TYPE_UNLOCKED:
				LockSound endType = this.repository.getEndSoundType();
				mediaSrc = this.repository.getLockSoundRawUri(endType);
				break;
			case SOUND_TYPE_NOTI:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.proptt_noti;
				break;
			case SOUND_TYPE_WARNNING:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.proptt_alert;
				break;
			case SOUND_TYPE_SEND_SOS:
				AlertSound alertType = this.repository.getSosSendSoundType();
				mediaSrc = this.repository.getAlertSoundUri(alertType);
				break;
			case SOUND_TYPE_SOS:
				AlertSound sosType = this.repository.getSosSoundType();
				mediaSrc = this.repository.getAlertSoundUri(sosType);
				break;
			case SOUND_TYPE_ALERT:
				AlertSound alertSound = this.repository.getAlertSoundType();
				mediaSrc = this.repository.getAlertSoundUri(alertSound);
				break;
		}

		try {
			PTTRepository2 pttRepository2 = PTTRepository2.initInstance(context);
			boolean b = false;
			// The stored Bluetooth code is read again on every call, so a change to KEY_BLUETOOTH
			// takes effect on the next cue.
			int key = pttRepository2.getIntPref("KEY_BLUETOOTH",0);
			if(repositoryOwner != null){
				if(key == 20 || key == 29){
					player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				}else{
					if(repositoryOwner.getPlayMode() == PlayMode.maxLength && repositoryOwner.isSpeakerPhoneEnabled()){
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else {
						player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					}
				}
			}

			player.setDataSource(context, Uri.parse(mediaSrc));
			player.prepare();

			// silent or vibrate mode: play only when allowed by the repository or on these Bluetooth devices
			if (0 == this.audioManager.getRingerMode() || 1 == this.audioManager.getRingerMode()) {
				if(PTTRepository2.initInstance(context).isSilentModePlaybackEnabled() || key == 20 || key == 29){
					if(player != null) {
						player.start();
						DLog.log("PTTSound", "Media start");
						b = true;
					}
				}
			} else {
				if(null != this.player) {
					repository.getForegroundChannel();
					player.start();
					startTime = System.currentTimeMillis();
					b = true;
					DLog.log("PTTSound", "playMediaPlayer start");
				}
			}
			// nothing was played: run the completion work after a short delay
			if (!b){
				player.release();
				player = null;
				Timer timer = new Timer();
				// Sending is re-enabled 200 ms after the skip decision, because onCompletion never
				// fires for a player that did not start.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							DLog.log("PTTSound", "playMediaPlayer onTimer diff : " + (System.currentTimeMillis() - startTime));
							ProPttChannel channel = repository.getForegroundChannel();
							if(channel != null) channel.setSendAudio(true);

							if (preferences.isUseAlertSound() && preferences.isReadAlertMessage() && type.equals(SOUND_TYPE_ALERT)) {
								Intent ServiceIntent = new Intent(context, PTTService.class);
								ServiceIntent.setAction("action.alert.tts");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									context.startForegroundService(ServiceIntent);
									repository.setForegroundServiceRequested(true);
								} else {
									context.startService(ServiceIntent);
								}
							}

							DLog.log("PTTSound", "setOnCompletionListener type : " + String.valueOf(type) + " preferences.getOutputSpeakerAutoOffEnabled() : " + preferences.isOutputSpeakerAutoOffEnabled() + " repository.isLockedByRemote() : " + repository.isLockedByRemote());
							if(type.equals(SOUND_TYPE_LOCKED_BY_ME)){
								if (preferences.isOutputSpeakerAutoOffEnabled() && !repository.isLockedByRemote() && repositoryOwner.isReady()) {
									audioManager.setSpeakerphoneOn(false);
								}
							}
						} catch (Exception e) {
						}
					}
				}, 200);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			DLog.log("PTTSound", "IOException : " + e2.getMessage());
			// An IOException re-enables sending immediately, so a missing or unreadable sound file
			// does not leave the channel muted.
			ProPttChannel channel = repository.getForegroundChannel();
			if(channel != null) channel.setSendAudio(true);
			player.release();
			player = null;
		} catch (IllegalStateException e5) {
			DLog.log("PTTSound", "IllegalStateException : " + e5.getMessage());
		} catch (NullPointerException e6) {
			DLog.log("PTTSound", "NullPointerException : " + e6.getMessage());
			e6.printStackTrace();
		}
	}

	/**
	 * Plays one man-down tone into sirenPlayer using the same stream and ringer-mode rules as the
	 * cue routines, but it never touches the channel's send-audio flag. When restartSiren is true,
	 * each natural completion sends PTTService the action.restart.siren intent; playTypedSound
	 * passes false for a single play.
	 */
	private synchronized void startSirenPlayback(SoundType type, final boolean restartSiren, OnCompletionListener completionListener) {
		sirenPlayer = new MediaPlayer();
		sirenPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					mp.stop();
					mp.release();
					// The field is cleared before the restart intent is sent, so a siren started
					// again through the service finds sirenPlayer empty.
					sirenPlayer= null;

					if (restartSiren) {
						Intent ServiceIntent = new Intent(context, PTTService.class);
						ServiceIntent.setAction("action.restart.siren");

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(ServiceIntent);
							repository.setForegroundServiceRequested(true);
						} else {
							context.startService(ServiceIntent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		sirenPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					if (sirenPlayer == mp) sirenPlayer = null;
					mp.stop();
					// An error does not trigger a restart, so a failing siren stops looping. The
					// sirenPlayer field is cleared above if it still points at this player.
					mp.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		});
		String mediaSrc = "";

		switch(type) {
			case SOUND_TYPE_MANDOWN:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.mandown_normal;
				break;
			case SOUND_TYPE_MANDOWN_HIGH:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.mandown_high;
				break;
			case SOUND_TYPE_MANDOWN_SIREN:
				mediaSrc = "android.resource://" + context.getPackageName() + "/" + R.raw.mandown_siren;
				break;
		}

		try {
			// The owner is read inside the try block, unlike the cue routines, so a failure here
			// is caught by the NullPointerException handler below.
			ProPttClient repositoryOwner = repository.getRepositoryOwner();
			int key = PTTRepository2.initInstance(context).getIntPref("KEY_BLUETOOTH",0);

			if(repositoryOwner != null){
				if(key == 20 || key == 29){
					sirenPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				}else{
					if(repositoryOwner.getPlayMode() == PlayMode.maxLength && repositoryOwner.isSpeakerPhoneEnabled()){
						sirenPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else {
						sirenPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					}
				}
			}

			sirenPlayer.setDataSource(context, Uri.parse(mediaSrc));
			sirenPlayer.prepare();

			if (0 == this.audioManager.getRingerMode() || 1 == this.audioManager.getRingerMode()) {
				// In silent or vibrate mode the siren is skipped unless the repository allows
				// silent playback or a code 20/29 Bluetooth device is set. The prepared player is
				// released.
				if(!PTTRepository2.initInstance(context).isSilentModePlaybackEnabled() && key != 20 && key != 29) {
					sirenPlayer.release();
					sirenPlayer = null;
					return;
				}
				// In silent or vibrate mode the siren starts here only when silent playback is
				// allowed or the Bluetooth code is 20 or 29; otherwise it has already returned
				// above.
				if(sirenPlayer != null) sirenPlayer.start();
			} else {
				if(sirenPlayer == null) return;
				sirenPlayer.start();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			DLog.log("PTTSound", "IOException : " + e2.getMessage());
			// The prepared player is released on a load failure, so the next siren call creates a
			// fresh one.
			sirenPlayer.release();
			sirenPlayer = null;
		} catch (IllegalStateException e5) {
			DLog.log("PTTSound", "IllegalStateException : " + e5.getMessage());
		} catch (NullPointerException e6) {
			DLog.log("PTTSound", "NullPointerException : " + e6.getMessage());
			e6.printStackTrace();
		}
	}

	/**
	 * Nothing plays while the repository reports sound muted, and in that case the send-audio flag
	 * is not reset either.
	 */
	public void playSound(SoundType type) {
		if(!PTTRepository2.initInstance(context).isSoundMuted()) {
			startPlayback(type, null);
		}
	}

	/**
	 * The three MANDOWN types play once through the siren routine with no restart; every other
	 * type goes through startPlaybackLogged.
	 */
	public void playTypedSound(SoundType type) {
		if(!PTTRepository2.initInstance(context).isSoundMuted()) {
			if (type.equals(SOUND_TYPE_MANDOWN) || type.equals(SOUND_TYPE_MANDOWN_HIGH) || type.equals(SOUND_TYPE_MANDOWN_SIREN)) {
				startSirenPlayback(type, false, null);
			} else {
				startPlaybackLogged(type, null);
			}
		}
	}

	/**
	 * Passes restartSiren true, so each time the siren finishes normally it sends PTTService the
	 * restart intent.
	 */
	public void playSirenAlarm() {
		if(!PTTRepository2.initInstance(context).isSoundMuted()) {
			startSirenPlayback(SOUND_TYPE_MANDOWN_SIREN,
					true,
					null);
		}
	}

	/**
	 * stop does not fire onCompletion, so a cue cut short here skips the 80 ms send-audio reset,
	 * the alert text-to-speech handoff and the speaker auto-off.
	 */
	public void stopPlayer() {
		// This only acts while the player is playing.
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Acts only while the siren is playing. Because stop does not fire onCompletion, a siren
	 * stopped here does not send the restart intent.
	 */
	public void stopSiren() {
		if (sirenPlayer != null && sirenPlayer.isPlaying()) {
			sirenPlayer.stop();
			sirenPlayer.release();
			sirenPlayer = null;
		}
	}
}
