// Stand-in for the StartApp SDK (not served by any registry; ad services are not rebuilt): it never
// has an ad to show.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public static boolean showAd(Context context) {
        return false;
    }
}
