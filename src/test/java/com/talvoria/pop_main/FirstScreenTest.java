/*
 * Robolectric tests for FirstScreen, each run on a freshly set-up activity after
 * TestState.reset(), checking what the activity launches by reading its shadow. The first test
 * covers what happens at start-up (the permission request, the reminder service and the enabled
 * setting) and the intents sent by the fullscreen and settings buttons. The second checks that the
 * popup button passes through the overlay-permission screen before the gallery when drawing over
 * other apps is not allowed.
 */
package com.talvoria.pop_main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_setting.CheckRecentRun;
import com.talvoria.pop_setting.SettingsStore;
import com.talvoria.pop_setting.textVideoSubtitileActivity;
import com.talvoria.testing.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import unnamed.InputSettings;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {
    private FirstScreen screen;

    @Before
    public void setUp() {
        TestState.reset();
        // setup() takes the activity through create, start and resume, so everything FirstScreen
        // does at launch has already happened when a test body begins.
        screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
    }

    private Intent nextActivity() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next launch
        // in order, and a second call for the same click returns null.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void startAsksPermissionsStartsReminderAndOpensEachChoice() {
        // Both permissions must be requested in this exact order, because assertArrayEquals
        // compares the arrays element by element.
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(CheckRecentRun.class.getName(),
                shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(SettingsStore.getInstance(screen).isEnabled());

        // One click both opens the gallery with three extras and stores the flag in InputSettings,
        // and the test checks both results.
        screen.findViewById(R.id.fullscreen_btn_main).performClick();
        Intent gallery = nextActivity();
        assertEquals(GalleryActivityNew.class.getName(), gallery.getComponent().getClassName());
        assertEquals("single", gallery.getStringExtra("flag"));
        assertEquals("video", gallery.getStringExtra("inputType"));
        assertEquals("fullscreen", gallery.getStringExtra("fullscreenmode"));
        assertEquals("single", InputSettings.getInstance(screen).getFlag());

        screen.findViewById(R.id.settings_btn_main).performClick();
        assertEquals(textVideoSubtitileActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void popupAsksForTheOverlayPermissionFirst() {
        // With overlay drawing refused, the popup button opens the system overlay-permission
        // screen instead of the gallery.
        ShadowSettings.setCanDrawOverlays(false);
        screen.findViewById(R.id.popup_btn_main).performClick();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // RESULT_OK is delivered for the settings intent, as when the user comes back from that
        // screen, and the permission is now granted, so the gallery opens.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent gallery = nextActivity();
        assertEquals(GalleryActivityNew.class.getName(), gallery.getComponent().getClassName());
        // The popup path must not pass the fullscreen mode; a missing extra (null) also satisfies
        // this check.
        assertTrue(!"fullscreen".equals(gallery.getStringExtra("fullscreenmode")));

        // Once the permission is held, a click goes straight to the gallery with no settings
        // screen first.
        screen.findViewById(R.id.popup_btn_main).performClick();
        assertEquals(GalleryActivityNew.class.getName(), nextActivity().getComponent().getClassName());
    }
}
