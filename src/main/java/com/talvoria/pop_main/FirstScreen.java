/*
 * Sets up the launch screen and routes its three buttons: popup, full screen and settings.
 * onCreate switches the reminder on, resets its day count and starts CheckRecentRun. It then asks
 * for storage and phone-state permissions in one request if either is missing. The popup button
 * needs overlay permission; without it, the system settings page opens and onActivityResult checks
 * again on return. Both gallery buttons go through openGallery, which saves flag and input type in
 * InputSettings and then sends the same values, plus the mode, to GalleryActivityNew.
 */
package com.talvoria.pop_main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_setting.CheckRecentRun;
import com.talvoria.pop_setting.SettingsStore;
import com.talvoria.pop_setting.textVideoSubtitileActivity;

import unnamed.InputSettings;

/**
 * The launcher: asks for the permissions, starts the reminder and offers videos in a popup, videos
 * full screen and the settings.
 */
public class FirstScreen extends Activity {
    /**
     * Set by Appopen when a permission was plainly denied, and read back there.
     */
    public static boolean writeStorageDenied = false;
    public static boolean readPhoneStateDenied = false;
    /**
     * Request code for the permission request made in onCreate.
     */
    private int permissionRequestCode = 21;
    /**
     * Request code of the overlay settings screen; onActivityResult only reacts to results that
     * carry this code.
     */
    private int overlayRequestCode = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_screen);

        // The reminder counts the days since the app last ran.
        SettingsStore settings = SettingsStore.getInstance(this);
        settings.setEnabled(true);
        // The day count restarts at zero on every launch, because starting this screen counts as a
        // run.
        settings.setDayCount(0);
        startService(new Intent(this, CheckRecentRun.class));

        // Runtime permissions exist only from API 23 (M); older versions grant them at install, so
        // no dialog is shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are asked for together, even when only one of them is missing.
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
            ActivityCompat.requestPermissions(this, perms, permissionRequestCode);
        }

        findViewById(R.id.popup_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below M, overlays need no runtime grant, and the short-circuit keeps
                // canDrawOverlays, an API 23 call, from running there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(FirstScreen.this)) {
                    openGallery("popupmode");
                } else {
                    // The "package:" URI opens this app's own overlay page. Returning from it
                    // lands in onActivityResult with overlayRequestCode.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), overlayRequestCode);
                }
            }
        });
        findViewById(R.id.fullscreen_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery("fullscreen");
            }
        });
        findViewById(R.id.settings_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstScreen.this, textVideoSubtitileActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the popup button's else branch uses this code, and that branch runs only on M and
        // above. That makes the direct canDrawOverlays call safe here. resultCode is ignored; the
        // permission itself decides.
        if (requestCode == overlayRequestCode) {
            if (Settings.canDrawOverlays(this)) {
                openGallery("popupmode");
            } else {
                Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The popups reopen the gallery with the flag and input type saved here.
     */
    private void openGallery(String fullscreenMode) {
        InputSettings inputSettings = InputSettings.getInstance(this);
        // Both values are committed before being read back on the next lines, so the extras always
        // equal "single" and "video".
        inputSettings.setFlag("single");
        inputSettings.setInputType("video");
        Intent intent = new Intent(this, GalleryActivityNew.class);
        intent.putExtra("flag", inputSettings.getFlag());
        intent.putExtra("inputType", inputSettings.getInputType());
        // Either "popupmode" or "fullscreen"; the gallery uses it to choose how the picked video
        // plays.
        intent.putExtra("fullscreenmode", fullscreenMode);
        startActivity(intent);
    }
}
