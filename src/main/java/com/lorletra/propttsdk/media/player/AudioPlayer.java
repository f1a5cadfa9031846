/*
 * AudioPlayer takes encoded audio packets through play() and either passes them to the MCDecoder
 * or, when the first two bytes are zero, swaps in a zeroed frame. Both paths end in
 * decodeCallback, which filters the frame, applies gain and appends it to decodedQueue. The
 * AudioRenderer singleton, registered in start() and removed in stop(), reads frames with
 * getFirstQueue() and then removeFirstQueue(), and the callback calls notifyAll on the renderer
 * object as frames build up. lagCount links the two sides: it grows when reads find nothing and
 * shrinks as frames are dropped or as timestamp gaps reveal lost packets. setAudioDecoder() must
 * come before start() or play(), since both read the decoder's config.
 */
package com.lorletra.propttsdk.media.player;

import android.content.Context;
import android.media.AudioFormat;

import audio.AudioRenderer;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.dsp.AudioRateUtils;
import com.lorletra.propttsdk.media.dsp.Denoiser;
import com.lorletra.propttsdk.media.dsp.SmoothingFilter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class AudioPlayer {

    public static final int ERROR_PLAYER_INIT_FAIL = -1;
    /**
     * Used only when the no-argument start() runs without a decoder; start(int, int, int)
     * overwrites it.
     */
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int encodingPcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
    private Context context = null;
    private MCDecoder audioDecoder = null;
    private Deque<QueueElement> decodedQueue = new ArrayDeque<QueueElement>();
    private int channelID;
    /**
     * Starts true and becomes false once the callback sees 10 queued frames. While true,
     * getFirstQueue() peeks without locking and does not count empty reads.
     */
    private boolean buffering = true;
    private boolean paused = false;
    private boolean mute = false;
    private float playAmp = 1f;
    private float playChannelAmp = 1f;
    /**
     * After initial buffering, every decoded frame that leaves at least this many queued triggers
     * a notify; setBufferingTime() sets it at 20 ms per packet.
     */
    private int bufferingThreshold = 10; // 200ms = 10packets
    private Denoiser denoiser = null;
    private SmoothingFilter lowPassFilter = null;
    /**
     * Set by setDelayedStop() only when frames remain. It makes play() discard new packets and
     * getFirstQueue() skip lag dropping, and only stop() clears it.
     */
    private boolean delayedStopPending = false;
    private int delayedStopChannelID = 0;
    private OnAudioPlayDelegate delegate;
    private boolean syncedPlay = false;
    /**
     * Counts empty reads after buffering, minus frames dropped to catch up and packets inferred
     * lost from timestamps. play() can push it below zero, but getFirstQueue() clamps it after its
     * own decrements.
     */
    private int lagCount = 0;
    /**
     * Running counter that selects which reads drop a frame in the medium and small lag tiers; it
     * is never reset.
     */
    private int skipCount = 0;
    /**
     * Zero means no packet has been seen yet, so the first packet never adjusts lagCount.
     */
    private long lastTimeStamp = 0;
    private Thread eventThread;

    // 오디오 렌더러 클래스
    private AudioRenderer playerManager;

    public AudioPlayer(Context context) {
        this.context = context;

        playerManager = AudioRenderer.getInstance();
    }

    /**
     * Retrieve audioDecoder
     *
     * @return the audioDecoder
     */
    public MCDecoder getAudioDecoder() {
        return audioDecoder;
    }

    /**
     * Retrieve channelConfig
     *
     * @return the channelConfig
     */
    public int getChannelConfig() {
        return channelConfig;
    }

    /**
     * Retrieve channelID
     *
     * @return the channelID
     */
    public int getChannelID() {
        return channelID;
    }

    /**
     * Retrieve decodedQueue
     *
     * @return the decodedQueue
     */
    public Deque<QueueElement> getDecodedQueue() {
        return decodedQueue;
    }

    public OnAudioPlayDelegate getDelegate() {
        return delegate;
    }


    /**
     * Retrieve encodingPcmBitConfig
     *
     * @return the encodingPcmBitConfig
     */
    public int getEncodingPcmBitConfig() {
        return encodingPcmBitConfig;
    }


    /**
     * Peeks at the head frame without removing it. The caller removes it with removeFirstQueue(),
     * so a frame dropped here is one extra frame skipped. Returns null when nothing is queued.
     */
    public QueueElement getFirstQueue() {
        QueueElement tmpData = null;
        if (decodedQueue != null) {
            if (!buffering) {
                synchronized (decodedQueue) {
                    if (delayedStopPending) {
                        if (decodedQueue.size() >= 1) {
                            tmpData = decodedQueue.getFirst();
                            return tmpData;
                        }
                    } else if (syncedPlay) {
                        // Dropping happens only when more than 3 frames are queued, so getFirst()
                        // after removeFirst() always has a frame. For example, with lagCount 120
                        // and 5 frames queued, the medium tier drops a frame on every second read
                        // and lowers lagCount by one each time.
                        int bufferSize = decodedQueue.size();

                        if (lagCount > 150 && bufferSize > 3) { // large lag: drop a packet on every call
                            lagCount--;

                            if (lagCount < 0) lagCount = 0;
                            decodedQueue.removeFirst();
                            tmpData = decodedQueue.getFirst();
                            return tmpData;
                        } else if (lagCount > 100 && bufferSize > 3) { // medium lag: drop every 2nd packet
                            skipCount++;

                            if (skipCount % 2 == 0) {
                                lagCount--;

                                if (lagCount < 0) lagCount = 0;
                                decodedQueue.removeFirst();
                                tmpData = decodedQueue.getFirst();
                                return tmpData;
                            } else {
                                tmpData = decodedQueue.getFirst();
                                return tmpData;
                            }
                        } else if (lagCount > 0 && bufferSize > 3) { // small lag: drop every 3rd packet
                            skipCount++;

                            if (skipCount % 3 == 0) {
                                lagCount--;

                                if (lagCount < 0) lagCount = 0;
                                decodedQueue.removeFirst();
                                tmpData = decodedQueue.getFirst();
                                return tmpData;
                            } else {
                                tmpData = decodedQueue.getFirst();
                                return tmpData;
                            }
                        } else {
                            // Three or fewer frames, or no lag: plain peek with nothing dropped.
                            if (decodedQueue.size() > 0) {
                                tmpData = decodedQueue.getFirst();
                                return tmpData;
                            }
                        }
                    } else {
                        if (decodedQueue.size() > 0) {
                            tmpData = decodedQueue.getFirst();
                            return tmpData;
                        }
                    }
                }
            } else {
                // Buffering path peeks without holding the queue lock.
                if (decodedQueue.size() > 0) {
                    tmpData = decodedQueue.getFirst();
                    return tmpData;
                }
            }
        }

        // Reached only when nothing could be returned. Each empty read while a delayed stop is
        // pending starts a thread that reports the stop.
        if (delayedStopPending) {
            eventThread = new Thread(delayedStopTask, "AudioPlayerEventThread");
            eventThread.start();
        }

        // Starvation counts only once playback has left the buffering state.
        if (!buffering) lagCount++;
        return null;
    }


    /**
     * Retrieve sampleRate
     *
     * @return the sampleRate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Check mute is enabled
     *
     * @return return mute state
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * check play is paused or playing
     *
     * @return return pause state
     */
    public boolean isPause() {
        return paused;
    }


    /**
     * 플레이어 일시 정지
     */
    public void pause() {
        paused = true;
    }


    /**
     * 수신 오디오 재생
     *
     * @param sid     채널 아이디
     * @param element 수신 오디오 셀
     * @return 항상 0
     */
    public int play(int sid, QueueElement element) {
        channelID = sid;
        // Used both as the expected timestamp step per packet and as the byte length of a
        // substituted zero frame. Rates other than the three listed keep 320.
        int samplePerBuf = 320; //320

        if (audioDecoder.getAudioConfig().getSampleRate() == 16000)
            samplePerBuf = 640;
        else if (audioDecoder.getAudioConfig().getSampleRate() == 24000)
            samplePerBuf = 960;
        else if (audioDecoder.getAudioConfig().getSampleRate() == 48000)
            samplePerBuf = 1920;

        //
        //If the current packet and previous packet' timetamps are not in-sequence,
        //   calculate the number of missing packets and subtract it from lag-count.
        if (lastTimeStamp > 0 && lastTimeStamp < element.timeStamp) {
            // For example, at 16 kHz, lastTimeStamp 6400 and a new 8320 give 1920 / 640 = 3, so
            // lagCount drops by 2 for the two missing packets. Backward or repeated timestamps
            // only update lastTimeStamp.
            long loss = (element.timeStamp - lastTimeStamp) / samplePerBuf;
            if (loss > 1) lagCount -= (loss - 1);
        }
        lastTimeStamp = element.timeStamp;

        // While a delayed stop is pending, packets are not decoded, though their timestamp has
        // already been recorded.
        if (delayedStopPending == false && audioDecoder != null) {
            if (element.buffer[0] == 0 && element.buffer[1] == 0) {
                // Empty packet: substitute a silent frame
                int plcFrameLen = samplePerBuf;
                byte[] plcBuf = new byte[plcFrameLen];
                Arrays.fill(plcBuf, (byte) 0);
                element.bufferLen = plcFrameLen;
                element.buffer = plcBuf;

                // The callback receives the decoder's codec value when it is 20, and 17 otherwise.
                int plcCodec = audioDecoder.codec;
                if (audioDecoder.codec != 20)
                    plcCodec = 17;

                // Called directly on the caller's thread; the callback's zero-byte check then
                // queues the frame without filtering or gain.
                decodeCallback.onDecoded(sid, plcCodec, element);
            } else {
                audioDecoder.decode(sid, element, decodeCallback);
            }
        }
        return 0;
    }

    /**
     * 미디어 클래스 해제
     *
     * @return 항상 0
     */
    public int release() {
        stop();
        return 0;
    }

    /**
     * ArrayDeque.removeFirst() throws NoSuchElementException on an empty queue, so callers peek
     * with getFirstQueue() first.
     */
    public QueueElement removeFirstQueue() {
        synchronized (decodedQueue) {
            if (decodedQueue != null) {
                return decodedQueue.removeFirst();
            }
        }
        return null;
    }

    /**
     * 플레이어 다시 재생
     */
    public void resume() {
        paused = false;
    }


    /**
     * Set audioDecoder
     *
     * @param audioDecoder the audioDecoder to set
     */
    public void setAudioDecoder(MCDecoder audioDecoder) {
        this.audioDecoder = audioDecoder;
    }

    /**
     * 출력버퍼 버퍼링 시간 설정
     *
     * @param bufferingTime 버퍼링 시간 (ms)
     */
    public void setBufferingTime(int bufferingTime) {
        // For example, 300 ms gives 15 packets; 10 ms gives 0, which is raised to 1.
        bufferingThreshold = bufferingTime / 20; // 200ms = 10packets
        if (bufferingThreshold < 1) bufferingThreshold = 1;
    }

    /**
     * Set channelID
     *
     * @param channelID the channelID to set
     */
    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    /**
     * Returns false when nothing is queued so the caller can stop at once. Otherwise the delegate
     * is told through delayedStopTask after the queue runs dry.
     */
    public boolean setDelayedStop(int channelID) {
        boolean ret = false;
        synchronized (decodedQueue) {
            if (decodedQueue.size() > 0) {
                delayedStopPending = true;
                delayedStopChannelID = channelID;
                ret = true;
            }
        }
        return ret;
    }

    public void setDelegate(OnAudioPlayDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Set mute
     *
     * @param mute the mute to set
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }


    public void setPlayAmp(int panHzDifferenceAmount) {
        // Percent offset to factor: 20 gives 1.2 and -50 gives 0.5.
        playAmp = (float) panHzDifferenceAmount / 100f + 1f;
    }

    public void setPlayChannelAmp(int syncChannelAmp) {
        // The callback adds this to playAmp minus 1; for example, 1.2 and 1.1 give an overall gain
        // of 1.3.
        playChannelAmp = (float) syncChannelAmp / 100f + 1f;
    }

    public void setSyncedPlay(boolean syncedPlay) {
        this.syncedPlay = syncedPlay;
    }

    public void setVolume(float volume) {
        playerManager.setVolume(volume);
    }

    /**
     * start audio player with the decoder's sample rate, mono, 16 bit
     */
    public void start() {
        paused = false;
        buffering = true;
        // Always mono, 16-bit; the rate comes from the decoder when one is set.
        start(audioDecoder != null ? audioDecoder.getAudioConfig().getSampleRate() : sampleRate, 1, 16);
    }


    /**
     * 오디오 플레이어 시작
     *
     * @param sampleRate 시작할 오디오 스트림의 샘플레이트
     * @param channel    채널 (1) Mono, (2) Stereo
     * @param fmt        PCM 비트 수 (8, 16)
     */

    public void start(int sampleRate, int channel, int fmt) {
        // The denoiser and filter take the decoder's sample rate, not the sampleRate argument, so
        // a decoder must already be set when either is enabled.
        if (MediaController.getInstance().getOutputDenoiserEnabled()) {
            denoiser = new Denoiser();
            denoiser.init();
            denoiser.setMode(audioDecoder.getAudioConfig().getSampleRate());
        }

        if (MediaController.getInstance().getOutputLPFEnabled()) {
            lowPassFilter = new SmoothingFilter();
            lowPassFilter.reset();
            lowPassFilter.setSampleRate(audioDecoder.getAudioConfig().getSampleRate());
        }

        paused = false;
        this.sampleRate = sampleRate;
        // Any channel value other than 1 selects stereo. A fmt other than 8 or 16 keeps the
        // previous encoding.
        channelConfig = channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        if (fmt == 8) {
            encodingPcmBitConfig = AudioFormat.ENCODING_PCM_8BIT;
        } else if (fmt == 16) {
            encodingPcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
        }

        // Registration lets the renderer start reading this player's queue. This overload does not
        // reset buffering; the no-argument start() does.
        playerManager.addPlayer(this);
    }

    /**
     * 오디오 플레이어 정지
     *
     * @return 항상 0
     */
    public int stop() {
        // Clears queued frames and any pending delayed stop; buffering and lagCount keep their
        // values.
        playerManager.removePlayer(this);

        decodedQueue.clear();
        delayedStopPending = false;
        DLog.log("AudioPlayer", "AudioPlayer stop end");
        return 0;
    }


    /**
     * Waits 10 ms, then reports the channel passed to setDelayedStop(). Any exception, including
     * one from an unset delegate, is swallowed.
     */
    private Runnable delayedStopTask = new Runnable() {
        public void run() {
            try {
                Thread.sleep(10);
                delegate.onAudioDelayedStop(delayedStopChannelID);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs on whatever thread the decoder or play() uses. Processing order is denoise, then
     * low-pass smoothing, then combined gain.
     */
    DecodeCallback decodeCallback = new DecodeCallback() {
        @Override
        public void onDecoded(int channelID, int codec, QueueElement element) {
            // Silent substituted frames skip processing. Only a frame whose first two bytes are
            // both zero is queued without filtering or gain.
            if (element.buffer[0] != 0 || element.buffer[1] != 0) {
                if (denoiser != null) {
                    byte[] denoised = new byte[element.bufferLen];
                    denoiser.process(element.buffer, denoised);
                    element.buffer = denoised;
                }

                if (lowPassFilter != null) {
                    lowPassFilter.smooth(element.buffer, element.bufferLen, MediaController.getInstance().getOutputLPFCutoff());
                }

                // playAmp and playChannelAmp are each 1 plus an offset, so subtracting 1 adds the
                // two offsets: 1.2 and 1.1 give 1.3.
                final float totalAmp = playAmp + playChannelAmp - 1.f;
                element = AudioRateUtils.applyVolume(element, totalAmp);
            }
            // Only the add is locked; the size checks below read the queue outside the lock.
            synchronized (decodedQueue) {
                decodedQueue.add(element);
            }

            // 버퍼링 상태에서 디코딩된 오디오 버퍼의 개수가 10개에 도달하면 미디어 플레이 시작
            if (buffering && decodedQueue.size() >= 10) {
                if (playerManager != null) {
                    synchronized (playerManager) {
                        try {
                            playerManager.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The first wake-up uses a fixed 10 frames, not bufferingThreshold. Once cleared,
                // only the no-argument start() sets buffering again.
                buffering = false;
            }
            // 버퍼링 중이 아니며 디코딩된 패킷의 개수가 임계치에 도달하면 버퍼 해제
            else if (!buffering && decodedQueue.size() >= bufferingThreshold) {
                // Later notifies fire on every frame while the queue holds at least
                // bufferingThreshold frames.
                if (playerManager != null) {
                    synchronized (playerManager) {
                        try {
                            playerManager.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
}
