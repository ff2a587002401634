/*
 * Stand-in for the JPush SDK's JPushInterface: the push SDK and its server are not available
 * here, so init only checks what it is given and, in debug mode, logs the package it starts for.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public final class JPushInterface {
    private static final String TAG = "JPushInterface";

    private static volatile boolean debugMode;

    private JPushInterface() {}

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (debugMode) Log.d(TAG, "init for " + context.getPackageName());
    }
}
