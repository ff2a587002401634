// Stand-in for the Taobao trade SDK's page opener: openByUrl opens the link in the Taobao app when
// it is installed (open type Native, client "taobao"), else as a web page, and answers the
// callback once from what happened.
package com.baichuan.nb_trade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.AlibcTaokeParams;
import com.alibaba.alibcprotocol.param.OpenType;
import com.baichuan.nb_trade.core.AlibcTradeSDK;
import java.util.Map;

public class AlibcTrade {
    private static final String TAOBAO_PKG = "com.taobao.taobao";

    /**
     * The pid in taokeParams and the trackParams map are never read in this stub, so the opened
     * link carries no affiliate or tracking data. The SDK attaches them to the page it opens for
     * commission attribution.
     */
    public static void openByUrl(Activity activity, String url, AlibcShowParams showParams,
                                 AlibcTaokeParams taokeParams, Map<String, String> trackParams,
                                 AlibcTradeCallback callback) {
        if (!AlibcTradeSDK.isInitialized()) {
            if (callback != null) callback.onFailure(-1, "AlibcTradeSDK not initialized");
            return;
        }
        if (activity == null || url == null || url.trim().isEmpty()) {
            if (callback != null) callback.onFailure(-2, "invalid activity or url");
            return;
        }
        Uri uri = Uri.parse(url.trim());
        boolean wantApp = showParams != null && showParams.getOpenType() == OpenType.Native
                && "taobao".equals(showParams.getClientType());
        if (wantApp && installed(activity, TAOBAO_PKG)) {
            Intent app = new Intent(Intent.ACTION_VIEW, uri).setPackage(TAOBAO_PKG);
            if (start(activity, app)) {
                if (callback != null) callback.onTradeSuccess("native");
                return;
            }
        }
        if (start(activity, new Intent(Intent.ACTION_VIEW, uri))) {
            if (callback != null) callback.onTradeSuccess("h5");
        } else if (callback != null) {
            callback.onFailure(-3, "no app can open " + url);
        }
    }

    private static boolean installed(Activity activity, String pkg) {
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
