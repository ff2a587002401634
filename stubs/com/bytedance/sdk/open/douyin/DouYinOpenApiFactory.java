// Stand-in for the Douyin OpenSDK's factory and its API: talks to the Douyin app by intents.
// A request goes as an intent (action douyin_open.action.AUTHORIZE / SHARE / SHARE_TO_CONTACT,
// package com.ss.android.ugc.aweme, request fields as "douyin_open.*" extras, including the
// caller's package and entry activity); it is sent only when an activity of the Douyin app takes
// it. The Douyin app answers by starting the caller's entry activity with the reply extras
// "douyin_open.type" (2 authorization, 4 share), "douyin_open.error_code", "douyin_open.error_msg",
// and "douyin_open.auth_code", "douyin_open.state", "douyin_open.granted_permissions" (type 2) or
// "douyin_open.sub_error_code" (type 4); handleIntent turns those back into the response.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import java.util.ArrayList;

public class DouYinOpenApiFactory {
    private static final String DOUYIN_PKG = "com.ss.android.ugc.aweme";
    private static final String ACTION_AUTHORIZE = "douyin_open.action.AUTHORIZE";
    private static final String ACTION_SHARE = "douyin_open.action.SHARE";
    private static final String ACTION_SHARE_TO_CONTACT = "douyin_open.action.SHARE_TO_CONTACT";
    private static final String DEFAULT_ENTRY = ".douyinapi.DouYinEntryActivity";
    private static final String X = "douyin_open.";

    public static DouYinOpenApi create(Activity activity) {
        return activity == null ? null : new Api(activity);
    }

    private static final class Api implements DouYinOpenApi {
        private final Activity activity;

        Api(Activity activity) {
            this.activity = activity;
        }

        private Intent request(String action, String entry) {
            Intent intent = new Intent(action).setPackage(DOUYIN_PKG);
            intent.putExtra(X + "caller_package", activity.getPackageName());
            intent.putExtra(X + "caller_entry",
                    entry == null || entry.isEmpty() ? activity.getPackageName() + DEFAULT_ENTRY : entry);
            return intent;
        }

        private boolean takes(Intent intent) {
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }

        private boolean send(Intent intent) {
            if (!takes(intent)) return false;
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                return false;
            }
        }

        private void putImages(Intent intent, MediaContent content) {
            ArrayList<String> paths = content != null && content.mMediaObject != null
                    ? content.mMediaObject.mImagePaths : null;
            if (paths == null) return;
            intent.putStringArrayListExtra(X + "image_paths", paths);
            for (String p : paths) {
                Uri uri = Uri.parse(p);
                // The Douyin app reads the images through our FileProvider.
                if ("content".equals(uri.getScheme())) {
                    activity.grantUriPermission(DOUYIN_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        @Override
        public boolean authorize(Authorization.Request request) {
            if (request == null) return false;
            Intent intent = request(ACTION_AUTHORIZE, request.callerLocalEntry);
            intent.putExtra(X + "client_key", request.clientKey);
            intent.putExtra(X + "scope", request.scope);
            intent.putExtra(X + "state", request.state);
            return send(intent);
        }

        @Override
        public boolean isAppSupportAuthorization() {
            return takes(new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PKG));
        }

        @Override
        public boolean share(Share.Request request) {
            if (request == null) return false;
            Intent intent = request(ACTION_SHARE, null);
            putImages(intent, request.mMediaContent);
            if (request.mHashTagList != null) intent.putStringArrayListExtra(X + "hashtags", request.mHashTagList);
            intent.putExtra(X + "state", request.mState);
            return send(intent);
        }

        @Override
        public boolean isAppSupportShareToContacts() {
            return takes(new Intent(ACTION_SHARE_TO_CONTACT).setPackage(DOUYIN_PKG));
        }

        @Override
        public boolean shareToContacts(ShareToContact.Request request) {
            if (request == null) return false;
            Intent intent = request(ACTION_SHARE_TO_CONTACT, null);
            putImages(intent, request.mMediaContent);
            return send(intent);
        }

        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            if (handler == null) return false;
            Bundle extras = intent == null ? null : intent.getExtras();
            int type = extras == null ? 0 : extras.getInt(X + "type", 0);
            BaseResp resp;
            if (type == Authorization.Response.TYPE) {
                Authorization.Response r = new Authorization.Response();
                r.authCode = extras.getString(X + "auth_code");
                r.state = extras.getString(X + "state");
                r.grantedPermissions = extras.getString(X + "granted_permissions");
                resp = r;
            } else if (type == Share.Response.TYPE) {
                Share.Response r = new Share.Response();
                r.subErrorCode = extras.getInt(X + "sub_error_code", 0);
                resp = r;
            } else {
                handler.onErrorIntent(intent);
                return false;
            }
            resp.errorCode = extras.getInt(X + "error_code", 0);
            resp.errorMsg = extras.getString(X + "error_msg");
            handler.onResp(resp);
            return true;
        }
    }
}
