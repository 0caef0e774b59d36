/*
 * A Log.Logger that appends each line to app.log in the files dir, stamped with the local time and
 * a one-letter level. The file is opened and closed for every line.
 */
package com.zenvira.library.logging;

import android.content.Context;

import com.zenvira.library.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends "time level tag: message" lines to app.log in the app's files dir.
 */
public class FileLogger implements Log.Logger {
    /**
     * Indexed by the android.util.Log level: VERBOSE 2 gives V through ASSERT 7 giving A, and
     * slots 0 and 1 are padding.
     */
    private static final String LEVELS = "??VDIWEA";

    private final File file;

    public FileLogger(Context context) {
        file = new File(context.getFilesDir(), "app.log");
    }

    @Override
    public synchronized void log(int level, String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + LEVELS.charAt(level) + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Goes straight to android.util.Log, because Log.e would call this logger again.
            android.util.Log.e("FileLogger", "Failed to write log file: " + e.getMessage());
        }
    }
}
