// Stand-in for the Taobao trade SDK's entry point (reached by reflection): init keeps the
// Application it is given and answers onSuccess; AlibcTrade.openByUrl refuses to open anything
// before it.
package com.baichuan.nb_trade.core;

import android.app.Application;
import com.baichuan.nb_trade.callback.AlibcTradeInitCallback;
import java.util.Map;

public class AlibcTradeSDK {
    public enum InitStrategy { BEFORE_CALL_API }

    private static volatile Application application;

    public static void init(Application app, Map<String, Object> initParams,
                            AlibcTradeInitCallback callback, InitStrategy strategy) {
        if (app == null) {
            if (callback != null) callback.onFailure(-1, "application is null");
            return;
        }
        application = app;
        if (callback != null) callback.onSuccess();
    }

    public static boolean isInitialized() {
        return application != null;
    }
}
