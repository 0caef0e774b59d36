package ads;

import applovin.AppLovinHelper;
import admob.AdMobHelper;
import amazon.AmazonHelper;
import facebook.FacebookHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

/**
 * Wraps the ad mediation providers behind a single interface.
 */
public class AdMediationController implements AdController, BannerAdView.BannerListener {

    /**
     * Log tag shared by the static SDK callbacks as well as the instance methods.
     */
    private static final String TAG = "AdMediationController";

    private final Context context;
    /**
     * Holds the first controller built; every later getInstance call returns it, whatever context
     * is passed then.
     */
    private static AdController instance;
    private final Bundle config = new Bundle();
    private boolean debugEnabled = false;
    /**
     * Starts as NONE so the first switchMediation call never matches and always initializes an
     * SDK.
     */
    private MediationProvider mediationProvider = MediationProvider.NONE;
    private MediationProvider defaultMediation;
    private BannerPosition bannerPosition = BannerPosition.BOTTOM;
    private View.OnClickListener bannerClickListener;
    private BannerAdView bannerView;
    private TextView debugLabel;
    private int bannerTag = 0;
    /**
     * 0 means no per-session cap; only a positive value pauses the banner in onBannerLoaded.
     */
    private int maxAdsPerSession = 0;
    private int shownAdCount = 0;

    // Singleton access
    public static synchronized AdController getInstance(Context context) {
        // Only the context from the first call is kept; later context arguments are ignored.
        if(instance == null) {
            instance = new AdMediationController(context);
        }
        return instance;
    }

    private AdMediationController(Context context) {
        if(context == null) throw new IllegalArgumentException("Context must not be null.");
        this.context = context;
        // ADMOB stays the fallback unless the service menu or "ads_mediation" names another
        // provider.
        setDefaultMediation(MediationProvider.ADMOB);
    }

    @Override
    public void init(Context context, Bundle appConfig) {
        // Merges into the existing bundle: repeated init calls overwrite matching keys and keep
        // the rest. A non-empty config is what refreshConfig and isInitialized check for.
        if(appConfig != null) config.putAll(appConfig);
        Log.i(TAG, "Init AdMediationController with Ad Versions: " + getAdVersions() + " AppConfig: " + Utils.bundleToString(config));

        FacebookHelper.init();

        // Select a mediation provider setup for the kind of ads we'll be requesting
        String mediation = getMediationName();
        // The comparison is exact and case-sensitive; any other name, including unknown remote
        // values, selects MAX.
        if("admob".equals(mediation)) {
            switchMediation(context, MediationProvider.ADMOB);
        }
        else {
            switchMediation(context, MediationProvider.MAX);
        }

        // Get any easy remote overrides
        refreshConfig();
    }

    /**
     * Resolution order: service menu "admob" or "max", then a non-empty "ads_mediation" from
     * remote config or local config, then the name of defaultMediation. Any other service menu
     * value, such as "default", falls through.
     */
    private String getMediationName() {
        String defaultName = "max";
        if(defaultMediation == MediationProvider.ADMOB) {
            defaultName = "admob";
        }

        // Attempt to override the default from service menu
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if(prefs != null) {
            String mediation = prefs.getString("service_banner_mediation", "default");
            if("admob".equals(mediation)) {
                Log.d(TAG, "Using admob banner mediation as configured in service menu.");
                return "admob";
            }
            else if("max".equals(mediation)) {
                Log.d(TAG, "Using AppLovin banner mediation as configured in service menu.");
                return "max";
            }
        }

        // Try to pull a remote config
        String remoteCfg = getRemoteString("ads_mediation");
        // The remote value is returned as is, without checking it against known names.
        if(!TextUtils.isEmpty(remoteCfg)) {
            defaultName = remoteCfg;
        }
        Log.d(TAG, "Using " + defaultName + " banner mediation as configured remotely.");

        // Use configured default, or apply remote override
        return defaultName;
    }

    public void setDefaultMediation(MediationProvider provider) {
        defaultMediation = provider;
    }


    @Override
    public void refreshConfig() {
        // Does nothing until init has supplied a non-empty config.
        if(config != null && !config.isEmpty()) {

            RemoteConfigHelper firebase = RemoteConfigHelper.sharedInstance(context);

            // Get max ads remote
            maxAdsPerSession = firebase.intForKey("ads_max", 0);
            // Every refresh restarts the session count, so the cap counts again from zero.
            shownAdCount = 0; // Reset shown ad count

            // Select a mediation provider from configured name
            String mediation = getMediationName();
            if("admob".equals(mediation)) {
                switchMediation(context, MediationProvider.ADMOB);
            }
            else { // Default value
                switchMediation(context, MediationProvider.MAX);
            }

            // Select the banner position in our app. Some apps display their banner at the top
            bannerPosition = "top".equals(firebase.stringForKey("ads_position", "bottom")) ? BannerPosition.TOP : BannerPosition.BOTTOM;

            // Check if amazon is configured
            if(isAmazonEnabled()) {
                enableAmazon();
            }
            else {
                disableAmazon();
            }

            // We can also reload the banner based on configuration changing
            BannerAdView bannerView = this.bannerView;
            if(bannerView != null) {

                // Update the current mediation used for the banner anytime we refresh the config
                bannerView.setMediationProvider(mediationProvider);

                // Load a banner if none is loaded yet
                if(!bannerView.isLoaded()) {
                    // A banner that already has an ad keeps it; only an unloaded banner is asked
                    // to load.
                    bannerView.loadAd(0);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Reads the field once so the null check and the call use the same view.
        BannerAdView bannerView = this.bannerView;
        if(bannerView != null) {
            bannerView.pause();
        }
    }

    @Override
    public void onResume() {
        BannerAdView bannerView = this.bannerView;
        if(bannerView != null) {
            bannerView.resume();
        }
    }

    /**
     * SDK init runs only when the provider changes. Switching away and back initializes that SDK
     * again. Config values are read at the time of the switch.
     */
    private void switchMediation(Context context, MediationProvider mediation) {
        // Fall back to context we own
        if(context == null) context = this.context;

        // Already initialized with this mediation
        if(mediationProvider == mediation) {
            return;
        }

        mediationProvider = mediation;

        // Initialize the SDK of the selected mediation
        switch(mediationProvider) {

            case ADMOB:

                // Bundle.getString returns null for a missing key. Lookup order is banner, then
                // native, then interstitial id; if all three are missing or empty, the
                // interstitial lookup result is passed on.
                String bannerId = config.getString("admob_banner_id");

                // Fall back to the native and then the interstitial ad unit id
                if(TextUtils.isEmpty(bannerId)) {
                    bannerId = config.getString("admob_native_id");

                    if(TextUtils.isEmpty(bannerId)) {
                        bannerId = config.getString("admob_interstitial_id");
                    }
                }

                // A missing key reads as false.
                boolean autoConsent = config.getBoolean("app_auto_consent");
                AdMobHelper.init(context, bannerId, autoConsent, AdMediationController::onAdMobInitialized);
                break;

            // NONE and any other value share the MAX branch.
            default:
            case MAX:

                AppLovinHelper.init(context, config.getBoolean("app_auto_consent"), AdMediationController::onAppLovinInitialized);
                break;
        }
    }

    private static void onAdMobInitialized() {
        Log.i(TAG,"Init AdMediationController: finished initializing AdMob SDK. Ready to serve ads.");
    }



    private static void onAppLovinInitialized() {
        Log.i(TAG,"Init AdMediationController: finished initializing AppLovin SDK. Ready to serve ads.");
    }

    @Override
    public boolean isInitialized() {
        // Reports false before init with a non-empty config, whatever state the SDKs are in.
        if(config == null || config.isEmpty()) {
            return false;
        }

        if(mediationProvider == MediationProvider.ADMOB) {
            return AdMobHelper.isInitialized();
        }

        // Any provider other than ADMOB reports the AppLovin state.
        return AppLovinHelper.isInitialized();
    }

    @Override
    public boolean isPrivacyOptionsRequired() {
        return ConsentUtils.isPrivacyOptionsRequired(context);
    }

    @Override
    public void showPrivacyForm() {
        if(mediationProvider == MediationProvider.ADMOB) {
            // AdMob gets the current top activity, not one passed by the caller.
            AdMobHelper.showPrivacyForm(AppContext.getTopActivity());
        }
        else {
            AppLovinHelper.showPrivacyForm();
        }
    }

    @Override
    public void showPrivacyOptions(final Activity activity) {
        ConsentUtils.showPrivacyOptionsForm(activity);
    }

    public String getAdVersions() {
        String alName = AppLovinHelper.getVersion();
        String amazonName = AdRegistration.getVersion();
        String admobName = AdMobHelper.getVersion();
        String metaName = FacebookHelper.getVersion();
        // Locale.US keeps the format independent of the device locale. The result looks like "al:
        // A go: B fb: C az: D " and ends with a space.
        return String.format(Locale.US, "al: %s go: %s fb: %s az: %s ", alName, admobName, metaName, amazonName);
    }

    @Override
    public void setBannerEnabled(boolean enabled) {
        BannerAdView bannerView = this.bannerView;
        if(bannerView != null) {
            bannerView.setAppBannerEnabled(enabled);
        }
    }

    public boolean hasBannerView() {
        return bannerView != null;
    }

    public View getBannerView() {
        return bannerView;
    }

    /**
     * At most one banner view exists; later calls only log. The view is built with the context
     * passed here and reused for every later container.
     */
    public void initBannerAd(Context context) {

        // Already has a view that we should use
        if(bannerView != null) {
            Log.w(TAG, "Called initBannerAd while BannerAdView is already initialized.");
            return;
        }

        // Increment an internal counter of the number of banners we've created
        // so we can tag it for debugging
        bannerTag++;
        Log.d(TAG, "Creating BannerAdView with tag: " + bannerTag);

        // Build configuration details from startup
        String adMobId = config.getString("admob_banner_id", "");
        String maxId = config.getString("max_banner_id", "");
        int defaultResId = config.getInt("app_banner_default_resource_id", 0);
        int bgResId = config.getInt("app_banner_background_resource_id", 0);
        String bannerType = config.getString("banner_type", "banner");

        // Create the banner view and apply the configuration
        bannerView = new BannerAdView(context);
        bannerView.setDebug(debugEnabled);                  // Set the current debug state
        bannerView.setDebugLabel(debugLabel);               // Set any debug label we have
        bannerView.setTag(bannerTag);                       // Tag the view with its creation counter
        bannerView.setBannerAdListener(this);               // We will always be a listener of internal events
        bannerView.setBannerType(bannerType);               // What banner type does the app want
        bannerView.setAdMobAdUnitId(adMobId);               // AdMob banner unit id from configuration
        bannerView.setMaxAdUnitId(maxId);                   // AppLovin MAX unit id from configuration
        bannerView.setAdBackground(bgResId);                // What background drawable to use when displaying the view
        bannerView.setAppBannerImage(defaultResId);         // What resource id our default banner is
        bannerView.setMediationProvider(mediationProvider); // Update the provider from controller

        // Check if amazon is enabled
        if(isAmazonEnabled()) {
            enableAmazon();
        }

        // Start loading the banner without delay
        bannerView.loadAd(0);
    }

    @Override
    public void reloadBanner() {
        if(bannerView != null) {
            // Drops the current ad before queuing a delayed load. Without a banner view this does
            // nothing.
            bannerView.clearAd();
            bannerView.loadAd(2000);
        }
    }

    @Override
    public void removeBannerFromParent() {
        if(!hasBannerView()) {
            return;
        }
        View view = getBannerView();
        if(view == null) {
            return;
        }
        ViewGroup parentView = (ViewGroup) view.getParent();
        if(parentView != null) {
            Log.i(TAG, "Removing banner from parent: " + parentView);
            parentView.removeView(view);
        }
    }

    @Override
    public void showBanner(ViewGroup container, int containerId) {

        // With no container, no banner is created either.
        if(container == null) {
            return;
        }

        // Get the view and see if it's a BannerAdView
        if(!hasBannerView()) {
            // The first container's context is used for the single banner view.
            initBannerAd(container.getContext());
        }

        // Attach the view to the parent we're given
        View view = getBannerView();
        if(!(view instanceof BannerAdView)) {
            return;
        }

        // Check if the view is already attached to a parent
        ViewParent parent = view.getParent();
        // Only a direct child of this exact container matches. A banner sitting in a nested ad
        // container of the same layout is detached and added again below.
        if(parent != null && parent == container) {
            Log.w(TAG, "Already showing banner on parent view.");
            return;
        }

        // If we get this far then remove the banner from the current parent
        removeBannerFromParent();

        // Add the banner to the parent if we can find a valid container
        if(!addBannerToContainer(container, containerId, view)) {

            // No matching container was found, so try adding it to a LinearLayout directly
            addBannerToLinearLayout(container, view);
        }
    }

    @Override
    public void onBannerLoaded(BannerAdView view) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", view.getBannerName());
        args.putString("provider", view.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_loaded", args);

        // Track the number of banners that have been shown in the current session
        shownAdCount++;

        // If the max ad count has been reached then pause the banner and reset the count
        if(maxAdsPerSession > 0 && shownAdCount >= maxAdsPerSession) {
            Log.i(TAG, "Max ads reached: " + shownAdCount);
            view.pause();
            shownAdCount = 0;
        }
    }

    @Override
    public void onBannerFailed(BannerAdView view, Bundle errorBundle) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", view.getBannerName());
        args.putString("provider", view.getMediationProviderName());
        args.putString("error", Utils.bundleToString(errorBundle));
        TMAnalytics.logEvent("ad_banner_failed", args);
    }

    @Override
    public void onBannerClicked(BannerAdView view) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", view.getBannerName());
        args.putString("provider", view.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_clicked", args);
    }

    @Override
    public void onBannerCollapsed(BannerAdView view) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", view.getBannerName());
        args.putString("provider", view.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_collapsed", args);
    }

    @Override
    public void onBannerExpanded(BannerAdView view) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", view.getBannerName());
        args.putString("provider", view.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_expanded", args);
    }

    @Override
    public void onDefaultBannerClicked(BannerAdView view) {
        // Analytic tracking
        Bundle args = new Bundle();
        args.putString("name", "AppDefaultBanner");
        args.putString("provider", view.getMediationProviderName());
        TMAnalytics.logEvent("ad_default_clicked", args);

        // If we have a click listener always fire it instead of
        // the default behavior
        if(bannerClickListener != null) {
            bannerClickListener.onClick(view);
        }
        else {
            // Handle the upgrade click
            String upgradeUrl = config.getString("app_banner_upgrade_url", "");
            // A missing or empty value makes the click do nothing beyond the analytics event.
            if(upgradeUrl != null && upgradeUrl.length() > 0) {
                Utils.openURL(context, upgradeUrl);
            }
        }
    }

    /**
     * A key present in remote config wins, even when its value is false. Otherwise the local
     * config is used, and a missing key there reads as false.
     */
    public boolean isRemoteFlagEnabled(String key) {
        RemoteConfigHelper firebase = RemoteConfigHelper.sharedInstance(context);
        if(firebase.containsKey(key)) {
            return firebase.boolForKey(key, false);
        }
        return config.getBoolean(key, false);
    }

    /**
     * Same precedence as isRemoteFlagEnabled; "" when neither source has the key.
     */
    public String getRemoteString(String key) {
        RemoteConfigHelper firebase = RemoteConfigHelper.sharedInstance(context);
        if(firebase.containsKey(key)) {
            return firebase.stringForKey(key, "");
        }
        return config.getString(key, "");
    }

    /**
     * Container search order is the explicit id, then "fragmentAdContainer", then the top or
     * bottom container for the current position, then "adContainer". The first match wins.
     */
    private boolean addBannerToContainer(ViewGroup parent, int containerResId, View banner) {
        if(parent == null || banner == null) {
            return false;
        }

        // Used only for log messages.
        String containerName = "" + containerResId;
        ViewGroup containerView = null;

        // First check for an explicit container
        if(containerResId != 0) {
            containerView = parent.findViewById(containerResId);
        }

        // Check if the fragment exposes a standard container
        if(containerView == null) {
            containerName = "fragmentAdContainer";
            containerView = findContainer(parent, "fragmentAdContainer");
        }

        // Check for a container matching the banner position
        if(containerView == null) {
            containerName = bannerPosition == BannerPosition.TOP ? "adContainerTop" : "adContainerBottom";
            containerView = findContainer(parent, containerName);
        }

        // Fall back to the standard banner id for compatibility
        if(containerView == null) {
            containerName = "adContainer";
            containerView = findContainer(parent, "adContainer");
        }

        // If we found a container then we can add this view to it
        if(containerView != null) {
            Log.i(TAG, "Adding banner to ViewGroup with id: " + containerName);
            // A failure inside this block is logged and returns false, so showBanner then tries
            // the LinearLayout path.
            try {
                containerView.addView(banner);
                containerView.setVisibility(View.VISIBLE);

                // Resize the container after layout so the ad size is known
                ViewGroup foundContainer = containerView;
                // Posted so that it runs after the current layout pass.
                containerView.post(() -> adjustViewSize(banner, foundContainer));
                return true;
            }
            catch(Exception ex) {
                Log.e(TAG, "Failed to add banner to container: " + ex.getMessage());
            }
        }
        else {
            Log.w(TAG, "Couldn't find ad container within layout for id: " + containerName);
        }

        return false;
    }

    /**
     * Only a BannerAdView is resized; any other view is ignored.
     */
    private static void adjustViewSize(View view, ViewGroup container) {
        BannerAdView adView = null;
        if(view instanceof BannerAdView) {
            adView = (BannerAdView) view;
        }
        else {
            return;
        }

        int adHeight = adView.getAdRequestHeightPixels();
        int top = container.getPaddingTop();
        int bottom = container.getPaddingBottom();
        // Example: a 150 px ad in a container with padding 8 top and 8 bottom gives a minimum
        // height of 166 px.
        int minHeight = top + adHeight + bottom;

        // Apply requested height to the parent view so that banner is visible
        if(container.getMinimumHeight() != minHeight) {
            String sizingStr = String.format(Locale.US,
                    "Adjusting view for ad sizing: ad: %d top: %d bottom: %d min: %d",
                    adHeight, top, bottom, minHeight);
            Log.i(TAG, sizingStr);
            container.setMinimumHeight(minHeight);
        }

        // Keep the banner's own minimum height in line with the requested ad height
        if(adView.getMinimumHeight() != adHeight) {
            adView.setMinimumHeight(adHeight);
        }
    }

    /**
     * Only a vertical LinearLayout is accepted; every other parent returns false and the banner is
     * not added.
     */
    private boolean addBannerToLinearLayout(ViewGroup parent, View banner) {
        if(parent == null || banner == null || !(parent instanceof LinearLayout)) {
            return false;
        }

        LinearLayout linearLayout = (LinearLayout) parent;
        int orientation = linearLayout.getOrientation();
        if(orientation == LinearLayout.HORIZONTAL) {
            Log.w(TAG, "Adding banner to LinearLayout with HORIZONTAL orientation is not supported.");
            return false;
        }

        // getHeight is 0 before the view has been laid out, which is the usual case here.
        int height = banner.getHeight();
        if(height <= 0) {

            // Defer to the BannerAdView API if the actual height is not loaded at call time
            if(banner instanceof BannerAdView) {
                BannerAdView adView = (BannerAdView) banner;
                height = adView.getAdRequestHeightPixels();
            }

            // Default to a standard banner height
            else {
                // Fallback for views that are not a BannerAdView: 52, scaled for screen density.
                height = (int) Utils.getPixelsForDensity(context, 52.0F);
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.gravity = Gravity.CENTER;

        // Index 0 puts the banner first (top); -1 appends it as the last child (bottom).
        int index = bannerPosition ==  BannerPosition.TOP ? 0 : -1;

        linearLayout.addView(banner, index, layoutParams);

        return true;
    }

    /**
     * If Amazon APS is not available, this behaves exactly like disableAmazon. Only ids that are
     * non-empty in config replace the current ones.
     */
    private void enableAmazon() {

        // Check whether Amazon APS can be used with this configuration
        if(!AmazonHelper.isAvailable(context, config)) {
            disableAmazon();
            return;
        }

        // Configure the BannerAdView to use Amazon APS
        BannerAdView bannerView = this.bannerView;
        if(bannerView != null) {
            Log.d(TAG, "Enabling Amazon APS for BannerAdView.");
            bannerView.setAmazonEnabled(true);

            // Change the ad unit id's from our config string
            String id = config.getString("amazon_max_banner_id");
            if(id != null && id.length() > 0) {
                Log.d(TAG, "Switching MAX ad unit id for amazon.");
                bannerView.setMaxAdUnitId(id);
            }

            // Change the ad unit id's from our config string
            String admobId = config.getString("amazon_admob_banner_id");
            if(admobId != null && admobId.length() > 0) {
                Log.d(TAG, "Switching AdMob ad unit id for amazon.");
                bannerView.setAdMobAdUnitId(admobId);
            }
        }
    }

    /**
     * Restores the non-Amazon ids. A missing or empty key leaves the id that is already set.
     */
    private void disableAmazon() {
        // Configure the BannerAdView to not use Amazon APS
        BannerAdView bannerView = this.bannerView;
        if(bannerView != null) {

            Log.d(TAG, "Disabling Amazon APS for BannerAdView.");
            bannerView.setAmazonEnabled(false);

            // Change the ad unit id's from our config string
            String id = config.getString("max_banner_id");
            if(id != null && id.length() > 0) {
                Log.d(TAG, "Switching MAX ad unit id for non-amazon.");
                bannerView.setMaxAdUnitId(id);
            }

            // Change the ad unit id's from our config string
            String admobId = config.getString("admob_banner_id");
            if(admobId != null && admobId.length() > 0) {
                Log.d(TAG, "Switching Admob ad unit id for non-amazon.");
                bannerView.setAdMobAdUnitId(admobId);
            }
        }
    }

    /**
     * Either source turns Amazon on; the remote flag cannot turn off a service menu override.
     */
    private boolean isAmazonEnabled() {

        // Always check service menu option first to allow for testing
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        boolean serviceEnabled = prefs != null && prefs.getBoolean("service_banner_amazon", false);
        boolean remoteEnabled = isRemoteFlagEnabled("ads_amazon_publishing");
        return serviceEnabled || remoteEnabled;
    }

    /**
     * Resolves the id name through resources at runtime. Returns null for a null or empty name, an
     * unknown id, or no matching view.
     */
    private ViewGroup findContainer(ViewGroup parent, String containerName) {
        if(parent == null || containerName == null || containerName.length() == 0) {
            return null;
        }
        int containerResId = Utils.getResourceIdentifier(parent.getContext(), containerName, "id");
        if(containerResId != 0) {
            return parent.findViewById(containerResId);
        }
        return null;
    }
}
