package com.talvoria.pop_main;

/**
 * Remembers, for this process, that the user chose never to be asked for the permissions again.
 */
public class PermissionPrefs {
    private static PermissionPrefs instance;
    private boolean neverAskAgain = false;

    public static PermissionPrefs getInstance() {
        if (instance == null) {
            instance = new PermissionPrefs();
        }
        return instance;
    }

    public boolean isNeverAskAgain() {
        return neverAskAgain;
    }

    public void setNeverAskAgain(boolean neverAskAgain) {
        this.neverAskAgain = neverAskAgain;
    }
}
