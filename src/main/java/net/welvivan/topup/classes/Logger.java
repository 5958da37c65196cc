/*
 * Sends debug lines to Logcat under one tag. The DEBUG flag is false, so `d()` currently writes
 * nothing.
 */
package net.welvivan.topup.classes;

import android.util.Log;

public class Logger {

    private static final boolean DEBUG = false;
    private static String TAG = "HYTU";

    public static void d(String args) {
        if (DEBUG) {
            Log.d(TAG, args);
        }
    }
}
