package com.talvoria.pop_player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the screen in landscape while a popup is full size, through a tiny overlay window with a
 * landscape screenOrientation, and lets go when that mode ends.
 */
public class PopupController {
    private final Context context;
    private final WindowManager windowManager;
    private View orientationView;

    public PopupController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void enterFullscreen() {
        if (orientationView != null) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        orientationView = new View(context);
        windowManager.addView(orientationView, params);
    }

    public void exitFullscreen() {
        if (orientationView != null) {
            windowManager.removeView(orientationView);
            orientationView = null;
        }
    }
}
