/*
 * Process-wide singleton that holds the player state: the current scene, one static AudioTrack,
 * and the volume and balance applied to it. playScene reads the scene's first sound with readWave,
 * loads all its PCM into the track and loops it, and play, stop and togglePlay build on it. Each
 * change is announced as REFRESH_VIEWS to the AppListeners on the main thread, which is how
 * WhiteNoiseService keeps its session state current.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a scene's sound file in a loop on an AudioTrack, with the app's volume and balance.
 */
public class WhiteNoiseEngine {
    private static final String TAG = "WhiteNoiseEngine";

    public static class Config {
        public static boolean initSounds = true;
        public static boolean initTimers = true;
        public static boolean initAlarms = true;
        public static boolean enableBGAudio = false;
        public static boolean enableEngineVolumes = true;
        public static boolean nativeAudio = false;
    }

    /** CoreActivity listens for the app notifications sent through notifyApp. */
    public interface AppListener {
        void onAppNotification(String name, Bundle args);
    }

    /** The content of a .wnd file: little-endian 16-bit PCM samples, interleaved by channel. */
    public static class Wave {
        public int channels;
        public int sampleRate;
        public byte[] data;
    }

    private static WhiteNoiseEngine instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AppListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private Bitmap mediaArtBitmap;
    private int mediaArtSize;
    /**
     * Volume is a gain factor, 0.5 by default, and playScene reapplies it to every new track.
     */
    private float volume = 0.5f;
    /**
     * Balance -1 mutes the right side, 1 mutes the left, and 0 leaves both at full volume.
     */
    private float balance;
    private SoundScene scene;
    private AudioTrack track;

    private WhiteNoiseEngine(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the application context, so the singleton never holds on to the Activity or
     * Service that first asked for it.
     */
    public static synchronized WhiteNoiseEngine sharedInstance(Context context) {
        if (instance == null) {
            instance = new WhiteNoiseEngine(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isInitialized() { return initialized; }
    public void init() { initialized = true; }
    public void setMediaArtBitmap(Bitmap bitmap) { mediaArtBitmap = bitmap; }
    public Bitmap getMediaArtBitmap() { return mediaArtBitmap; }
    public void setMediaArtSize(int size) { mediaArtSize = size; }
    public int getMediaArtSize() { return mediaArtSize; }

    public boolean isPlaying() {
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /** Loops the scene's first sound file; replaces what plays. */
    public void playScene(SoundScene scene) {
        // Releasing first means a second call never leaves two tracks; the old scene is replaced
        // even if the new one fails to load.
        releaseTrack();
        this.scene = scene;
        try {
            // Only the first sound is used, so the scene needs at least one; an empty list throws
            // IndexOutOfBoundsException.
            Wave wave = readWave(scene.sounds.get(0).file);
            // MODE_STATIC with a buffer of exactly the data length holds the whole file in the
            // track, so setLoopPoints can span all of it.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, wave.sampleRate,
                    wave.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, wave.data.length, AudioTrack.MODE_STATIC);
            track.write(wave.data, 0, wave.data.length);
            // Loop points count frames, not bytes: a frame is 2 bytes per channel, so 176400 bytes
            // of stereo give 44100 frames; a loop count of -1 repeats forever.
            track.setLoopPoints(0, wave.data.length / (2 * wave.channels), -1);
            // Levels are set before play so the first samples already use the stored volume and
            // balance.
            applyLevels();
            track.play();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + scene.uid, e);
        }
        if (Config.enableBGAudio) {
            context.startService(new Intent(context, WhiteNoiseService.class));
        }
        notifyApp("REFRESH_VIEWS", null);
    }

    /** Plays the last scene again. */
    public void play() {
        if (scene != null) {
            playScene(scene);
        }
    }

    public void stop() {
        releaseTrack();
        notifyApp("REFRESH_VIEWS", null);
    }

    public void togglePlay() {
        if (isPlaying()) {
            stop();
        } else {
            play();
        }
    }

    public SoundScene getPlayingScene() {
        return isPlaying() ? scene : null;
    }

    private void releaseTrack() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    /** Volume on both sides; the balance turns down the side it leans away from. */
    private void applyLevels() {
        if (track != null) {
            // Example: balance 0.5 gives left volume*0.5 and right volume*min(1, 1.5) = volume;
            // balance 0 leaves both at volume.
            track.setStereoVolume(volume * Math.min(1, 1 - balance), volume * Math.min(1, 1 + balance));
        }
    }

    public void addAppListener(AppListener listener) { listeners.add(listener); }
    public void removeAppListener(AppListener listener) { listeners.remove(listener); }

    /** Tells every AppListener on the main thread. */
    public void notifyApp(String name, Bundle args) {
        // Posting defers delivery even when called on the main thread; the CopyOnWriteArrayList
        // lets listeners unregister during delivery.
        mainHandler.post(() -> {
            for (AppListener listener : listeners) {
                listener.onAppNotification(name, args);
            }
        });
    }

    /** Stores the scene and, once stored, plays it when asked. */
    public void installSceneAsync(SoundScene scene, boolean play, BackgroundTask.Callback callback) {
        WhiteNoiseDBAsync.sharedInstance().putScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onStarted() {
                callback.onStarted();
            }

            @Override
            public void onCompleted(Long result) {
                if (play) {
                    playScene(scene);
                }
                callback.onCompleted();
            }
        });
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyLevels();
    }

    public int getVolume() { return Math.round(volume * 100); }

    public void setBalance(int appValue) { setBalance(appAudioValueToNative(appValue)); }

    public void setBalance(float nativeValue) {
        balance = nativeValue;
        applyLevels();
    }

    public int getBalance() { return nativeAudioValueToApp(balance); }
    public float getNativeBalance() { return balance; }
    /**
     * App values run 0..100 around a centre of 50: native -1, 0 and 1 map to 0, 50 and 100, and
     * appAudioValueToNative(75) gives 0.5.
     */
    public static int nativeAudioValueToApp(float value) { return Math.round((value + 1) * 50); }
    public static float appAudioValueToNative(int value) { return value / 50f - 1; }

    /** Reads a .wnd file: a RIFF/WAVE header, a "fmt " chunk and the "data" chunk. */
    public static Wave readWave(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // Skips the 12-byte RIFF header (id, size, WAVE) without checking it.
            byte[] header = new byte[12];
            in.readFully(header);
            Wave wave = new Wave();
            byte[] id = new byte[4];
            while (true) {
                in.readFully(id);
                // RIFF sizes are little-endian while DataInputStream.readInt is big-endian, hence
                // reverseBytes.
                int size = Integer.reverseBytes(in.readInt());
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                String name = new String(id, "US-ASCII");
                if (name.equals("fmt ")) {
                    ByteBuffer buf = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    // In a fmt chunk the channel count sits at byte 2 and the sample rate at byte
                    // 4; the bit depth is not read, and 16-bit is assumed.
                    wave.channels = buf.getShort(2);
                    wave.sampleRate = buf.getInt(4);
                } else if (name.equals("data")) {
                    wave.data = chunk;
                    // Returns at the first data chunk; a file that ends before one makes readFully
                    // throw EOFException. A data chunk before fmt leaves channels and sampleRate
                    // at 0.
                    return wave;
                }
                // RIFF pads odd-sized chunks to an even length, so the pad byte is skipped before
                // the next chunk id.
                if ((size & 1) != 0) {
                    in.skipBytes(1);
                }
            }
        }
    }
}
