// Stand-in for the Taobao trade SDK's open callback: AlibcTrade.openByUrl answers it once.
package com.alibaba.alibcprotocol.callback;

public interface AlibcTradeCallback {
    void onTradeSuccess(Object result);

    void onFailure(int code, String msg);
}
