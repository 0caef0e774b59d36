/*
 * Application entry point that sets up logging, Firebase, ads, localisation, app settings and the
 * shared WhiteNoiseEngine before any screen opens. onCreate configures the engine's static Config
 * flags before obtaining and initialising the engine, then restores the saved volume and balance.
 * Opening remote config calls onAppConfigRefreshed, which refreshes the ad controller before the
 * base class handles the new config. The app rater gets its day and event thresholds last.
 */
package com.zenvira.whitenoise.generator;

import ads.AdMediationController;

import common.AppSettingsProvider;

import android.content.Context;

import com.zenvira.library.AppRater;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.logging.FileLogger;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseCoreApp;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;

public class WhiteNoiseApp extends WhiteNoiseCoreApp {

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so it runs before onCreate.
        support.ContextInstaller.install(this);
    }

    public void refreshAds() {
        AppContext.getAdController().refreshConfig();
    }

    @Override
    synchronized protected void onAppConfigRefreshed() {
        refreshAds();
        super.onAppConfigRefreshed();
    }

    private void onRemoteConfigOpened(boolean activatedFetched) {
        Log.d("WhiteNoiseApp", "Container opened. Setting up app rater.");
        // The activation flag is ignored; every open triggers a full config refresh.
        onAppConfigRefreshed();
    }

    private void setLocalization() {
        String localization = getString(R.string.localization);
        Event.setLocalizationFormat(localization);
    }

    @Override
    public void onCreate() {
        // The file logger is added before super.onCreate so that call's logging can reach it.
        Log.addLogger(new FileLogger(this));
        super.onCreate();

        FirebaseUtils.init(this, false, true);

        // Registers the ad controller before remote config opens, because the refresh path calls
        // AppContext.getAdController().
        AppContext.setAdController(AdMediationController.getInstance(this));
        setLocalization();

        AppSettings settings = AppSettingsProvider.getSettings(this);
        settings.setBooleanForKey("disable_remote_controls", false);
        settings.setBooleanForKey("allow_play_control", true);

        // These static flags are assigned before the engine is obtained and initialised below.
        WhiteNoiseEngine.Config.initSounds = false;
        WhiteNoiseEngine.Config.initTimers = false;
        WhiteNoiseEngine.Config.initAlarms = false;
        WhiteNoiseEngine.Config.enableBGAudio = true;
        WhiteNoiseEngine.Config.enableEngineVolumes = false;
        WhiteNoiseEngine.Config.nativeAudio = true;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Init runs only once, even if the engine was already set up earlier in the process.
        if (!engine.isInitialized()) {
            engine.init();
        }
        engine.setMediaArtBitmap(Utils.getAppIcon(this));
        engine.setMediaArtSize((int) Utils.getPixelsForDensity(this, 256.0f));
        settings.setBooleanForKey("background_audio", true);

        PreferenceStore store = PreferenceStore.defaultStore(this);
        // Falls back to half volume and centre balance when nothing has been stored yet;
        // MediaBarLayout writes these keys.
        float vol = store.getFloat("engine_volume", 0.5f);
        float bal = store.getFloat("engine_balance", 0.0f);
        engine.setVolume(vol);
        engine.setBalance(bal);

        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(this);
        remoteConfig.init(false);
        remoteConfig.openRemoteConfig(this::onRemoteConfigOpened);

        AppRater rater = AppRater.sharedInstance(this);
        rater.setDaysRequired(10);
        rater.setEventsRequired(10);
        rater.setUseRatingActivity(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("WhiteNoiseApp", "WhiteNoiseApp is low on memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("WhiteNoiseApp", "WhiteNoiseApp will be terminated.");
    }
}
