// Stand-in for the Douyin OpenSDK's response base class: the error code and text every reply from
// the Douyin app carries, and the reply type (2 authorization, 4 share).
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();
}
