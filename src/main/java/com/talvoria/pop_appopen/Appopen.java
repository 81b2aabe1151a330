/*
 * Gates the popup on its permissions, then starts it for the uri the activity was launched with.
 * On Android M and above, onCreate checks the phone-state and storage permissions. If either is
 * missing it requests both, or, once never-ask-again is stored, offers the app's settings page.
 * Grant results, settings results and the overlay check all lead through checkOverlayPermission
 * into startPopupService once drawing over other apps is allowed. Denials travel through
 * FirstScreen's static flags and the shared PermissionPrefs never-ask-again flag.
 */
package com.talvoria.pop_appopen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talvoria.pop_main.FirstScreen;
import com.talvoria.pop_main.R;
import com.talvoria.pop_main.PermissionPrefs;
import com.talvoria.pop_service.AppopenService;


public class Appopen extends Activity {
    /**
     * Request code for the overlay settings screen; onActivityResult matches it to read the
     * overlay grant again.
     */
    private int overlayRequestCode = 101;
    private int permissionRequestCode = 21;
    /**
     * Holds the never-ask-again flag that decides between the system prompt and sending the user
     * to app settings.
     */
    PermissionPrefs permissionPrefs;
    private int settingsRequestCode = 202;
    AlertDialog.Builder dialogBuilder;
    /**
     * Cleared and refilled on every startPopupService call, so it holds the path of the current
     * launch's uri, or null when the intent carried none.
     */
    public static String dataPath ;

    /**
     * True only when READ_PHONE_STATE is granted; with hasStoragePermission it decides whether the
     * runtime prompt is needed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPhoneStatePermission() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean hasStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Both permissions go in one prompt. The array order matters: onRequestPermissionsResult reads
     * grantResults[0] as storage and grantResults[1] as phone state.
     */
    private void requestStoragePermissions() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

        ActivityCompat.requestPermissions(this, perms, this.permissionRequestCode);
    }

    void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Already allowed means straight to the popup; otherwise the dialog lets the user open the
        // overlay settings, whose result returns to onActivityResult.
        if (Settings.canDrawOverlays(this)) {
            startPopupService();
            return;
        }
        showPermissionDialog(this, "Permission needed", getString(R.string.System_permission_dialog_message));
    }

    void checkPermissions() {
        if (!hasPhoneStatePermission() || !hasStoragePermission()) {
            // After never-ask-again the system prompt no longer appears, so the user is sent to
            // the settings dialog instead of being asked again.
            if (this.permissionPrefs.isNeverAskAgain()) {
                showSettingsDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
                return;
            } else {
                requestStoragePermissions();
                return;
            }
        }
        checkOverlayPermission();
    }

    public void openOverlaySettings() {
        // Does nothing when the grant exists or cannot be asked for; otherwise the result comes
        // back under overlayRequestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            return;
        }
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, this.overlayRequestCode);
    }

    void startPopupService() {
        try {
            // Each launch takes its own intent's data. An intent without data throws here, and the
            // empty catch leaves dataPath null.
            dataPath = null;
            Intent i = getIntent();
            Uri uri = i.getData();
            dataPath = uri.getPath();
        } catch (Exception e) {
        }


        // With no path no service starts, but the activity finishes either way.
        if (dataPath != null) {
            Intent intent = new Intent(this, AppopenService.class);
            startService(intent);


        }
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read again instead of relying on resultCode: granted starts the popup,
        // refused toasts and finishes.
        if (requestCode == this.overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startPopupService();
            } else {
                Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Back from the app details page: with both permissions granted the flow moves on to the
        // overlay check, otherwise the settings dialog appears again, so the loop continues until
        // a grant or Cancel.
        if (requestCode == this.settingsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPhoneStatePermission() && hasStoragePermission()) {
                checkOverlayPermission();
            } else {
                showSettingsDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before checkPermissions, which reads its never-ask-again flag.
        this.permissionPrefs = PermissionPrefs.getInstance();
        super.onCreate(savedInstanceState);
        // Below M permissions are granted at install, so the popup starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            startPopupService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each denial is sorted by shouldShowRequestPermissionRationale. True means a plain
        // denial, recorded in the FirstScreen flag for the toast. False means never-ask-again,
        // which is stored and answered with the settings dialog.
        if (requestCode == this.permissionRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    FirstScreen.writeStorageDenied = true;
                } else {
                    this.permissionPrefs.setNeverAskAgain(true);
                    showSettingsDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
                }
            }
            if (grantResults.length <= 0 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    FirstScreen.readPhoneStateDenied = true;
                } else {
                    this.permissionPrefs.setNeverAskAgain(true);
                    showSettingsDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
                }
            }

            showPermissionResult();


        }
    }


    /**
     * Asks for the draw-over-other-apps permission needed by the popup.
     */
    public void showPermissionDialog(Activity activity, String title, CharSequence msg) {

        // The Cancel-labelled button is set as positive and ends the activity with a toast; the
        // Open Settings-labelled button is the negative one and opens the overlay settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String PositiveText = "Open Settings";
        String NegativeText = "Cancel";

        if (title != null)
            builder.setTitle(title);

        builder.setMessage(msg);
        builder.setPositiveButton(NegativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Toast.makeText(Appopen.this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
                Appopen.this.finish();
            }
        });
        builder.setNegativeButton(PositiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Appopen.this.openOverlaySettings();


            }
        });
        // Back and outside taps do not close it, so the flow moves on only through a button.
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Permission Settings Page from Android Settings
     */
    public void showSettingsDialog(Activity activity, String title, CharSequence msg) {

        dialogBuilder = new AlertDialog.Builder(activity);
        String PositiveText = "Open Settings";
        String NegativeText = "Cancel";

        if (title != null)
            dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(NegativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Appopen.this.finish();
            }
        });
        dialogBuilder.setNegativeButton(PositiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Its result returns under settingsRequestCode, where both permissions are checked
                // again.
                Appopen.this.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", Appopen.this.getPackageName(), null)), Appopen.this.settingsRequestCode);

            }
        });
        dialogBuilder.setCancelable(false);
        try {
            dialogBuilder.show();
        } catch (Exception e) {
        }


    }


    /**
     * Turns the denial flags into one toast and finishes. The combined case is tested first so two
     * denials give a single message. For example, storage denied with phone state granted sets
     * only writeStorageDenied and gives the Write Storage toast. With no plain denial and no
     * never-ask-again, the overlay check follows; with never-ask-again the open settings dialog
     * drives the next step.
     */
    Void showPermissionResult() {
        Log.e("ToastShow", "ToastShow Write_storage_granted==" + FirstScreen.writeStorageDenied + " Read_State_granted==" + FirstScreen.readPhoneStateDenied);
        if (FirstScreen.writeStorageDenied && FirstScreen.readPhoneStateDenied) {
            Toast.makeText(this, "Video Popup needs Read Phone State and  Write Storage Permissions to work.", Toast.LENGTH_LONG).show();
            finish();
        } else if (FirstScreen.readPhoneStateDenied) {
            Toast.makeText(this, "Video Popup needs Read Phone State Permission to work.", Toast.LENGTH_LONG).show();
            finish();
        } else if (FirstScreen.writeStorageDenied) {
            Toast.makeText(this, "Video Popup needs Write Storage Permission to work.", Toast.LENGTH_LONG).show();
            finish();
        } else if (!this.permissionPrefs.isNeverAskAgain()) {
            checkOverlayPermission();
        }
        // Cleared after every result so a later prompt starts from a clean state.
        FirstScreen.writeStorageDenied = false;
        FirstScreen.readPhoneStateDenied = false;
        return null;

    }


}
