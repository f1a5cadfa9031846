/*
 * Mixes decoded audio from registered players into 20 ms frames and plays them through one
 * AudioTrack, reached as a single shared instance. A mixer thread resamples each active player's
 * head frame to the track rate (16000 or 48000 Hz), mixes the frames into one and appends it to a
 * bounded output queue, then advances each player's queue and reports the played item to its
 * delegate. A separate player thread drains that queue into the track, writes silence while
 * players exist but nothing is queued, and releases the track itself once both are empty. Adding
 * the first player starts rendering, and removing the last stops the threads. The capture
 * callbacks stop and restart playback in play mode 20.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.dsp.AudioRateUtils;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State below is shared by the calling thread, the mixer thread and the player thread.
 */
public class AudioRenderer {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static AudioRenderer instance;
    private AudioTrack audioTrack = null;
    /**
     * Registered players keyed by themselves, so the value equals the key; its size decides when
     * threads start and stop.
     */
    private Map players = new ConcurrentHashMap<>();
    /**
     * Target rate for both the mixer and the track; initAudioTrack sets it to 48000 when HD audio
     * is enabled and 16000 otherwise.
     */
    private int sampleRate = 16000;
    private int channelConfig = 4;// AudioFormat.CHANNEL_OUT_MONO;
    private int encodingBits = AudioFormat.ENCODING_PCM_16BIT;
    private Thread mixerThread;
    private Thread playerThread;

    /**
     * Filled by the mixer thread with one short array per contributing player and emptied on each
     * tick.
     */
    private List pendingBuffers = new ArrayList<>();
    /**
     * Mixed frames waiting for the player thread; the mixer caps it at 1500 entries.
     */
    private List outputQueue = new ArrayList<>();

    /**
     * 320 samples is 20 ms at 16000 Hz, matching the mixer tick.
     */
    private int frameSize=320;
    /**
     * Written by the player thread when nothing is queued but players exist, so the track keeps
     * receiving data.
     */
    private short[] silenceBuffer=new short[frameSize];

    /**
     * Static so a rebuilt track is created with the session id of the track before it.
     */
    private static int audioSessionId;
    /**
     * Private; instances come only from getInstance.
     */
    private AudioRenderer(){
        for(int i=0;i<frameSize;i++)
            silenceBuffer[i]=0;
    }
    /**
     * Builds the track for the current settings and returns 0 if it reached STATE_INITIALIZED, -1
     * otherwise; audioTrack is assigned even on failure, so the caller releases it.
     */
    private int initAudioTrack() {


        if (MediaController.getInstance().getHDAudioEnabled())
        {
            sampleRate = 48000;
        }
        else
        {
            sampleRate = 16000;
        }
        // The minimum buffer AudioTrack reports for this rate, channel config and encoding is used
        // as the track buffer size.
        int audioTrackBufferSize =AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodingBits);
        // Voice call stream by default; only play mode 20 with speaker on and SCO off switches to
        // the music stream.
        int streamType = AudioManager.STREAM_VOICE_CALL;

        if (!MediaController.getInstance().isScoOn()
                && MediaController.getInstance().getPlayMode() == 20
                && MediaController.getInstance().isSetSpeakerOn())
        {
            streamType = AudioManager.STREAM_MUSIC;
        }

        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioTrack streamType : " + streamType);

        // Passing the stored session id makes the new track reuse the id read from the previous
        // one.
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encodingBits, audioTrackBufferSize, AudioTrack.MODE_STREAM, audioSessionId);

        audioSessionId = audioTrack.getAudioSessionId ();
        DLog.log("AudioRenderer", "minBufferSize : " + audioTrackBufferSize + " audioTrack.sessionID : " + audioSessionId + " sampleRate : " + sampleRate + " channelConfig : " + channelConfig + " encodingPcmBitConfig : " + encodingBits +
                " audioTrackBufferSize : " + audioTrackBufferSize + " audioTrack getMaxVolume : " + AudioTrack.getMaxVolume());

        // Available effects are only logged; none is attached to the track.
        AudioEffect.Descriptor[] list = AudioEffect.queryEffects();
        for (AudioEffect.Descriptor e : list)
        {
            DLog.log("AudioRenderer", "effect.uuid : " + e.uuid + " effect name : " + e.name );
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return -1;
        }
        return 0;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static AudioRenderer getInstance() {
        if (instance == null) {
            instance = new AudioRenderer();
        }
        return instance;
    }

    /**
     * Runs when the first player is added. In play mode 20 on speaker without SCO, the player
     * thread starts only while capture is not running; during capture only sampleRate is refreshed
     * so mixed frames match the track built later. The mixer starts in every case.
     */
    private void startRendering() {

        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer start MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());

        if (MediaController.getInstance().getPlayMode() == 20
                && !MediaController.getInstance().isScoOn()
                && MediaController.getInstance().isSetSpeakerOn() )

        {
            DLog.log(getClass().getSimpleName(), "[AudioRenderer] start captureStarted : " + captureStarted);

            if (!captureStarted)
            {
                startPlayerThread();
            }
            else
            {
                sampleRate = MediaController.getInstance().getHDAudioEnabled() ? 48000 : 16000;
            }
        }
        else
        {
            startPlayerThread();
        }

        startMixerThread();
    }

    /**
     * Each call creates a new mixer thread; stopMixerThread clears the field, which ends the old
     * loop.
     */
    private void startMixerThread() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start AudioMixerThread ");
        mixerThread = new Thread(mixerRunnable, "AudioMixerThread");
        mixerThread.start();
    }

    /**
     * Creates and starts a track if none exists, then starts a player thread if none is running.
     * If the track fails to initialize it is released and no thread starts.
     */
    private void startPlayerThread() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start before audioTrack : " + audioTrack);
        if (audioTrack == null) {
            if (initAudioTrack() != 0) {
                audioTrack.release();
                audioTrack = null;
                return;
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            }

            // Track gain is set to the maximum AudioTrack allows.
            float value = AudioTrack.getMaxVolume();
            setVolume(value);

        }

        // In play mode 10 frames queued before this start are dropped, so playback begins with
        // current audio.
        if (MediaController.getInstance().getPlayMode() == 10)
        {
            outputQueue.clear();
        }

        // A running player thread is reused, so repeated calls leave at most one.
        if (playerThread == null) {
            playerThread = new Thread(playerRunnable, "AudioPlayerThread");
            playerThread.setPriority(Thread.MAX_PRIORITY);
            playerThread.start();
        }

        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start after baudioTrack : " + audioTrack);
    }

    /**
     * Runs after a player is removed and does nothing while players remain. In play mode 20 on
     * speaker without SCO only the mixer stops, and the player thread ends itself once the output
     * queue is empty; otherwise the mixer and the track are both stopped.
     */
    private int stopIfNoPlayers() {

        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stop map_players.size() : " + players.size() + " MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());

        if (MediaController.getInstance().getPlayMode() == 20
                && !MediaController.getInstance().isScoOn()
                && MediaController.getInstance().isSetSpeakerOn() )
        {
            if(players.size() == 0)
            {
                stopMixerThread();
            }
        }
        else
        {
            if(players.size() == 0)
            {
                stopMixerThread();
                stopPlayer();
            }
        }

        return 0;
    }

    /**
     * Interrupts the mixer, waits up to 100 ms for it and clears the field; the mixer loop also
     * exits when it sees the field null. Exceptions from join are ignored.
     */
    private int stopMixerThread() {
        if (mixerThread != null) {
            mixerThread.interrupt();
            try {
                mixerThread.join(100);
            } catch (Exception e) {
            }
            mixerThread = null;
        }
        DLog.log("AudioRenderer", "AudioMixer stop end");
        return 0;
    }

    /**
     * Interrupts and clears the player thread after waiting up to 100 ms, then stops and releases
     * the track. Clearing the field alone ends the player loop, which checks that it is still the
     * current playerThread.
     */
    private int stopPlayer() {
        if ( playerThread != null )
        {
            playerThread.interrupt();

            try {
                playerThread.join(100);
            } catch (Exception e) {
            }

            playerThread = null;
        }

        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayer audioTrack : " + audioTrack);

        if ( audioTrack != null ) {

            // stop is attempted only on an initialized track that is not already stopped; release
            // runs either way.
            if ( audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException ed) {
                    ed.printStackTrace();
                }
            }
            audioTrack.release();
            audioTrack = null;
        }
        DLog.log("AudioRenderer", "AudioPlayer stop end");
        return 0;
    }


    // Synchronized like removePlayer, whose stopPlayer releases the same track
    private synchronized int stopPlayerFromThread()
    {
        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayerFromThread");
        // A player thread that stopPlayer let go of, still in its loop, leaves the track and thread
        // that a player added since has started alone (the next talk played on no track)
        if (playerThread != Thread.currentThread())
            return 0;
        // Clearing the field makes this thread's loop end on its next check.
        playerThread = null;

        // Same stop and release sequence as stopPlayer, with release errors caught so they do not
        // end the calling player thread.
        if ( audioTrack != null )
        {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
            {
                try
                {
                    audioTrack.stop();
                }
                catch (IllegalStateException ed)
                {
                    ed.printStackTrace();
                }
            }
            try
            {
                audioTrack.release();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            audioTrack = null;
        }
        DLog.log("AudioRenderer", "AudioPlayer stop end2");

        return 0;
    }

    private Runnable mixerRunnable = new Runnable() {
        @Override
        public void run() {
            long startTicks=System.currentTimeMillis();
            long tickCount=0;
            QueueElement item;

            // Ends when stopMixerThread clears the field or interrupts this thread.
            while (mixerThread != null && !mixerThread.isInterrupted()) {

                if (players.size()>0) {
                    Iterator iter = players.keySet().iterator();

                    while (iter.hasNext()) {
                        AudioPlayer player = (AudioPlayer)iter.next();

                        // Paused or muted players add nothing this tick; a muted player that is
                        // not paused still has its head frame removed in the second pass.
                        if(!player.isPause()&&!player.isMute()) {

                            item = player.getFirstQueue();
                            if (item != null && item.buffer != null) {

                                QueueElement output = item;
                                // Player rates not listed here, including one equal to sampleRate,
                                // pass through unconverted.
                                if (sampleRate == 16000) {
                                    if (player.getSampleRate() == 8000) {
                                        // Upsample 2x
                                        output = AudioRateUtils.upsample(item, 2.f);
                                    }
                                    else if (player.getSampleRate() == 24000) {
                                        // Decimate by 1.5
                                        output = AudioRateUtils.decimate(item, 1.5f);
                                    }
                                    else if (player.getSampleRate() == 48000) {
                                        // Decimate 1/3
                                        output = AudioRateUtils.decimate(item, 3.f);
                                    }
                                }
                                else if (sampleRate == 48000) {
                                    if (player.getSampleRate() == 8000) {
                                        // Upsample 6x
                                        output = AudioRateUtils.upsample(item, 6.f);
                                    }
                                    else if (player.getSampleRate() == 16000) {
                                        // Upsample 3x
                                        output = AudioRateUtils.upsample(item, 3.f);
                                    }
                                    else if (player.getSampleRate() == 24000) {
                                        // Upsample 2x
                                        output = AudioRateUtils.upsample(item, 2.f);
                                    }
                                }

                                // bufferLen counts bytes, so a 640-byte little-endian 16-bit
                                // buffer yields 320 samples.
                                short[] end = new short[output.bufferLen / 2];
                                ByteBuffer.wrap(output.buffer).order( ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(end);
                                pendingBuffers.add(end);
                            }
                        }
                    }
                }

                // One 20 ms frame at the output rate: 48000 / 50 = 960 samples, 16000 / 50 = 320.
                int outputFrame = (sampleRate == 48000) ? 960 : 320;
                // With two or more inputs, sample i of each is scaled by 1/32768 and summed in
                // float.
                if (pendingBuffers.size() > 1) {
                    short[] newBuffer = new short[outputFrame];
                    for (int i = 0; i < outputFrame; i++) {
                        float mixed = 0;
                        // Product of every input's normalized sample at this position.
                        float mux = 1;
                        for (int j = 0; j < pendingBuffers.size(); j++) {
                            mixed += (float) ((short[])pendingBuffers.get(j))[i] / 32768.0f;
                            mux *= (float) ((short[])pendingBuffers.get(j))[i] / 32768.0f;
                        }
                        // When the inputs share a sign, taking the product off the sum's magnitude
                        // softens loud overlaps.
                        // For example, two inputs of 0.5 give 1.0 - 0.25 = 0.75 rather than 1.0.
                        if (mux > 0) {
                            mixed = (mixed > 0) ? mixed - mux : mixed + mux;
                        }
                        // The result is clamped to [-1, 1] before scaling back to 16 bits.
                        if (mixed < -1.f) {
                            mixed = -1.f;
                        }
                        else if (mixed > 1.f) {
                            mixed = 1.f;
                        }
                        // keep full-scale positive samples inside the short range
                        newBuffer[i] = (short) Math.min(32767.0f, mixed * 32768.0f);
                    }
                    // Cleared after mixing so the next tick starts with no inputs.
                    pendingBuffers.clear();
                    synchronized (outputQueue) {
                        outputQueue.add(newBuffer);

                        // Oldest frame is dropped past 1500 entries, which bounds the backlog at
                        // 1500 frames, 30 seconds of 20 ms frames.
                        if (outputQueue.size() > 1500) {
                            outputQueue.remove(0);
                        }
                    }
                }
                else if (pendingBuffers.size() == 1) {
                    // A single input is queued as it is, with no scaling or clamping.
                    short[] newBuffer = (short[]) pendingBuffers.remove(0);
                    synchronized (outputQueue) {
                        outputQueue.add(newBuffer);

                        if (outputQueue.size() > 1500) {
                            outputQueue.remove(0);
                        }
                    }
                }

                // Second pass: each unpaused player with decoded data has its head frame removed
                // and passed to its delegate, so queues advance one frame per tick.
                if (players.size()>0) {
                    Iterator iter = players.keySet().iterator();
                    while (iter.hasNext()) {
                        AudioPlayer player = (AudioPlayer) iter.next();

                        if (!player.isPause() && player.getDecodedQueue().size() > 0) {
                            item = player.removeFirstQueue();
                            if (item != null) {
                                if(player.getDelegate()!=null)
                                    player.getDelegate().onAudioPlayed(player.getChannelID(), player.getAudioDecoder().codec, item);
                            }
                        }
                    }
                }

                int delays;
                tickCount++;
                try {

                    long time=System.currentTimeMillis();
                    // one 20 ms frame per tick
                    delays = (int)(20L*tickCount - (time-startTicks));

                    // After a million ticks, about 5.5 hours, the schedule is rebased on the
                    // current time.
                    if (tickCount>1000000) {
                        startTicks=time;
                        tickCount=0;
                    }

                    // Waits of 5 ms or less are skipped rather than slept.
                    if (delays > 5){
                         Thread.sleep(delays);
                    }

                } catch (Exception e) {
                    // An interrupt during sleep ends the mixer; other exceptions are ignored.
                    if (e instanceof InterruptedException) {
                        return;
                    }
                }
            }
        }
    };

    /**
     * Player loop feeding the track from outputQueue, and tearing down the track once no frames or
     * players remain.
     */
    private Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            short[] buff;

            // a thread that stopPlayer let go of ends, though a new one took the field meanwhile
            while (playerThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {

                if (outputQueue.size() > 0)
                {
                    synchronized (outputQueue)
                    {
                        buff = (short[]) outputQueue.remove(0);
                    }

                    // In stream mode the write blocks until the data is queued to the track, which
                    // paces this loop.
                    if ( audioTrack != null )
                        audioTrack.write(buff, 0, buff.length);
                }
                else
                {
                    if ( players.size() > 0)
                    {
                        // silenceBuffer holds 320 samples, 20 ms at 16000 Hz but about 6.7 ms at
                        // 48000 Hz.
                        if ( audioTrack != null )
                            audioTrack.write(silenceBuffer, 0, silenceBuffer.length);
                    }
                    else
                    {
                        // After this call playerThread no longer matches this thread, so the loop
                        // ends.
                        stopPlayerFromThread();
                    }
                }
            }
        }
    };

    /**
     * In play mode 20 the player thread and track are stopped before capture; the flag makes
     * startRendering skip starting playback while capture runs.
     */
    public void onBeforeAudioCaptureStarted() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] OnBeforeAudioCaptureStarted");

        captureStarted = true;

        if (MediaController.getInstance().getPlayMode() == 20)
        {
            stopPlayer();
        }
    }

    /**
     * Playback restarts if frames are still queued or players remain. Otherwise it waits for the next
     * addPlayer.
     */
    public void onAfterAudioCaptureStopped() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] sOnAfterAudioCaptureStopped");

        // Cleared first so startPlayerThread, here or later from startRendering, is allowed to
        // start playback.
        captureStarted = false;

        if (MediaController.getInstance().getPlayMode() == 20)
        {
            if (outputQueue.size() > 0 || players.size() > 0) {
                startPlayerThread();
            }
        }
    }

    /**
     * True between the two capture callbacks; read by startRendering.
     */
    private boolean captureStarted = false;

    /**
     * From API 21 setVolume is used; older releases get setStereoVolume with the same gain on both
     * channels. Does nothing without a track.
     */
    public void setVolume(float volume) {
        if (audioTrack != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                audioTrack.setVolume(volume);
            } else {
                audioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    /**
     * Only the change from zero to one player starts rendering; adding an already registered
     * player leaves the size unchanged and starts nothing.
     */
    public synchronized void addPlayer(AudioPlayer player) {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] addPlayer");

        players.put(player,player);

        if (players.size() == 1) {
            startRendering();
        }
    }

    public synchronized void removePlayer(AudioPlayer player) {

        // Removing a player that is not registered still runs the stop check below.
        players.remove(player);

        DLog.log(getClass().getSimpleName(), "[AudioRenderer] removePlayer player : " + player + " map_players size : " + players.size());

        stopIfNoPlayers();

    }
}
