package unnamed;

/**
 * Placement ids of the settings screen's ads.
 */
public class AdIds {
    public static String interstitialId = "settings_interstitial";
    public static String nativeId = "settings_native";
}
