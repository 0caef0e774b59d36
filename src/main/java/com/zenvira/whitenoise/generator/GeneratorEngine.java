/*
 * Queues each generate call on a single worker thread, so renders run one at a time in call order.
 * Start and completion notices are posted to the main looper, and a start is always posted before
 * its completion. render builds a mono 16-bit sine WAV in memory, writes it beside the target,
 * renames it into place and then attaches a one-sound scene to the request. setStopped makes
 * render abandon a request between samples, setRequest hands a scene to WhiteNoiseEngine, and
 * isRunning combines pending work with that playback.
 */
package com.zenvira.whitenoise.generator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import generation.GeneratorRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders generator requests into .wnd files (16-bit PCM WAV) on one background thread, in the
 * order asked, and plays previews through WhiteNoiseEngine. Listeners are told on the main thread.
 */
public class GeneratorEngine {
    public interface GeneratorListener {
        void onGenerationStarted(GeneratorEngine engine, GeneratorRequest request);
        void onGenerationCompleted(GeneratorEngine engine, GeneratorRequest request);
    }

    // A request's result code stays 0 on success (and when stopped)
    public static final int RESULT_FAILED = 1;

    /**
     * Samples per second. With mono 16-bit data the byte rate is twice this, 88200.
     */
    private static final int SAMPLE_RATE = 44100;
    // Whole seconds hold whole cycles of an integer frequency, so the files loop cleanly
    private static final int PREVIEW_SECONDS = 1;
    private static final int FULL_SECONDS = 10;

    private static GeneratorEngine instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GeneratorListener> listeners = new CopyOnWriteArrayList<>();
    // Package-private so tests can hold the thread
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Generations asked for and not yet completed; main thread only
    private int pending;
    /**
     * Volatile, because the worker reads it in the sample loop while the main thread writes it.
     */
    private volatile boolean stopped;
    // The request whose scene was handed to WhiteNoiseEngine
    private GeneratorRequest request;

    private GeneratorEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GeneratorEngine getInstance(Context context) {
        if (instance == null) {
            instance = new GeneratorEngine(context);
        }
        return instance;
    }

    public void addListener(GeneratorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GeneratorListener listener) {
        listeners.remove(listener);
    }

    public void generate(GeneratorRequest request) {
        // Clears an earlier stop, so this render and any still queued run to the end.
        stopped = false;
        // Counted before queueing, so isRunning is true from this call until the posted completion
        // runs.
        pending++;
        handler.post(() -> {
            for (GeneratorListener listener : listeners) {
                listener.onGenerationStarted(this, request);
            }
        });
        // The completion is posted after render returns, whether it succeeded, failed or stopped,
        // so each start is matched by exactly one completion.
        worker.execute(() -> {
            render(request);
            handler.post(() -> {
                pending--;
                for (GeneratorListener listener : listeners) {
                    listener.onGenerationCompleted(this, request);
                }
            });
        });
    }

    /** True while a generation is pending or while the current request plays. */
    public boolean isRunning() {
        return pending > 0 || isPlayingRequest();
    }

    /** Stopping ends the running generations (they complete with no scene) and the request's playback. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped && isPlayingRequest()) {
            WhiteNoiseEngine.sharedInstance(context).stop();
        }
    }

    private boolean isPlayingRequest() {
        WhiteNoiseEngine sound = WhiteNoiseEngine.sharedInstance(context);
        // The scene is compared by identity, so only the object that setRequest handed over
        // counts, not an equal copy.
        return request != null && sound.isPlaying() && sound.getPlayingScene() == request.getScene();
    }

    /** Plays the request's scene, or its file when it was not generated here. */
    public void setRequest(GeneratorRequest request) {
        if (request.getScene() == null) {
            // A request with no scene gets one that points at its expected .wnd path, so a file
            // saved earlier plays without rendering again.
            request.setScene(createScene(request));
        }
        this.request = request;
        WhiteNoiseEngine.sharedInstance(context).playScene(request.getScene());
    }

    private void render(GeneratorRequest request) {
        // Only tones are rendered, and any other type fails at once without writing a file.
        if (request.getType() != GeneratorRequest.TYPE_TONE) {
            request.setResultCode(RESULT_FAILED);
            return;
        }

        // A preview is 44100 samples and a full render is 441000.
        int samples = SAMPLE_RATE * (request.isPreview() ? PREVIEW_SECONDS : FULL_SECONDS);
        // The buffer is a 44-byte header plus 2 bytes per sample, so a preview takes 44 + 88200 =
        // 88244 bytes.
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes, 36 plus the data size. After it
        // come PCM format 1, one channel, a byte rate of twice the sample rate, a block align of 2
        // and 16 bits per sample.
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        // The phase advance per sample: at 440 Hz it is about 0.0627 radians.
        double step = 2 * Math.PI * request.getFrequency() / SAMPLE_RATE;
        for (int i = 0; i < samples; i++) {
            if (stopped) {
                // Leaves neither a file nor a scene behind.
                return;
            }
            // An amplitude of 16384 is half of 16-bit full scale, so samples range from -16384 to
            // 16384.
            data.putShort((short) Math.round(Math.sin(step * i) * 16384));
        }

        // Written aside and renamed, so readers never see a half-written file
        File file = new File(request.getDataDir(), request.getFileName() + ".wnd");
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data.array());
        } catch (IOException e) {
            request.setResultCode(RESULT_FAILED);
            return;
        }
        // A failed rename fails the request without attaching a scene.
        if (temp.renameTo(file)) {
            request.setScene(createScene(request));
        } else {
            request.setResultCode(RESULT_FAILED);
        }
    }

    private SoundScene createScene(GeneratorRequest request) {
        SoundInfo sound = new SoundInfo();
        sound.uid = request.getFileName();
        sound.label = "Tone " + request.getFrequency() + " Hz";
        // The same path render writes to, so a scene built before or after rendering points at the
        // same file.
        sound.file = new File(request.getDataDir(), request.getFileName() + ".wnd").getAbsolutePath();
        SoundScene scene = new SoundScene();
        scene.uid = sound.uid;
        scene.label = sound.label;
        scene.sounds.add(sound);
        return scene;
    }
}
