// Stand-in for the drama SDK's entry point (DJXSdk): init keeps the application context and
// config, start reports on the main looper whether init came first, and only a started SDK
// hands out its widget factory. The content servers are not rebuilt.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

public final class DJXSdk {

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message);
    }

    private static volatile Context appContext;
    private static volatile DJXSdkConfig sdkConfig;
    private static volatile boolean startSuccess;

    private static final IDJXWidgetFactory FACTORY = new IDJXWidgetFactory() {
        @Override
        public IDJXWidget createDraw(DJXWidgetDrawParams params) {
            return new DJXWidget(null);
        }

        @Override
        public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) {
            return params == null ? null : new DJXWidget(params);
        }
    };

    private DJXSdk() {}

    public static void init(Context context, DJXSdkConfig config) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sdkConfig = config;
    }

    public static void start(final StartListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = appContext != null && sdkConfig != null;
                startSuccess = ok;
                if (listener != null) listener.onStartComplete(ok, ok ? "success" : "init not called");
            }
        });
    }

    public static boolean isStartSuccess() {
        return startSuccess;
    }

    /** The widget factory, or null while the SDK has not started. */
    public static IDJXWidgetFactory factory() {
        return startSuccess ? FACTORY : null;
    }
}
