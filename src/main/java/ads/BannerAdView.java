/*
 * Shows a banner loaded through AdMobHelper or AppLovinHelper, picked by the mediation provider,
 * and falls back to an app image when no banner arrives. Each load runs on the main looper and
 * gets an id from the request counter, so a stale result is dropped. A kept result replaces the
 * previous banner, tells the listener it loaded or failed, and schedules the next load after
 * REFRESH_MILLIS. pause stops that cycle and resume restarts it, while clearAd drops the banner
 * and any result still in flight.
 */
package ads;

import admob.AdMobHelper;
import applovin.AppLovinHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;

import java.util.Locale;

/**
 * Holds the banner of the selected mediation provider or, when none loads, the app's default banner image.
 */
public class BannerAdView extends FrameLayout {
    /** A loaded banner refreshes itself after this long unless paused. */
    static final long REFRESH_MILLIS = 30000;

    public interface BannerListener {
        void onBannerLoaded(BannerAdView view);
        void onBannerFailed(BannerAdView view, Bundle errorBundle);
        void onBannerClicked(BannerAdView view);
        void onBannerCollapsed(BannerAdView view);
        void onBannerExpanded(BannerAdView view);
        void onDefaultBannerClicked(BannerAdView view);
    }

    /**
     * Bound to the main looper, so loads and refreshes run on the UI thread whichever thread calls
     * loadAd.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so a single removeCallbacks cancels whichever load or refresh is
     * waiting.
     */
    private final Runnable loader = this::load;
    private BannerListener listener;
    private MediationProvider provider = MediationProvider.NONE;
    private String bannerType = "banner";
    private String adMobAdUnitId = "";
    private String maxAdUnitId = "";
    private int appBannerResId;
    private boolean appBannerEnabled = true;
    private boolean amazonEnabled;
    private boolean debug;
    private TextView debugLabel;
    private View adView;
    private ImageView appBannerView;
    private boolean paused;
    /** Counts loads, so a result of a cleared or replaced load is dropped. */
    private int request;

    public BannerAdView(Context context) { super(context); }

    public void setDebug(boolean debug) { this.debug = debug; }
    public void setDebugLabel(TextView label) { debugLabel = label; }
    public void setBannerAdListener(BannerListener listener) { this.listener = listener; }
    public void setBannerType(String type) { bannerType = type; }
    public void setAdMobAdUnitId(String id) { adMobAdUnitId = id; }
    public void setMaxAdUnitId(String id) { maxAdUnitId = id; }
    public void setAppBannerImage(int resId) { appBannerResId = resId; }
    public void setMediationProvider(MediationProvider provider) { this.provider = provider; }
    public void setAmazonEnabled(boolean enabled) { amazonEnabled = enabled; }

    public void setAdBackground(int resId) {
        // An id of 0 keeps the current background.
        if (resId != 0) {
            setBackgroundResource(resId);
        }
    }

    public void setAppBannerEnabled(boolean enabled) {
        appBannerEnabled = enabled;
        updateAppBanner();
    }

    /** Loads a banner after the delay, replacing a load still waiting. */
    public void loadAd(long delayMillis) {
        handler.removeCallbacks(loader);
        handler.postDelayed(loader, delayMillis);
    }

    private void load() {
        // The id is captured in the callback, and a later load or clearAd bumps request, so
        // onLoaded then ignores this result.
        int id = ++request;
        if (provider == MediationProvider.ADMOB) {
            AdMobHelper.loadBanner(getContext(), adMobAdUnitId, (banner, error) -> onLoaded(id, banner, error));
        } else if (provider == MediationProvider.MAX) {
            AppLovinHelper.loadBanner(getContext(), maxAdUnitId, (banner, error) -> onLoaded(id, banner, error));
        } else {
            // With no provider the failure arrives synchronously, so the app image is shown and a
            // refresh is still scheduled.
            onLoaded(id, null, "No mediation provider.");
        }
    }

    private void onLoaded(int id, View banner, String error) {
        if (id != request) {
            return;
        }
        // The old banner goes first, so a failure after a success leaves no stale ad attached.
        removeAdView();
        if (banner != null) {
            adView = banner;
            banner.setOnClickListener(v -> listener.onBannerClicked(this));
            // The height follows the banner type: 50 dp at density 3 gives 150 px.
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, getAdRequestHeightPixels(), Gravity.CENTER));
        } else if (appBannerView == null && appBannerResId != 0) {
            appBannerView = new ImageView(getContext());
            appBannerView.setImageResource(appBannerResId);
            appBannerView.setOnClickListener(v -> listener.onDefaultBannerClicked(this));
            addView(appBannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The app image shows only when it is enabled and no network banner is attached.
        updateAppBanner();
        if (debug && debugLabel != null) {
            debugLabel.setText(getMediationProviderName() + (amazonEnabled ? " amazon " : " ") + getBannerName()
                    + ": " + (banner != null ? "loaded" : error));
        }
        if (banner != null) {
            listener.onBannerLoaded(this);
        } else {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("message", error);
            listener.onBannerFailed(this, errorBundle);
        }
        // The listener may have paused the banner.
        if (!paused) {
            loadAd(REFRESH_MILLIS);
        }
    }

    private void removeAdView() {
        if (adView != null) {
            removeView(adView);
            adView = null;
        }
    }

    private void updateAppBanner() {
        if (appBannerView != null) {
            appBannerView.setVisibility(appBannerEnabled && adView == null ? VISIBLE : GONE);
        }
    }

    public boolean isLoaded() { return adView != null; }

    public void clearAd() {
        // Bumping request makes onLoaded drop a load already in flight, so its late banner is
        // never added.
        request++;
        handler.removeCallbacks(loader);
        removeAdView();
        updateAppBanner();
    }

    public void pause() {
        paused = true;
        // request is not bumped here, so a load already sent still delivers, and onLoaded then
        // skips the refresh because paused is set.
        handler.removeCallbacks(loader);
    }

    /** Restarts the refresh, or the load, that pause stopped. */
    public void resume() {
        if (paused) {
            paused = false;
            // A loaded banner waits a full 30 s before refreshing, while with none loaded the load
            // starts at once.
            loadAd(isLoaded() ? REFRESH_MILLIS : 0);
        }
    }

    /** The ad unit id the current provider requests. */
    public String getBannerName() {
        // Every provider but ADMOB, NONE included, reports the MAX id.
        return provider == MediationProvider.ADMOB ? adMobAdUnitId : maxAdUnitId;
    }

    public String getMediationProviderName() {
        // ADMOB gives "admob", and Locale.US keeps the lowercasing the same in every device
        // locale.
        return provider.name().toLowerCase(Locale.US);
    }

    /** Height in dp of the banner type. */
    public int getAdRequestHeight() {
        // Unknown types, including the default "banner", fall through to 50 dp.
        switch (bannerType) {
            case "large_banner": return 100;
            case "leaderboard": return 90;
            case "medium_rectangle": return 250;
            default: return 50;
        }
    }

    public int getAdRequestHeightPixels() {
        return (int) Utils.getPixelsForDensity(getContext(), getAdRequestHeight());
    }
}
