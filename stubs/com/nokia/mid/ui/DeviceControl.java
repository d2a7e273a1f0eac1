// A small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Written from the game's calls: it only uses startVibra. There is no vibrator here, so each
// request is recorded in public fields where a test can see it.
package com.nokia.mid.ui;

public class DeviceControl {
    /** How often startVibra was called, and the last request's duration in milliseconds. */
    public static int vibraCalls;
    public static long lastVibraDuration;

    /**
     * Ignores freq, unlike Nokia's range check.
     */
    public static void startVibra(int freq, long duration) {
        lastVibraDuration = duration;
        vibraCalls++;
    }
}
