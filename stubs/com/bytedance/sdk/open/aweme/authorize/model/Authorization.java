// Stand-in for the Douyin OpenSDK's authorization models: the sign-in request the app fills and
// the response (type 2) the Douyin app sends back with the auth code.
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    public static class Request extends BaseReq {
        public String scope;
        public String state;
        public String callerLocalEntry;
        public String clientKey;
    }

    public static class Response extends BaseResp {
        public static final int TYPE = 2;
        public String authCode;
        public String state;
        public String grantedPermissions;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
