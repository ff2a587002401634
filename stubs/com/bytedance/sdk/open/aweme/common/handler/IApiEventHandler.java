// Stand-in for the Douyin OpenSDK's callback interface: DouYinOpenApi.handleIntent hands the reply
// intent's response to onResp, or the intent itself to onErrorIntent when it carries none.
package com.bytedance.sdk.open.aweme.common.handler;

import android.content.Intent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public interface IApiEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);

    void onErrorIntent(Intent intent);
}
