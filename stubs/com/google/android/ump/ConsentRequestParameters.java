// Stands in for Google UMP's ConsentRequestParameters: holds the debug settings.
package com.google.android.ump;

public class ConsentRequestParameters {
    ConsentDebugSettings debugSettings;

    public static class Builder {
        private final ConsentRequestParameters params = new ConsentRequestParameters();

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            params.debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() { return params; }
    }
}
