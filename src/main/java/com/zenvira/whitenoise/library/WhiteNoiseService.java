/*
 * Started by WhiteNoiseEngine.playScene when Config.enableBGAudio is set, it owns a MediaSession
 * whose callbacks drive the engine and whose playback state mirrors it. Each session command first
 * goes to the static interceptor, if any, and the engine acts only when that returns false. The
 * service registers as an AppListener, so every engine notification refreshes the session state.
 */
package com.zenvira.whitenoise.library;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

/**
 * Keeps the engine's audio going in the background and takes media controls through a
 * MediaSession. A screen may intercept the session's commands.
 */
public class WhiteNoiseService extends Service implements WhiteNoiseEngine.AppListener {
    public interface SessionControlInterceptor {
        boolean onSessionPlay();
        boolean onSessionStop();
        boolean onSessionTogglePlay();
    }

    /**
     * Static, so one interceptor serves every service instance until it is replaced or set to
     * null.
     */
    private static SessionControlInterceptor interceptor;

    private MediaSession session;

    public static void setSessionControlInterceptor(SessionControlInterceptor interceptor) {
        WhiteNoiseService.interceptor = interceptor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        session = new MediaSession(this, "WhiteNoiseService");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                if (interceptor == null || !interceptor.onSessionPlay()) {
                    engine.play();
                }
            }

            @Override
            public void onStop() {
                if (interceptor == null || !interceptor.onSessionStop()) {
                    engine.stop();
                }
            }

            @Override
            public void onPause() {
                // Pause goes through the same path as stop, interceptor included.
                onStop();
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // Only ACTION_DOWN toggles, so one press with its ACTION_UP toggles once; both
                    // events are still consumed by returning true.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && (interceptor == null || !interceptor.onSessionTogglePlay())) {
                        engine.togglePlay();
                    }
                    return true;
                }
                return super.onMediaButtonEvent(intent);
            }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Bitmap art = engine.getMediaArtBitmap();
        if (art != null) {
            // createScaledBitmap rejects a size of 0 or less, so setMediaArtSize must be given a
            // positive size whenever art is set.
            int size = engine.getMediaArtSize();
            session.setMetadata(new MediaMetadata.Builder()
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createScaledBitmap(art, size, size, true))
                    .build());
        }
        // Registration makes every engine notification call updateState; the direct call sets the
        // state the session starts with.
        engine.addAppListener(this);
        updateState();
        session.setActive(true);
    }

    @Override
    public void onDestroy() {
        // Unregistering before release keeps later engine notifications from calling updateState
        // on a released session.
        WhiteNoiseEngine.sharedInstance(this).removeAppListener(this);
        session.release();
        super.onDestroy();
    }

    /** The engine tells its listeners when playback starts or stops. */
    @Override
    public void onAppNotification(String name, Bundle args) {
        updateState();
    }

    private void updateState() {
        boolean playing = WhiteNoiseEngine.sharedInstance(this).isPlaying();
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
