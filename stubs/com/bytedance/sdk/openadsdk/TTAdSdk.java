// Stand-in for the ad SDK's entry point: init(context, config) keeps the config, start(callback)
// makes the SDK ready when an app id was given and answers on the main looper; getAdManager()
// hands out the loaders. No ad network is reached: ads are made locally and shown by the
// stand-in's own ad pages. The static setters at the end are a test's own controls over the next
// loads (ad type, failure, latency).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;

public final class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    /** Load error codes of this stand-in. */
    static final int ERROR_NOT_READY = -1;
    static final int ERROR_NO_CODE_ID = -2;

    private static volatile Context appContext;
    private static volatile TTAdConfig config;
    private static volatile boolean ready;
    private static final TTAdManager manager = new TTAdManager();

    // Test controls, each used up by the next load(s).
    private static final ArrayDeque<Integer> nextAdTypes = new ArrayDeque<>();
    private static Integer nextErrorCode;
    private static String nextErrorMsg;
    private static long nextLoadDelayMs = -1L;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        appContext = context.getApplicationContext();
        config = adConfig;
        ready = false;
    }

    public static void start(final Callback callback) {
        final TTAdConfig c = config;
        final boolean ok = appContext != null && c != null && c.getAppId() != null && !c.getAppId().isEmpty();
        ready = ok;
        if (c != null && c.isDebug()) Log.d("TTAdSdk", "start appId=" + c.getAppId() + " ready=" + ok);
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) callback.success();
            else callback.fail(ERROR_NOT_READY, "init with an app id before start");
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }

    /** Test control: the next loads' ads report these rewardVideoAdType values, one per load. */
    public static synchronized void setNextAdTypes(int... types) {
        nextAdTypes.clear();
        for (int t : types) nextAdTypes.add(t);
    }

    /** Test control: the next load fails with this code and message. */
    public static synchronized void setNextLoadError(int code, String msg) {
        nextErrorCode = code;
        nextErrorMsg = msg;
    }

    /** Test control: the next load answers after this many ms instead of the usual latency. */
    public static synchronized void setNextLoadDelayMs(long delayMs) {
        nextLoadDelayMs = delayMs;
    }

    static synchronized int takeNextAdType() {
        Integer t = nextAdTypes.poll();
        return t == null ? 0 : t;
    }

    /** The next load's forced error as {code, msg}, or null; used up when read. */
    static synchronized Object[] takeNextError() {
        if (nextErrorCode == null) return null;
        Object[] e = {nextErrorCode, nextErrorMsg};
        nextErrorCode = null;
        nextErrorMsg = null;
        return e;
    }

    static synchronized long takeNextLoadDelayMs(long usual) {
        long d = nextLoadDelayMs;
        nextLoadDelayMs = -1L;
        return d >= 0 ? d : usual;
    }
}
