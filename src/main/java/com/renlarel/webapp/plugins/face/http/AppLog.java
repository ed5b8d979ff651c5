/*
 * Writes debug messages to Android's log under one tag that all of the plugin's classes share.
 */
package com.renlarel.webapp.plugins.face.http;

import android.util.Log;

/**
 * The app's log.
 */
public class AppLog {
    private static final String TAG = "FacePlugin";

    public static void D(String msg) {
        Log.d(TAG, msg);
    }
}
