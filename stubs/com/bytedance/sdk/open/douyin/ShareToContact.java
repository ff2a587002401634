// Stand-in for the Douyin OpenSDK's share-to-contact model: the request that sends media to a
// Douyin private chat (its reply comes back as a Share.Response).
package com.bytedance.sdk.open.douyin;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;

public class ShareToContact {
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
    }
}
