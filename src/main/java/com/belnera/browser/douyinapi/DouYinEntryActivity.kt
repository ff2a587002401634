/*
 * Takes the Douyin open-platform callback Intent, has the SDK turn it into onReq, onResp or
 * onErrorIntent, and passes share results to SharePlugin and authorization results to
 * DouyinAuthPlugin. Each of those three callbacks ends with finish(), so the page lives only for
 * one callback.
 */
package com.belnera.browser.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.belnera.browser.DouyinAuthPlugin
import com.belnera.browser.SharePlugin

/**
 * 抖音开放平台回调接收页（IApiEventHandler / DouYinOpenApi）。
 *
 * 处理流程：
 *  1) create → handleIntent(intent, this) 让 SDK 解包并拆成 onReq/onResp；
 *  2) onResp(分享 Share.Response type=4)：errorCode/errorMsg → [SharePlugin.emit]；
 *  3) onResp(授权 Authorization.Response type=2)：→ [DouyinAuthPlugin.emitAuth]；
 *  4) onReq：直接 finish；
 *  5) onErrorIntent：Intent 异常 → 以 -1 结束分享与授权回调。
 */
class DouYinEntryActivity : Activity(), IApiEventHandler {
    private var api: DouYinOpenApi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An exception from creating the API or from handleIntent is only logged, so a bad
        // callback never crashes this screen.
        runCatching {
            api = DouYinOpenApiFactory.create(this)
            api?.handleIntent(intent, this)
        }.onFailure { Log.w("DouYinEntry", "handleIntent failed: ${it.message}") }
    }

    // 请求不处理，直接关闭。
    override fun onReq(req: BaseReq?) {
        finish()
    }

    // 分享 Response (type=4) | 授权 Response (type=2)；其他类型按未知处理。
    override fun onResp(resp: BaseResp?) {
        // A null resp gives a null type, so it goes to the else branch.
        when (resp?.type) {
            4 -> {
                val r = resp as? Share.Response
                // If the cast fails (type 4 but not a Share.Response), errorCode falls back to -1
                // and the message to empty.
                val code = r?.errorCode ?: -1
                val msg = buildString {
                    append(r?.errorMsg ?: "")
                    // A sub code is added only when it is non-zero, e.g. errorMsg "x" with
                    // subErrorCode 20 becomes "x (sub=20)".
                    r?.subErrorCode?.let { if (it != 0) append(" (sub=$it)") }
                }
                SharePlugin.emit("douyin", code, msg)
            }
            2 -> {
                val r = resp as? Authorization.Response
                val code = r?.errorCode ?: -1
                // Logs only whether an auth code came back, never the code itself.
                Log.i(
                    "DouYinEntry",
                    "auth resp: code=$code hasAuthCode=${!r?.authCode.isNullOrEmpty()} " +
                        "granted=${r?.grantedPermissions}",
                )
                // When the cast fails, code is -1 and authCode, state and errorMsg are passed on
                // as null.
                DouyinAuthPlugin.emitAuth(
                    code,
                    r?.authCode,
                    r?.state,
                    r?.errorMsg,
                )
            }
            else -> {
                Log.w("DouYinEntry", "未知回调类型 type=${resp?.type}")
                // Unknown types are reported on the share channel only; DouyinAuthPlugin gets no
                // call here.
                SharePlugin.emit("douyin", -1, "未知回调类型")
            }
        }
        finish()
    }

    override fun onErrorIntent(intent: Intent?) {
        SharePlugin.emit("douyin", -1, "回调 Intent 异常")
        // 授权回调同样以错误结束，免调用方一直等待。
        DouyinAuthPlugin.emitAuth(-1, null, null, "回调 Intent 异常")
        finish()
    }
}
