/*
 * Plays back a recorded container file of audio and optional video tracks. open() reads the
 * header, builds a decoder and player for each recognised track, and creates the playback thread;
 * play() then starts the players and that thread. The reader pushes each parsed frame through
 * onFrame into a shared deque; the loop pops one frame per pass, hands it to the audio or video
 * player, asks the reader for the next frame until onEnd, and sleeps to keep audio timestamps in
 * step with the wall clock. The audio player's onAudioPlayed callback reports progress, renders a
 * pending video frame and stops at the header's duration. Starting and stopping also broadcast to
 * the widget and start the notification service.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.model2.PTTRepository2;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.media.player.OnAudioPlayDelegate;
import com.lorletra.propttsdk.media.player.VideoPlayer;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class PTTPlayer implements PttContainer.Listener, OnAudioPlayDelegate {
    /**
     * Static, so it is shared by every instance; startNotificationService reassigns it on each
     * call.
     */
    protected static PTTRepository2 settings;
    private final int queueCapacity = 200;
    private final int frameIntervalMs = 20;
    private boolean videoMode = false;
    private boolean playing = false;
    private boolean muted = false;
    private Listener listener;

    /**
     * Total length in milliseconds from the header; 0 means open() failed or the file is empty.
     */
    private int durationMs = 0;
    private VideoView playView;
    private PlayState playState = PlayState.PTTPlayStateStopped;
    private PttContainer reader = new PttContainer();
    /**
     * Pacing base pair: the loop measures media time since mediaBaseStamp against wall time since
     * wallClockBaseMs, and resume() moves both forward together.
     */
    private long wallClockBaseMs = 0L;
    private long mediaBaseStamp = 0L;
    private long currentStampMs = 0L;
    /**
     * Timestamp of the last audio frame handed to the player, in audio timescale units; video
     * frames never update it.
     */
    private long lastFrameStamp = 0L;
    /**
     * Set by onEnd so the loop stops calling readFrame; cleared again by onHeader.
     */
    private boolean endOfStream = false;
    private MCDecoder videoDecoder;
    private MCDecoder audioDecoder;
    private VideoPlayer videoPlayer;
    private AudioPlayer audioPlayer;
    private PttContainer.TrackInfo videoTrack;
    private PttContainer.TrackInfo audioTrack;
    private int audioRateKhz = 0;
    private int videoRateKhz = 0;
    private Context context;
    private int frameCounter = 0;
    /**
     * Filled by onFrame and drained by the play loop; additions and removals both lock on the
     * deque itself.
     */
    private Deque frameQueue = new ArrayDeque();
    private Thread playThread;

    public PTTPlayer(Context context) {
        this.context = context;
        this.reader.setListener(this);
    }

    /**
     * Tears down everything open() built and reports Stopped; after this, play() has no players to
     * start until open() runs again.
     */
    private synchronized void releasePlayers() {
        if (reader != null && reader.isOpen()) {
            reader.close();
        }
        if (audioDecoder != null) {
            MCDecoder.releaseDecoder(this.audioDecoder);
            audioDecoder = null;
        }
        if (videoDecoder != null) {
            MCDecoder.releaseDecoder(this.videoDecoder);
            videoDecoder = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.stop(true);
            videoPlayer = null;
        }
        videoTrack = null;
        audioTrack = null;
        playState = PlayState.PTTPlayStateStopped;
        if (listener != null) listener.onStopped(this);
    }

    /**
     * Chooses the service class by package name: the embedded variant is loaded by reflection, any
     * other package uses PTTService. On API 26 and above the service is started in the foreground
     * with a different action, and the repository records that it started.
     */
    private void startNotificationService(int lastPTTState) {
        settings = PTTRepository2.initInstance(context);
        Intent intent = null;
        if (context.getPackageName().equals("com.lorletra.proptt.embedded")){
            try {
                Class<?> c = Class.forName("com.lorletra.proptt.embedded.service.PTTService");
                intent = new Intent(context, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            intent = new Intent(context, PTTService.class);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (context.getPackageName().equals("com.lorletra.proptt.embedded"))
                intent.setAction("action.em.start.oreo_noti");
            else
                intent.setAction("action.start.oreo_noti");
        } else {
            if (context.getPackageName().equals("com.lorletra.proptt.embedded"))
                intent.setAction("action.em.start.noti");
            else
                intent.setAction("action.start.noti");
        }
        intent.putExtra("id", settings.getNotificationId());
        intent.putExtra("title", settings.getUserName());
        intent.putExtra("content", settings.getDeviceId());
        intent.putExtra("badge", settings.getBadge());
        intent.putExtra("flag", settings.getNotificationFlag());
        intent.putExtra("isTicker", settings.isTicker());
        intent.putExtra("command", settings.getListener().name());

        intent.putExtra("channelID", settings.getLastCode());
        intent.putExtra("lastPTTState", lastPTTState);
        // The passed state (1 from play, 0 from stop) is both sent as an extra and stored as the
        // headset mode.
        settings.setHeadsetMode(lastPTTState);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
            settings.setForegroundStarted(true);
        } else {
            context.startService(intent);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlayView(VideoView playView) {
        this.playView = playView;
    }

    /**
     * Has no effect while already playing. The thread built by open() is started here, so open()
     * must succeed first.
     */
    public synchronized void play(ProPttChannel channel2) {
        if (!playing) {
            playing = true;
            currentStampMs = 0L;
            if (audioTrack != null) {
                if (audioPlayer != null) audioPlayer.start();
            }
            if (videoTrack != null) {
                if (videoPlayer != null)
                    videoPlayer.start(videoTrack.getCodec(), videoTrack.getWidth(), videoTrack.getHeight(), videoTrack.getDegree(), true);
            }
            if (playThread != null) playThread.start();

            if (channel2 != null) {
                PTTRepository2.initInstance(context).getChannelStateOf(channel2);
                Intent intent = new Intent(context, ProPTTWidget.class);
                intent.setAction("action.lastPTT");

                // A channel whose type is "1" is always sent with slot type 3; any other channel
                // sends its own slot type.
                int slotType = channel2.getChannelType().equals("1") ? 3 : channel2.getSlotType();
                intent.putExtra("channelID", channel2.getChannelId());
                intent.putExtra("slotType", slotType);
                intent.putExtra("LAST_PTT_PLAY", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(intent);
            }
            startNotificationService(1);
        }
    }

    /**
     * Interrupting and joining first makes the loop exit before the decoders and players it uses
     * are released; an interrupt during the loop's sleep or pause wait breaks it out.
     */
    public synchronized void stop() {
        playing = false;
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join();
            } catch (Exception e) {}
        }
        playThread = null;

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        releasePlayers();

        Intent intent = new Intent(context, ProPTTWidget.class);
        intent.setAction("action.lastPTT");
        intent.putExtra("LAST_PTT_PLAY", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
        startNotificationService(0);
    }

    @Override
    public void onEnd() {
        // Only raises the flag; frames already queued are still played by the loop.
        DLog.log("PTTPlayer", "PTTContainer onComplete");
        endOfStream = true;
    }

    @Override
    public void onHeader(String string) {
        DLog.log("PTTPlayer", "PTTContainer onHeader : "+string);

        // A new header resets the stream: queued frames are discarded and reading resumes.
        endOfStream = false;
        frameQueue.clear();
    }

    @Override
    public void onFrame(int type, byte[] data, int stamp) {
        // Wraps the raw frame with its type and timestamp so the loop can route it (0 audio, 1
        // video).
        QueueElement queueElement = new QueueElement(data, data.length, type, stamp, null, 0);
        synchronized(frameQueue) {
            frameQueue.add(queueElement);
        }
    }


    @Override
    public void onAudioDelayedStop(int delay) {
    }

    @Override
    public void onAudioPlayed(int playTime, int length, QueueElement element) {
        // Timestamps are in audio samples, so dividing by the sample rate gives seconds: at 8000
        // Hz, stamp 16000 is 2000 ms.
        currentStampMs = (int) element.timeStamp;

        // Video is driven by audio playback: each played audio frame renders the next decoded
        // video frame, if one is waiting.
        if (videoPlayer != null) {
            Deque<QueueElement> decodedBuffer = videoPlayer.getDecodedBuffer();
            if (decodedBuffer.size() > 0) {
                long s = decodedBuffer.getFirst().timeStamp;
                videoPlayer.render();
            }
        }

        // Playback ends once the audio position reaches the header duration; with duration 2000 ms
        // and rate 8000, stamp 16000 ends it.
        if (durationMs <= (int) ((currentStampMs * 1000L) / audioDecoder.getAudioConfig().getSampleRate())) {
            stop();
            if (listener != null) listener.onEnded(this);
        } else {
            // not finished yet, report progress
            if (listener != null) listener.onProgress(this, (int) ((((currentStampMs + audioDecoder.getAudioConfig().getSampleRate() - 1L) / audioDecoder.getAudioConfig().getSampleRate()) * 1000L)));
        }
    }

    @Override
    public void onError(int errorCode) {
        DLog.log("PTTPlayer", "PTTContainer onError");
    }


    public int getDuration() {
        return durationMs;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public boolean isVideo() {
        return videoMode;
    }

    /**
     * Only sets the state and pauses audio; the loop sees Paused at the top of its next pass and
     * waits on the thread's monitor until resume() notifies it.
     */
    public synchronized void pause() {
        playState = PlayState.PTTPlayStatePaused;
        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        if (playThread != null) {
            synchronized (playThread) {
                playThread.notify();
            }
        }
    }

    /**
     * Reads the header and configures players for each track; the thread is created here but not
     * started. When opening fails or the duration is 0, it returns false, and if a listener is set
     * it reports onPrepared, stops and reports onEnded.
     */
    public synchronized boolean open(String filePath) {
        durationMs = 0;
        if (reader.open(context, filePath, "r")) {
            lastFrameStamp = 0L;
            currentStampMs = 0L;
            videoTrack = null;
            audioTrack = null;
            videoRateKhz = 0;
            audioRateKhz = 0;

            reader.readHeader();
            durationMs = reader.getHeader().getDuration();
            List<PttContainer.TrackInfo> trackList = reader.getHeader().getTracks();
            int trackCount = trackList.size();

            for (int i = 0; i < trackCount; i++) {
                PttContainer.TrackInfo trackInfo = trackList.get(i);
                int codec = trackInfo.getCodec();
                // If several audio tracks match, the last one replaces the earlier player and
                // decoder, and videoMode reflects whichever matching track came last.
                if (codec == 17 || codec == 18 || codec == 20) {
                    audioTrack = trackInfo;
                    audioDecoder = MCDecoder.createDecoder(codec, true);
                    AudioConfig audioConfig = new AudioConfig();
                    // The track timescale becomes the decoder's sample rate, which is the divisor
                    // for every timestamp-to-milliseconds conversion in this class.
                    audioConfig.setSampleRate(trackInfo.getTimescale());
                    audioConfig.setChannelCount(1);
                    audioDecoder.configureAudio(audioConfig);
                    audioPlayer = new AudioPlayer(context);
                    audioPlayer.setAudioDecoder(audioDecoder);
                    // No buffering delay, so frames go to the output as soon as the loop hands
                    // them over.
                    audioPlayer.setBufferingTime(0);
                    audioPlayer.setDelegate(this);
                    if (muted)
                        audioPlayer.setMute(true);
                    else
                        audioPlayer.setMute(false);
                    // Timescale in kHz, e.g. 8000 gives 8.
                    audioRateKhz = trackInfo.getTimescale() / 1000;
                    videoMode = false;
                } else if (codec == 4128 || codec == 8224) {
                    videoTrack = trackInfo;
                    videoDecoder = MCDecoder.createDecoder(codec, true);
                    videoPlayer = new VideoPlayer(context);
                    videoPlayer.setVideoDecoder(videoDecoder);
                    videoPlayer.setPlayView(playView);

                    videoPlayer.setIsWaitUntilRender(true);

                    videoRateKhz = trackInfo.getTimescale() / 1000;
                    videoMode = true;
                }
            }
        }

        if (durationMs == 0) {
            if (listener != null) {
                listener.onPrepared(this);

                stop();
                listener.onEnded(this);
            }
            return false;
        }
        playThread = new Thread(playLoop, "PTTPlayer");

        if (listener != null) {
            listener.onPrepared(this);
        }

        return true;
    }

    /**
     * Body of the playback thread: one frame is dispatched per pass, and the loop exits when the
     * thread is interrupted or playThread is cleared.
     */
    private Runnable playLoop = new Runnable() {
        public void run() {
            if (listener != null) listener.onStarted(PTTPlayer.this);
            playState = PlayState.PTTPlayStateStarted;
            // Pacing starts from media stamp 0 at the current wall time.
            mediaBaseStamp = 0;
            wallClockBaseMs = System.currentTimeMillis();

            while (playThread != null && !playThread.isInterrupted()) {

                if (playState == PlayState.PTTPlayStatePaused) {
                    try {
                        synchronized (playThread) {
                            if (listener != null) listener.onPaused(PTTPlayer.this);
                            // Rechecked under the monitor so a resume() that already set Started
                            // is not missed; after waking, the state is forced back to Started.
                            if (playState == PlayState.PTTPlayStatePaused) playThread.wait();
                            playState = PlayState.PTTPlayStateStarted;
                            if (listener != null) listener.onResumed(PTTPlayer.this);
                        }
                    } catch (Exception e) {
                        // Interruption while paused is how stop() ends a paused thread; other
                        // exceptions fall through and playback continues.
                        if (e instanceof InterruptedException) break;
                    }
                }

                boolean audioPlayedCheck = false;

                // Reading the size outside the lock is only a hint; removal itself is done under
                // the deque's monitor.
                int queueSize = frameQueue.size();
                if (queueSize > 0) {
                    QueueElement queueElement = null;
                    synchronized (frameQueue) {
                        queueElement = (QueueElement) frameQueue.removeFirst();
                    }

                    if (queueElement != null) {
                        // data type 0 is audio, 1 is video
                        if (queueElement.dataType == 0) {
                            lastFrameStamp = queueElement.timeStamp;
                            audioPlayer.play(0, queueElement);
                            audioPlayedCheck = true;
                        } else if (queueElement.dataType == 1) {
                            videoPlayer.play(0, queueElement);
                        }
                    }
                }

                if (endOfStream == false) {
                    // A failed read is only logged; the loop keeps draining whatever is queued.
                    if (reader.readFrame() < 0) {
                        DLog.log("PTTPlayer", "readFrame ********* fail");
                    }
                }

                // Only audio frames are paced; video frames and empty passes loop straight back
                // without sleeping.
                if (!audioPlayedCheck) continue;

                // pace playback against the wall clock
                try {
                    long currentTime = System.currentTimeMillis();
                    long timePassed = (currentTime - wallClockBaseMs);

                    // Media time since the base in ms: with rate 8000, lastFrameStamp 4000 and
                    // base 0, that is 500 ms; after 300 ms of wall time the loop sleeps 200 ms.
                    long sleepTime = (lastFrameStamp - mediaBaseStamp) * 1000L;
                    int sampleRate = audioDecoder.getAudioConfig().getSampleRate();
                    int playTime = (int) (sleepTime / sampleRate - timePassed);

                    // Gaps of 5 ms or less, and any negative lag when behind, are not slept, so
                    // the loop catches up by feeding frames back to back.
                    if (playTime > 5) {
                        Thread.sleep(playTime);
                    }
                } catch (Exception e) {
                    if (e instanceof InterruptedException) break;
                }
            }

            DLog.log("PTTPlayer", "PTTPlayer ******** Thread end!!");
        }
    };

    /**
     * Rebasing both clocks excludes the paused interval from elapsed time; without it, the loop
     * would see a large lag and skip sleeping until it caught up.
     */
    public synchronized void resume() {
        mediaBaseStamp = lastFrameStamp;
        wallClockBaseMs = System.currentTimeMillis();
        if (playThread != null) {
            synchronized (playThread) {
                playState = PlayState.PTTPlayStateStarted;
                playThread.notify();
            }
        }
        if (audioPlayer != null) audioPlayer.resume();
    }

    /**
     * Callbacks may arrive on the playback thread (onStarted, onPaused, onResumed) or from the
     * audio player's callback (onProgress, onEnded), as well as from the caller's thread.
     */
    public interface Listener {
        void onStopped(PTTPlayer player);

        void onPrepared(PTTPlayer player);

        void onStarted(PTTPlayer player);

        void onProgress(PTTPlayer player, int current);

        void onEnded(PTTPlayer player);

        void onResumed(PTTPlayer player);

        void onPaused(PTTPlayer player);
    }

    public enum PlayState{
        PTTPlayStateStopped,
        PTTPlayStatePaused,
        PTTPlayStateStarted
    }
}
