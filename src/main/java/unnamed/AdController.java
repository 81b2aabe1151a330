/*
 * Singleton around one interstitial. If an ad is loaded, showAd stores the callback, shows the ad
 * and runs the callback on dismissal. If none is loaded, it runs the callback at once and starts
 * loading an ad for the next call. The first showAd therefore never shows an ad. canShowAds
 * returns true for any context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * The app's ad helper. showAd shows a loaded interstitial and calls back when it closes; when none
 * is loaded it calls back at once, so whatever waits on the ad always goes on.
 */
public class AdController {
    private static AdController instance;
    private InterstitialAd interstitialAd;
    /**
     * Holds only one callback; a second showAd while an ad is open replaces it.
     */
    private AdCallback pendingCallback;

    public interface AdCallback {
        void callbackCall();
    }

    public static AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    public static boolean canShowAds(Context context) {
        return true;
    }

    public static boolean shouldShowAd(Activity activity) {
        return canShowAds(activity);
    }

    public void showAd(Activity activity, AdCallback callback) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            pendingCallback = callback;
            interstitialAd.show();
            return;
        }
        // The callback runs before loading starts, so the caller never waits on the network.
        callback.callbackCall();
        loadAd(activity);
    }

    private void loadAd(Activity activity) {
        // Each miss builds a new InterstitialAd, replacing the previous one even if it is still
        // loading.
        interstitialAd = new InterstitialAd(activity, AdIds.interstitialId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (pendingCallback != null) {
                    pendingCallback.callbackCall();
                    // Cleared so that a later dismissal cannot run the same callback twice.
                    pendingCallback = null;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }
}
