/*
 * Mirrors each log line to android.util.Log and then to every added Logger, in the order they were
 * added, synchronously on the calling thread.
 */
package com.zenvira.library;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes every line to android.util.Log and to each added logger.
 */
public class Log {
    public interface Logger {
        void log(int level, String tag, String message);
    }

    /**
     * Copy-on-write, so a logger can be added while another thread iterates in write, and that
     * loop sees a fixed snapshot.
     */
    private static final List<Logger> loggers = new CopyOnWriteArrayList<>();

    public static void addLogger(Logger logger) {
        loggers.add(logger);
    }

    public static void d(String tag, String msg) {
        write(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        // The stack trace text is appended to the message, so loggers get one ERROR string.
        write(android.util.Log.ERROR, tag, msg + " " + android.util.Log.getStackTraceString(t));
    }

    public static void exception(String tag, String msg, Exception e) {
        e(tag, msg, e);
    }

    private static void write(int level, String tag, String msg) {
        android.util.Log.println(level, tag, msg);
        for (Logger logger : loggers) {
            logger.log(level, tag, msg);
        }
    }
}
