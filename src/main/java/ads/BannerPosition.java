/*
 * Where a banner sits on the screen: above or below the content.
 */
package ads;

public enum BannerPosition {
    TOP, BOTTOM
}
