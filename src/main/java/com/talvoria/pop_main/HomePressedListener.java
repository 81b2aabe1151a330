/*
 * Callbacks for Home and recent-apps key presses.
 */
package com.talvoria.pop_main;

public interface HomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
