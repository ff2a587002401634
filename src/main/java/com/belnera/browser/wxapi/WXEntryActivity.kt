/*
 * Takes the WeChat callback Intent, builds and registers an IWXAPI with the app id from
 * SharePlugin, and lets the SDK call onReq or onResp. Results go to SharePlugin.emit under
 * "wechat", and both callbacks close the page.
 */
package com.belnera.browser.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.belnera.browser.SharePlugin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信开放平台回调接收页（IWXAPIEventHandler）。
 *
 * 处理流程：
 *  1) onCreate：建 api → `handleIntent(intent, this)` 让 SDK 解包 → 走 onReq/onResp；
 *  2) onResp：把 errCode/errStr 经 [SharePlugin.emit] 回传；
 *  3) finish() 关闭本页。
 *
 * WX_APP_ID 无值时记录日志并直接 finish()。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = SharePlugin.loadWxAppId(this)
        // With an empty app id, api stays null, so a later onNewIntent does nothing.
        if (appId.isEmpty()) {
            Log.w("WXEntry", "WX_APP_ID 未配置，无法处理微信回调")
            finish()
            return
        }
        val wxApi = WXAPIFactory.createWXAPI(this, appId, false)
            .also { it.registerApp(appId) }
        // A failure here is only logged; api is still stored below, so later intents are still
        // handled.
        runCatching { wxApi.handleIntent(intent, this) }
            .onFailure { Log.w("WXEntry", "handleIntent failed: ${it.message}") }
        api = wxApi
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the newest callback rather than the one the activity
        // started with.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    // 请求不处理，直接关闭。
    override fun onReq(req: BaseReq) {
        finish()
    }

    // 把 errCode/errStr 交给 SharePlugin 回传。
    override fun onResp(resp: BaseResp) {
        SharePlugin.emit("wechat", resp.errCode, resp.errStr)
        finish()
    }
}
