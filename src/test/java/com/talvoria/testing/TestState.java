package com.talvoria.testing;

import com.talvoria.pop_appopen.Appopen;
import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_main.PermissionPrefs;
import com.talvoria.pop_setting.SettingsStore;

import org.robolectric.util.ReflectionHelpers;

import unnamed.AdController;
import unnamed.InputSettings;

/**
 * Each test gets a new Android application, but the app's singletons and static state live as
 * long as the class loader: this puts back what the tests change.
 */
public class TestState {
    public static void reset() {
        ReflectionHelpers.setStaticField(SettingsStore.class, "settingsstoreInstance", null);
        ReflectionHelpers.setStaticField(InputSettings.class, "inputSettingsInstance", null);
        ReflectionHelpers.setStaticField(AdController.class, "instance", null);
        ReflectionHelpers.setStaticField(PermissionPrefs.class, "instance", null);
        GalleryActivityNew.popupCount = 0;
        GalleryActivityNew.firstPopupNext = true;
        GalleryActivityNew.secondPopupNext = false;
        GalleryActivityNew.thirdPopupNext = false;
        GalleryActivityNew.fullscreen = false;
        GalleryActivityNew.mergeList.clear();
        GalleryActivityNew.defaultPopupStarted = 0;
        GalleryActivityNew.firstPopupStarted = 0;
        GalleryActivityNew.secondPopupStarted = 0;
        GalleryActivityNew.thirdPopupStarted = 0;
        Appopen.dataPath = null;
    }
}
