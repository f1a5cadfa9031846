/*
 * Captures mono 16-bit PCM from either an AudioRecord or an external IAudioManager and delivers 20
 * ms frames to a listener on a high-priority thread. start runs configureRecorder, which first
 * tears down any previous capture, then startCapture begins recording, may open an echo AudioTrack
 * and launches captureTask. captureTask loops on readBuffer, which takes frames from pendingQueue
 * (filled by onRead) or reads the recorder, then applies denoising, low-pass filtering, gain and
 * conversion to the codec's rate. stopCapture undoes all of this and clears the singleton.
 */
package capture;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.IAudioManagerEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.dsp.AudioRateUtils;
import com.lorletra.propttsdk.media.dsp.Denoiser;
import com.lorletra.propttsdk.media.dsp.JustVoice;
import com.lorletra.propttsdk.media.dsp.SmoothingFilter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;

public class AudioCapturer2 implements IAudioManagerEvent {
	/* ------------------------------------------------------------------------------------- field */
	private static AudioCapturer2 instance;
	/**
	 * Static, so it outlives each instance: startCapture passes the stored id to each new echo
	 * track and keeps the id that track reports.
	 */
	private static int audioSessionId;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Passed to the external manager's configure, matching CHANNEL_IN_MONO.
	 */
	private final int CHANNEL_COUNT = 1;
	
	private Context context = null;
	private AudioRecord audioRecord = null;
	/**
	 * While this is null, readBuffer applies software denoising when it is enabled; stopCapture
	 * releases it when it is set.
	 */
	private NoiseSuppressor noiseSuppressor = null;
	private IAudioManager audioManager = null;
	
	//default
	private int sampleRate = 16000;
	private int bitsPerSample = 16;
	/**
	 * Bytes per read at 16 kHz: 640 bytes of 16-bit mono is 320 samples, or 20 ms. readBuffer
	 * triples this at 48 kHz to 1920 bytes, again 20 ms.
	 */
	private int frameSize = 640;
	/**
	 * Running sample count at the codec's rate, stamped on each AudioRecord frame.
	 * configureRecorder and stopCapture reset it to 0.
	 */
	private int timeOffset = 0;
	
	//thread
	private Thread captureThread = null;
	private AudioCapturerListener listener = null;

	private CodecEncoder codec;
	
	/**
	 * Volume multiplier for unmuted frames; exactly 1 skips applyVolume.
	 */
	private float gain = 1;
	/**
	 * Muted frames skip gain and rate conversion and carry this flag in their QueueElement.
	 */
	private boolean muted = false;

	
	/* ------------------------------------------------------------------------------ Constructor */
	private AudioCapturer2(Context context) {
		this.context = context;
	}

	/**
	 * Later calls reuse the existing object and ignore their context. stopCapture sets instance to
	 * null, so a call after a stop builds a new object unless start has restored it.
	 */
	public static AudioCapturer2 getInstance(Context context) {
		if(instance == null) {
			instance = new AudioCapturer2(context);
		}
		
		return instance;
	}
	
	/* -------------------------------------------------------------------------------- Interface */
	public CodecEncoder getAudioEncoder() {
		return this.codec;
	}
	
	public void setAmplifier(float gain) {
		this.gain = gain;
	}
	
	/**
	 * Registers this object as the manager's event handler so that onRead feeds pendingQueue. A
	 * non-null manager switches start, stop, isRunning and readBuffer to the external path.
	 */
	public void setAudioManager(IAudioManager audioManager) {
		this.audioManager = audioManager;
	
		if(audioManager != null) {
			this.audioManager.setEventHandler(this);
		}
	}

	/* ------------------------------------------------------------------------------ Set Handler */
	/**
	 * CodecEncoder 설정
	 * @param codec
	 */
	public void setAudioEncoder(CodecEncoder codec) {
		this.codec = codec;
	}

	/**
	 * Listener Setter
	 * @param listener AudioCapturerListener 객체
	 */
	public void setListener(AudioCapturerListener listener) {
		this.listener = listener;
	}
	
	/* ----------------------------------------------------------------------------------- Method */
	/**
	 * Audio Capture를 시작한다.
	 * @param muted muted 여부
	 */
	public void start(boolean muted, boolean speakersOn, int sequence) {
		// audio capture를 시작하기 전에 MediaController에 미리 알린다.
		if(MediaController.getInstance() != null) {
			MediaController.getInstance().OnBeforeAudioCaptureStarted();
		}
		this.muted = muted;
		this.sequence = sequence;
		
		// configureRecorder first calls stopCapture(true), which tears down any previous capture
		// and clears the singleton, so it is set again here.
		int configured = this.configureRecorder(speakersOn);
		instance = this;
		// A nonzero result means RECORD_AUDIO is not granted or the AudioRecord failed to
		// initialise. The listener gets -2 and no thread starts.
		if(configured != 0) {
			if(this.listener != null) {
				this.listener.onAudioCaptureError(-2);
			}
			return;
		}
		this.startCapture(speakersOn);
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * Audio Capture를 중지한다.
	 * @return 0
	 */
	public synchronized int stopCapture(boolean skipAfterCall) {
		// skipAfterCall true suppresses the MediaController stop notice, which configureRecorder
		// uses so that a restart does not announce a stop.
		DLog.log("AudioCapturer", "AudioCaptruer stop start audioRecord : " + this.audioRecord);
		// 녹음 Thread 종료
		if(this.captureThread != null) {
			this.captureThread.interrupt();
			try {
				// The join is skipped when the capture thread itself stops capture after a read
				// error, because a thread cannot wait for itself.
				if(this.captureThread.isAlive() && this.captureThread != Thread.currentThread()) {
					this.captureThread.join();
				}
			} catch(InterruptedException e) {}

			this.captureThread = null;
		}
		
		// On the external path the manager is stopped and queued frames are dropped. The
		// AudioRecord and NoiseSuppressor are released only on the other path.
		if(this.audioManager != null) {
			this.audioManager.stop();
			this.pendingQueue.clear();
			this.started = false;

			if( skipAfterCall == false){
				MediaController.getInstance().OnAfterAudioCaptureStopped();
			}
		} else if(this.audioRecord != null) {
			// 녹음 객체 종료
			try {
				// stop() is called only on an initialised recorder, while release() runs either
				// way so that native resources are freed.
				if(this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					this.audioRecord.stop();
				}
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
			this.audioRecord.release();
			this.audioRecord = null;
			
			// NoiseSuppressor 자원 해제
			if(noiseSuppressor != null) {
				noiseSuppressor.release();
			}
			this.noiseSuppressor = null;

			if( skipAfterCall == false){
				MediaController.getInstance().OnAfterAudioCaptureStopped();
			}
		}
		this.timeOffset = 0;

		DLog.log("AudioCapturer", "AudioCaptruer stop thread end");
		
		// 미리듣기 객체 종료
		if(this.audioTrack != null) {
			// Only a track that is initialised and not already stopped is stopped before release,
			// since stop() on an uninitialised track throws.
			if(this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
					this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				try {
					this.audioTrack.stop();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}
			}
			this.audioTrack.release();
			this.audioTrack = null;
		}
		// getInstance will build a new object next time; start puts this one back after its own
		// internal stop.
		instance = null;
		
		DLog.log("AudioCapturer", "AudioCaptruer stop end");
		
		return 0;
	}
	
	/**
	 * @return 현재 녹음 중 여부를 반환 
	 */
	public boolean isRunning() {
		// The external path reports the flag set by startCapture. The AudioRecord path asks the
		// recorder, so a recorder that is configured but not yet started counts as stopped.
		if(this.audioManager != null) {
			return this.started;
		} else if(this.audioRecord != null) {
			return this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED;
		}
		
		return false;
	}
	
	/* ---------------------------------------------------------------------------------- Private */
	/**
	 * AudioRecord 설정
	 * @param speakersOn 오디오 소스 선택에 사용
	 * @return 성공 0, 실패 -1
	 */
	private int configureRecorder(boolean speakersOn) {
		// Tears down the previous session silently, then picks 48000 when HD audio is on, else
		// 16000. Every filter is rebuilt for that rate.
		this.stopCapture(true);
		this.timeOffset = 0;
		this.sampleRate = MediaController.getInstance().getHDAudioEnabled() ? 48000 : 16000;

		this.denoiser = new Denoiser();
		this.denoiser.init();
		this.denoiser.setMode(this.sampleRate);
		
		this.voiceFilter = new JustVoice();
		this.voiceFilter.init();
		this.voiceFilter.setMode(this.sampleRate);


		this.lowPassFilter = new SmoothingFilter();
		this.lowPassFilter.reset();
		this.lowPassFilter.setSampleRate(this.sampleRate);

		if(this.audioManager != null) {
			// The external manager gets the rate, one channel and 16 bits; this path makes no
			// permission check and creates no AudioRecord.
			this.audioManager.configure(this.sampleRate, this.CHANNEL_COUNT, this.bitsPerSample);
		} else {
			// recorder 버퍼 사이즈
			int minBufSize =  AudioRecord.getMinBufferSize(this.sampleRate, this.CHANNEL_CONFIG, this.AUDIO_FORMAT);

			// recorder 생성
			int audioSource;
			// Mic type 20 selects VOICE_COMMUNICATION. Otherwise, play mode 20 with the speaker
			// set on and speakersOn false forces MIC, and every other case uses DEFAULT.
			if(MediaController.getInstance().getMicType() == 20) {
				audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			} else if(MediaController.getInstance().getPlayMode() == 20 && MediaController.getInstance().isSetSpeakerOn() &&
					speakersOn == false) {
				// enforced speaker on
				audioSource = MediaRecorder.AudioSource.MIC;
			} else {
				audioSource = MediaRecorder.AudioSource.DEFAULT;
			}
			
			// The permission check runs after the filters are built but before any recorder
			// exists, and its -1 becomes error -2 in start.
			if ( ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
				return -1;
			}
			this.audioRecord = new AudioRecord(audioSource, this.sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, minBufSize);
			DLog.log("AudioCapturer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRecord audioSource : " + audioSource);
			
			// recorder 상태 체크
			if(this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				return -1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Created per configureRecorder for the capture rate; used only when no NoiseSuppressor
	 * exists.
	 */
	private Denoiser denoiser = null;
	private JustVoice voiceFilter = null;
	/**
	 * Used on AudioRecord frames when the input low-pass filter is enabled, with the cutoff read
	 * again for each frame.
	 */
	private SmoothingFilter lowPassFilter = null;

	/**
	 * Optional echo track created by startCapture and released by stopCapture.
	 */
	private AudioTrack audioTrack = null;
	/**
	 * AudioCapturer 녹음 시작
	 */
	synchronized private void startCapture(boolean speakersOn) {
		// The external manager is simply started, while the AudioRecord is started only if it is
		// initialised.
		if(this.audioManager != null) {
			this.audioManager.start();
			this.started = true;
		} else if(this.audioRecord != null) {
			if(this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				// Record 시작
				this.audioRecord.startRecording();
			}
		}
		// In play mode 20 with mic-to-speaker enabled, a voice-call track echoes the captured
		// audio when SCO is on or the speaker is not set on. A construction failure leaves
		// audioTrack null and capture goes on without echo.
		if( MediaController.getInstance().getPlayMode() == 20 &&
				MediaController.getInstance().getMicToSpeakerEnabled()){
			if( MediaController.getInstance().isScoOn() || !MediaController.getInstance().isSetSpeakerOn()) {
				try {
					int minSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT);
					this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL
							, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, minSize, AudioTrack.MODE_STREAM,
							audioSessionId);
					audioSessionId = this.audioTrack.getAudioSessionId();
				} catch(Exception e) {
					e.printStackTrace();
					this.audioTrack = null;
				}
			}
		}
		if( this.audioTrack != null){
			// Playback 시작
			this.audioTrack.play();
		}
		
		// Capture 쓰레드 생성 및 시작
		if(this.captureThread != null) {
			// A leftover thread is interrupted and given up to 100 ms. Its loop also ends once
			// captureThread no longer refers to it.
			this.captureThread.interrupt();
			try {
				this.captureThread.join(100);
			} catch(InterruptedException e) {}
		}
		this.captureThread = new Thread(this.captureTask, "AudioCapturer");
		this.captureThread.setPriority(Thread.MAX_PRIORITY);
		this.captureThread.start();
	}

	/**
	 * Set by each start and copied into every frame on both paths.
	 */
	private int sequence = 0;
	/**
	 * Byte Data를 읽어 QueueElement로 생성
	 * @return QueueElement 객체
	 * @throws Exception 
	 */
	private QueueElement readBuffer() throws Exception {
		QueueElement element = null;
		// Bytes per 20 ms frame at the capture rate: 640 at 16 kHz, 1920 at 48 kHz.
		int bufSize = this.frameSize;
		
		if(this.sampleRate == 48000) {
			bufSize *= 3;
		}
		byte[] byteData = new byte[bufSize];
		
		int capturedBufSize = 0;
		
		// Capture Data 읽기
		if(this.audioManager != null) {
			// Waits on queueLock until onRead queues a frame and notifies, then takes the oldest.
			// The frame length comes from the manager, while a denoised buffer is sized bufSize.
			synchronized(this.queueLock) {
				if(this.pendingQueue.size() <= 0) {
					// 데이터가 없기 때문에 바로 읽을수 없게 되면
					// 생산자가 넣을때 까지 기다린다.
					this.queueLock.wait();
				}
				
				element = (QueueElement) this.pendingQueue.remove();
				capturedBufSize = element.bufferLen;
				// Denoising
				if(this.noiseSuppressor == null && MediaController.getInstance().getInputDenoiserEnabled()) {
					byte[] denoisedBuf = new byte[bufSize];
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						this.voiceFilter.process(element.buffer, denoisedBuf);
					}else {
						this.denoiser.process(element.buffer, denoisedBuf);
					}
					element.buffer = denoisedBuf;
				}
			}
		} else if(this.audioRecord != null) {
			// audioRecord 상태확인
			if(this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new Exception("audioRecord is not initialized");
			}
			
			// Up to three reads are tried; a positive count ends the loop early, and otherwise 0
			// or the last error code falls through.
			int failCount = 0;
			do {
				capturedBufSize = this.audioRecord.read(byteData, 0, bufSize);
				if(capturedBufSize > 0) {
					break;
				}
			} while(++failCount < 3);

			// Capture Data 쪽 정보 갱신
			if(capturedBufSize > 0) {
				// The echo track gets the raw frame before muting or filtering.
				if(this.audioTrack != null) {
					this.audioTrack.write(byteData, 0, capturedBufSize);
				}

				// With sending disabled the frame becomes silence of the same size and the filters
				// are skipped, so frames still flow at the same pace.
				if( !MediaController.getInstance().isEnableSendAudio()){
					byteData = new byte[bufSize];
				}else{
					// NoiseSuppressor가 만들어지지 못했으면 사용자가 설정한 값에 따라 Denoising
					if(this.noiseSuppressor == null && MediaController.getInstance().getInputDenoiserEnabled()) {
						byte[] denoisedBuf = new byte[bufSize];
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							this.voiceFilter.process(byteData, denoisedBuf);
						}else {
							this.denoiser.process(byteData, denoisedBuf);
						}
						byteData = denoisedBuf;
					}
					if (MediaController.getInstance().getInputLPFEnabled()) {
						this.lowPassFilter.smooth(byteData, bufSize, MediaController.getInstance().getInputLPFCutoff());
					}
				}
				// AudioRecord frames carry timeOffset as their time, while external frames keep
				// the manager's timestamp.
				element = new QueueElement(byteData, capturedBufSize, 0, this.timeOffset, this.muted, this.sequence);
			}
		}
		
		// Capture Data 처리
		if(capturedBufSize > 0) {
			// muted이면 gain 및 resampling 하지 않음
			if(this.muted == false) {
				// Gain is applied before rate conversion.
				if(this.gain != 1) {
					element = AudioRateUtils.applyVolume(element, this.gain);
				}

				// timeOffset grows by the frame's sample count at the codec rate: bytes/2 is
				// samples at the capture rate, scaled by the rate ratio. For example, 640 bytes at
				// 16 kHz for an 8 kHz codec is 320/2 = 160, or 640/4, and 1920 bytes at 48 kHz to
				// 8 kHz is 1920/12 = 160. Unlisted codec rates leave the frame as it is. Muted
				// frames and a null codec leave timeOffset unchanged.
				if(this.codec != null) {
					if(this.sampleRate == 16000) {
						if(this.codec.getAudioConfig().getSampleRate() == 8000) {
							element = AudioRateUtils.decimate(element, 2f);
							this.timeOffset += (capturedBufSize / 4);
						} else if(this.codec.getAudioConfig().getSampleRate() == 24000) {
							element = AudioRateUtils.upsample(element, 1.5f);
							this.timeOffset += (capturedBufSize * 1.5 / 2);
						} else if(this.codec.getAudioConfig().getSampleRate() == 48000) {
							element = AudioRateUtils.upsample(element, 3f);
							this.timeOffset += (capturedBufSize * 3) / 2;
						} else {
							this.timeOffset += (capturedBufSize / 2);
						}
					} else if(this.sampleRate == 48000) {
						if(this.codec.getAudioConfig().getSampleRate() == 8000) {
							element = AudioRateUtils.decimate(element, 6f);
							this.timeOffset += (capturedBufSize / 12);
						} else if(this.codec.getAudioConfig().getSampleRate() == 16000) {
							element = AudioRateUtils.decimate(element, 3f);
							this.timeOffset += (capturedBufSize / 6);
						} else if(this.codec.getAudioConfig().getSampleRate() == 24000) {
							element = AudioRateUtils.decimate(element, 2f);
							this.timeOffset += (capturedBufSize / 4);
						} else {
							this.timeOffset += (capturedBufSize / 2);
						}
					}
				}
			}
		} else {
			// A negative count always stops capture on the external path. On the AudioRecord path
			// it stops capture and throws, so captureTask reports -2, but only when the recorder
			// is no longer recording. stopCapture clears captureThread, which also ends the loop.
			// A count of 0 just returns null.
			if(capturedBufSize < 0) {
				if(this.audioManager != null) {
					this.stopCapture(false);
				} else if(this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					this.stopCapture(false);
					throw new Exception("ReadBuffer read : " + capturedBufSize);
				}
			}
			element = null;
		}
		
		return element;
	}
	
	/* --------------------------------- Audio Capturer Thread Runnable을 위한 변수들 선언 및 설정 */
	private Runnable captureTask = new Runnable() {
		@Override
		public void run() {

			// Runs only while this thread is still the registered captureThread and is not
			// interrupted, so a replaced or stopped thread exits after its current read.
			while(AudioCapturer2.this.captureThread == Thread.currentThread() && Thread.currentThread().isInterrupted() == false) {
				try {
					QueueElement element = AudioCapturer2.this.readBuffer();
					if(element != null) {
						AudioCapturer2.this.listener.onAudioCapturedData(element);
					}
				} catch(Exception e) {
					// An InterruptedException, as when stopCapture interrupts a reader waiting on
					// queueLock, ends the loop quietly. Any other failure is reported as -2 first.
					if(!(e instanceof InterruptedException)) {
						if(AudioCapturer2.this.listener != null) {
							AudioCapturer2.this.listener.onAudioCaptureError(-2);
						}
					}
					
					break;
				}
			}
		}
	};

	// pending queue (for external audio manager)
	private boolean started = false;
	/**
	 * Guards pendingQueue between onRead on the manager's thread and readBuffer on the capture
	 * thread.
	 */
	private Object queueLock = new Object();
	private ArrayDeque pendingQueue = new ArrayDeque();
	@Override
	public int onError(IAudioManager audioManager, int code) {
		return 0;
	}

	@Override
	public int onRead(IAudioManager audioManager, byte[] audioBuffer, int length, long timestamp) {
		// Queues an unmuted element with the manager's timestamp and the current sequence, then
		// wakes the waiting reader.
		synchronized(this.queueLock) {
			QueueElement element = new QueueElement(audioBuffer, length, 0, timestamp, false, this.sequence);
			this.pendingQueue.add(element);
			this.queueLock.notify();
		}
		
		return 0;
	}

	/**
	 * Receives each processed frame on the capture thread, and -2 for setup or read failures.
	 */
	public interface AudioCapturerListener {
		public void onAudioCaptureError(int errorCode);
		public void onAudioCapturedData(QueueElement element);
	}
}
