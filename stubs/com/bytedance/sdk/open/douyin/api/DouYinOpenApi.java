// Stand-in for the Douyin OpenSDK's API interface: sends authorization / share requests to the
// Douyin app and unpacks its replies (implemented in DouYinOpenApiFactory).
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;

public interface DouYinOpenApi {
    boolean authorize(Authorization.Request request);

    boolean isAppSupportAuthorization();

    boolean share(Share.Request request);

    boolean isAppSupportShareToContacts();

    boolean shareToContacts(ShareToContact.Request request);

    boolean handleIntent(Intent intent, IApiEventHandler handler);
}
