/*
 * Networks a banner can load from; with NONE, BannerAdView shows only its app image.
 */
package ads;

public enum MediationProvider {
    NONE, ADMOB, MAX
}
