/*
 * Keeps one media session alive for the service's life: created and activated in onCreate,
 * released in onDestroy. Every media button event on it is forwarded whole to PTTService.
 * Controllers' play and pause calls only rewrite the playback state. The session token is
 * published so browser clients can connect to an empty root.
 */
package com.lorletra.proptt.uamp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's media session while the earphone is to work with the screen off: the session
 * takes the headset's media button, which goes to PTTService as ACTION_MEDIA_BUTTON. It plays
 * nothing; play and pause only move the session's state, which the screens read when they
 * connect. It browses no media.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = "MusicService";
    /**
     * Every state written by setState advertises these three actions, whether playing or paused.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE;

    private MediaSessionCompat session;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, TAG);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Key-down and key-up events are both forwarded, since the action is not filtered.
                // A missing key event returns false, so the session's default handling runs
                // instead.
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                DLog.log(TAG, "onMediaButtonEvent " + event);
                if (event == null) {
                    return false;
                }
                Intent intent = new Intent(MusicService.this, PTTService.class);
                intent.setAction(Intent.ACTION_MEDIA_BUTTON);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                startService(intent);
                // Returning true marks the event handled, so the default dispatch that would turn
                // a button press into onPlay or onPause is skipped; those callbacks then come only
                // from controllers.
                return true;
            }

            @Override
            public void onPlay() {
                setState(PlaybackStateCompat.STATE_PLAYING);
            }

            @Override
            public void onPause() {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        });
        // The state is set before activation, so a controller that connects at once sees paused
        // rather than no state.
        setState(PlaybackStateCompat.STATE_PAUSED);
        session.setActive(true);
        // The token is set in onCreate so MediaBrowserServiceCompat can accept connecting clients.
        setSessionToken(session.getSessionToken());
    }

    private void setState(int state) {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A non-null root admits every client, whatever its package or uid.
        return new BrowserRoot(TAG, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The same empty list answers any parentId.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public void onDestroy() {
        session.setActive(false);
        session.release();
        super.onDestroy();
    }
}
