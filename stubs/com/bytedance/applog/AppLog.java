// Stand-in for the analytics SDK's AppLog: no analytics service is reached; init keeps the config
// the app started it with.
package com.bytedance.applog;

import android.content.Context;

public final class AppLog {
    private static volatile InitConfig config;

    private AppLog() {}

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
    }
}
