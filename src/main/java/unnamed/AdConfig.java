package unnamed;

/**
 * Placement id of the gallery's banner.
 */
public class AdConfig {
    public static String bannerPlacementId = "gallery_banner";
}
