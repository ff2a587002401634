// Stand-in for the Douyin OpenSDK's request base class: the common parent of the requests the app
// sends, named by IApiEventHandler.onReq.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
