/*
 * Holds the Callback base class, whose started and completed hooks do nothing by default.
 */
package com.zenvira.library;

public class BackgroundTask {
    /**
     * A concrete class with empty methods, so callers override only the calls they need. Its
     * methods run on the main thread.
     */
    public static class Callback {
        public void onStarted() {

        }

        public void onCompleted() {

        }
    }
}
