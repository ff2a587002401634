// Stand-in for the Douyin OpenSDK's share models: the share request the app fills and the share
// response (type 4) the Douyin app sends back.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import java.util.ArrayList;

public class Share {
    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public ArrayList<String> mHashTagList;
        public String mState;
    }

    public static class Response extends BaseResp {
        public static final int TYPE = 4;
        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
