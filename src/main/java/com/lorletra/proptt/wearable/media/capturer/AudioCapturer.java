/*
 * Captures 16-bit mono microphone audio on its own thread and hands it in 20 ms chunks to a
 * delegate, as QueueElement objects stamped with a running sample count. start runs configure,
 * which stops any earlier capture and builds a new AudioRecord, and then startCapturer, which sets
 * the audio mode, starts recording and launches the read thread. That thread calls readBuffer
 * until stop clears or interrupts it. A failed read stops capture from inside that thread and
 * reports ERROR_CAPTURE_READ_FAIL. stop tears everything down and clears the shared singleton,
 * which configure puts back.
 */
package com.lorletra.proptt.wearable.media.capturer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.lorletra.proptt.wearable.data.QueueElement;
import com.lorletra.proptt.wearable.util.DLog;

public class AudioCapturer {
	private static final String TAG = "AudioCapturer";
	public static final int ERROR_CAPTURE_INIT_FAIL = -1;
	public static final int ERROR_CAPTURE_READ_FAIL = -2;
	private static final int DEFAULT_SAMPLERATE		= 16000;
	private static final int DEFAULT_CHANNEL_COUNT	= 1;
	private static final int DEFAULT_BIT_PER_SAMPLE	= 16;
	
	/**
	 * Instance handed out by getInstance; stop sets it to null, so getInstance after a stop builds
	 * a new capturer unless configure has run since.
	 */
	private static AudioCapturer instance = null;
	
	private int sampleRate		= DEFAULT_SAMPLERATE;
	private int channelCount	= DEFAULT_CHANNEL_COUNT;
	private int bitPerSample	= DEFAULT_BIT_PER_SAMPLE; 
	private int readBufferSize	= 320;
	
	private Context context		= null;
	private AudioRecord audioRecord 		= null;
	/**
	 * Running count of 16-bit samples delivered, used to stamp the next chunk; configure and stop
	 * reset it to 0.
	 */
	private int timeStamp 					= 0;
	private Thread thread					= null;
	private AudioCaptureDelegate delgate	= null;
	
	private boolean isThreadAlive 			= false;
	
	private AudioCapturer(Context context) {
		this.context = context;
	}
	
	public static AudioCapturer getInstance(Context context) {
		if (AudioCapturer.instance == null) {
			AudioCapturer.instance = new AudioCapturer(context);
		}
		
		return AudioCapturer.instance;
	}
	
	/**
	 * Called on the capture thread, once per chunk read, or once with an error just before that
	 * thread exits.
	 */
	public interface AudioCaptureDelegate {
		public void onAudioCapturedData(QueueElement element);
		public void onAudioCaptureError(int error);
	}
	
	private int configure() { 
		return configure(sampleRate, channelCount, bitPerSample);
	}
	
	/**
	 * Returns 0 when the AudioRecord initialized and ERROR_CAPTURE_INIT_FAIL when it did not. Any
	 * format other than 16-bit mono returns -1, after the earlier capture has already been stopped
	 * and without creating an AudioRecord.
	 */
	private int configure(int sampleRate, int channelCount, int bitPerSample) {
		stop();
		// stop clears the singleton; keep this capturer registered while it is reconfigured.
		instance = this;
		
		int ret = -1;
		this.sampleRate		= sampleRate;
		
		// only 16-bit mono capture is supported
		if (bitPerSample != 16 || channelCount != 1) { 
			return ret; 
		}
		
		this.timeStamp 		= 0; 
		int channelCfg 		= AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioEncoding 	= AudioFormat.ENCODING_PCM_16BIT;
		int audioSource 	= AudioSource.MIC;
		
		int captureBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCfg, audioEncoding);
		// 20 ms of audio per read
		this.readBufferSize = sampleRate / 50 * bitPerSample / 8;
		
		this.audioRecord = new AudioRecord(audioSource, sampleRate, channelCfg, audioEncoding, captureBufferSize);
		
		DLog.log(TAG, "configure state : " + audioRecord.getState() + " captureBufferSize : " + captureBufferSize);
		
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			ret = ERROR_CAPTURE_INIT_FAIL;
		} else {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Recording starts only if the AudioRecord initialized. Any earlier read thread is interrupted
	 * and given up to 100 ms to end before the new max-priority thread replaces it.
	 */
	private synchronized void startCapturer() {
		if (this.audioRecord != null) {
			DLog.log(TAG, "startCapturer state : " + audioRecord.getState());
		}
		AudioManager am =  ((AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE));
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		
		if (this.audioRecord != null && this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			this.audioRecord.startRecording();
		}
		
		if (this.thread != null) {
            this.thread.interrupt();
            
            try {
            	this.thread.join(100);
    		} catch (InterruptedException e) { }
		}
		
		this.thread = new Thread(this.runnable, "AudioCapturer");
		this.thread.setPriority(Thread.MAX_PRIORITY);
		this.thread.start();
	}
	
	/**
	 * False once stop has released and nulled the AudioRecord.
	 */
	public boolean isRunning() {
		boolean isRun = false;
		if (this.audioRecord != null) {
			isRun = this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED;
		}
		return isRun;
	}
	
	public void start() {
		configure();
		startCapturer();
	}
	
	public void start(int sampleRate, int channelCount, int bitPerSample) {
		configure(sampleRate, channelCount, bitPerSample);
		startCapturer();
	}
	
	/**
	 * Body of the capture thread. It reads while the thread field is set and not interrupted, and
	 * ends on the first exception.
	 */
	private Runnable runnable = new Runnable() {
        @Override
        public void run() 
        {
        	while(thread != null && thread.isInterrupted() == false)
        	{
	        	try {
					QueueElement element = AudioCapturer.this.readBuffer();
					
					if (element != null) {
						AudioCapturer.this.delgate.onAudioCapturedData(element);
					}
				} catch (Exception e) {
					if (!(e instanceof InterruptedException)) {
						if (AudioCapturer.this.delgate != null) {
							AudioCapturer.this.delgate.onAudioCaptureError(ERROR_CAPTURE_READ_FAIL);
						}
					}
					return;
				}
        	}
        }
    };
	
	/**
	 * Returns null when there is no AudioRecord, or when a read gives 0 bytes while still
	 * recording; the loop then simply reads again.
	 */
	private QueueElement readBuffer() throws Exception {
		int size = 0;
		byte[] buffer = null;

		if (this.audioRecord != null) {
			if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new Exception("audioRecord is not initialized");
			}
			
			buffer = new byte[this.readBufferSize];
			size = this.audioRecord.read(buffer, 0, this.readBufferSize);
			
			if (size > 0) {
				// The chunk carries the current sample count, which then advances by the samples
				// in the chunk. At 640 bytes that is 320, so chunks are stamped 0, 320, 640 and so
				// on.
				QueueElement element = new QueueElement(buffer, this.readBufferSize, 0, timeStamp, false);
				timeStamp += this.readBufferSize / 2;
				
				return element;
			} else if (size < 0 || (0 == size && this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
				// Runs on the capture thread; stop interrupts it and skips the join, since
				// it is called from the thread being stopped.
				this.stop();
				throw new Exception("ReadBuffer read : " + size);
			}
		}
		
		return null;
	}
	
	/**
	 * The read thread is stopped before the AudioRecord is stopped and released, so no read runs
	 * on a released recorder. Always returns 0.
	 */
	public synchronized int stop() {
		DLog.log(TAG, "AudioCaptruer stop start audioRecord : " + this.audioRecord);
		
		int ret = 0;
		
		if (this.thread != null) {
            this.thread.interrupt();

            try { 
            	if (this.thread.isAlive() && Thread.currentThread() != this.thread) {
            		this.thread.join(); 
            	}
            } catch (InterruptedException e) { }
            
            this.thread = null;
		}
		
		if (this.audioRecord != null) {
			try {
				// AudioRecord.stop is only called when the recorder initialized; release runs
				// either way.
				if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					this.audioRecord.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
			this.audioRecord.release();
			this.audioRecord = null;
 
			this.timeStamp = 0;
		}
		DLog.log(TAG, "AudioCaptruer stop thread end");
		
		instance = null;
		
		DLog.log(TAG, "AudioCaptruer stop end");
		
		return ret;
	}

	public void setDelgate(AudioCaptureDelegate delgate) {
		this.delgate = delgate;
	}
}
