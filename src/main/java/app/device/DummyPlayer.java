/*
 * Plays continuous silence through an Android AudioTrack on a background thread. start2 creates
 * the track only when none exists, starts playback if the track reached STATE_INITIALIZED, then
 * launches a thread that writes a zero-filled buffer in a loop. stop ends that loop by
 * interrupting the thread and clearing playThread, then stops and releases the track. The session
 * id is kept in a static field, so each track after the first requests the session the first one
 * was given.
 */
package app.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.utils.DLog;

public class DummyPlayer {
	private AudioTrack audioTrack = null;
	private int sampleRate = 16000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int encodingBits = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * With the default 16000 Hz rate this holds 160 * 2 = 320 samples; it is sized once here, so a
	 * rate set later in initAudioTrack does not resize it.
	 */
	private short[] buffer = new short[160 * (sampleRate/8000)];
	private int offset = 0;
	private int size = 160 * (sampleRate/8000);
	private static int sessionId = 0;
	private Thread playThread;
	
	// Keeps feeding silence to the track until the play thread is stopped
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends when stop interrupts the thread or sets playThread to null; in stream mode
			// write blocks until the samples are queued, which paces the loop.
			while(playThread != null && !playThread.isInterrupted()) {
				if(audioTrack != null)
					audioTrack.write(buffer, 0, buffer.length);
			}
		}
	};
		
	public DummyPlayer() {
		for(int i = 0; i < size; i++) {
			buffer[i] = 0;
		}
	}

	private int initAudioTrack(int streamType, int sampleRate, int channelCount, int pcmBitsPerSample) {

		this.sampleRate = sampleRate;
		
		// Any count other than 1 is treated as stereo, and a bit depth other than 8 or 16 keeps
		// the previous encoding.
		if(channelCount == 1) {
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		} else {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		
		if(pcmBitsPerSample == 8) {
			encodingBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if(pcmBitsPerSample == 16) {
			encodingBits = AudioFormat.ENCODING_PCM_16BIT;
		}

		int audioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodingBits);
		
		// When SCO is off, the play mode is 20 and the speaker is set on, the requested stream
		// type is replaced with the music stream.
		if(!MediaController.getInstance().isScoOn() && MediaController.getInstance().getPlayMode() == 20 && MediaController.getInstance().isSetSpeakerOn())
			streamType = AudioManager.STREAM_MUSIC;
		
		DLog.log("DummyPlayer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioTrack streamType : " + streamType);
		
		audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encodingBits, audioTrackBufferSize, AudioTrack.MODE_STREAM, sessionId);
		// Stores the session the track got, so the next track created here requests the same one;
		// the first call passes 0.
		sessionId = audioTrack.getAudioSessionId();

		DLog.log("DummyPlayer", "minBufferSize : " + audioTrackBufferSize + " audioTrack.sessionID : " + sessionId + " sampleRate : "
				+ sampleRate + " channelConfig : " + channelConfig + " encodingPcmBitConfig : " + encodingBits
				+ " audioTrackBufferSize : " + audioTrackBufferSize + " audioTrack getMaxVolume : " + AudioTrack.getMaxVolume());
		return 0;
	}

	public void start2(int usageForAudioAttributes) {
		DLog.log(getClass().getSimpleName(), "[DummyPlayer] start before audioTrack : " + audioTrack);
		// A second start2 before stop reuses the existing track and does not call play again.
		if(audioTrack == null) {
			initAudioTrack(usageForAudioAttributes,16000, 1, 16);
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.play();
			}
		}
		playThread = new Thread(mRunnable,"DummyPlayerThread");
		playThread.start();
		DLog.log(getClass().getSimpleName(), "[DummyPlayer] start after baudioTrack : " + audioTrack);
	}

	public int stop() {
        if(playThread != null) {
        	playThread.interrupt();
        	try {
        		// Waits at most 100 ms; clearing playThread afterwards also ends the loop, because
        		// its condition reads this field.
        		playThread.join(100);
        	} catch (Exception e) {}
        	playThread = null;
        }
		DLog.log("DummyPlayer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>DummyPlayer stopPlayer audioTrack : " + audioTrack);
		if (audioTrack != null) {
			// stop is skipped for an uninitialized track because AudioTrack.stop throws
			// IllegalStateException there; release runs either way, and the field is cleared so a
			// later start2 builds a new track.
			if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}
		DLog.log("DummyPlayer", "DummyPlayer stop end");
		return 0;
	}

}
