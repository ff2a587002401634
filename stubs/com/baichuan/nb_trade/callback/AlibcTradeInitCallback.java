// Stand-in for the Taobao trade SDK's init callback (reached by reflection from
// BaichuanAuthPlugin.ensureTradeSdkReady).
package com.baichuan.nb_trade.callback;

public interface AlibcTradeInitCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
