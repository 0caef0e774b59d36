// Stands in for Google UMP's ConsentDebugSettings: holds the debug geography.
package com.google.android.ump;

import android.content.Context;

/**
 * Keeps only the debug geography; the builder ignores its context.
 */
public class ConsentDebugSettings {
    public static class DebugGeography { public static final int DEBUG_GEOGRAPHY_EEA = 1; }

    int geography;

    public static class Builder {
        private final ConsentDebugSettings settings = new ConsentDebugSettings();

        public Builder(Context context) { }

        public Builder setDebugGeography(int geography) {
            settings.geography = geography;
            return this;
        }

        public ConsentDebugSettings build() { return settings; }
    }
}
