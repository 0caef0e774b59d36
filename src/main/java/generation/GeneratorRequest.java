/*
 * Carries one render job for `GeneratorEngine` and the outcome the engine records back. The
 * constructor fixes type, tint and a random file name. The caller then sets preview, data
 * directory, frequency and whether to play, and the engine fills in the result code and scene.
 * Every field except type and tint stays mutable. Nothing here checks that the type is one of the
 * two constants.
 */
package generation;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.UUID;

/**
 * What GeneratorEngine renders (type 1 beat, 2 tone) and, once done, its result code and scene.
 */
public class GeneratorRequest {
    public static final int TYPE_BEAT = 1;
    public static final int TYPE_TONE = 2;

    private final int type;
    private final int tintColor;
    private boolean preview;
    private String dataDir;
    // A unique name per request, so a saved sound never overwrites an earlier one
    private String fileName;
    private int resultCode;
    private SoundScene scene;
    private boolean shouldPlay;
    /**
     * Defaults to 440 Hz until `setFrequency` changes it, the value the tests measure in a freshly
     * generated preview.
     */
    private int frequency = 440;

    public GeneratorRequest(int type) {
        this.type = type;
        // Any type other than `TYPE_TONE`, including an unknown number, gets the `beat_` prefix,
        // followed by a random UUID of 36 characters.
        fileName = (type == TYPE_TONE ? "tone_" : "beat_") + UUID.randomUUID();
        // Tones tint with `ColorUtils.LIGHT_BLUE` and every other type with the fixed opaque
        // literal; the tint can't change after construction.
        tintColor = type == TYPE_TONE ? ColorUtils.LIGHT_BLUE : 0xFFFFA726;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setDataDir(String dir) {
        dataDir = dir;
    }

    public String getDataDir() {
        return dataDir;
    }

    /**
     * Overrides the random name from the constructor, so uniqueness then rests on the caller.
     */
    public void setFileName(String name) {
        fileName = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setScene(SoundScene scene) {
        this.scene = scene;
    }

    public SoundScene getScene() {
        return scene;
    }

    public void setShouldPlay(boolean play) {
        shouldPlay = play;
    }

    public boolean shouldPlay() {
        return shouldPlay;
    }

    public int getType() {
        return type;
    }

    public int getTintColor() {
        return tintColor;
    }

    /** The tone's frequency in Hz. */
    public void setFrequency(int hz) {
        frequency = hz;
    }

    public int getFrequency() {
        return frequency;
    }
}
