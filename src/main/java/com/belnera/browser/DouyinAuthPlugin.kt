/*
 * Bridges Flutter to the Douyin open SDK: method-channel calls check whether Douyin, WeChat or a
 * named package is installed, whether the installed Douyin supports authorization, and start an
 * authorization request. authorize only reports whether the request was launched, as a map with
 * success, launched, code and, on failure, message. The user's real answer arrives later, when
 * emitAuth pushes a map through the static eventSink that the event channel's listener stored. The
 * host must set activity first, because every package lookup and SDK creation goes through it and
 * yields false or an error while it is null.
 */
package com.belnera.browser

import android.app.Activity
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 抖音开放平台「授权登录」Flutter 插件，另提供应用安装检测（含微信）。
 *
 * 此插件使用独立 channel `com.belnera.browser/douyin_auth`、`com.belnera.browser/douyin_auth_events`。
 *
 * 授权结果不走同步返回值，而是走事件通道（EventChannel）回传给 Flutter。
 */
class DouyinAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set from outside the plugin; while null, installation checks answer false and douyinApi
     * returns null, so authorize fails with code -1.
     */
    var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, EVENTS).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Stored in the companion, so this sink is shared across plugin instances and
                    // is the one emitAuth writes to; a later listener replaces an earlier one.
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        // Clearing the shared sink means results emitted after detach are dropped by emitAuth's
        // null-safe call.
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isWechatInstalled" -> result.success(isAppInstalled(PKG_WECHAT))
            "isAppInstalled" -> {
                val pkg = call.argument<String>("packageName")
                // A null or empty package name answers false without any package lookup.
                result.success(if (!pkg.isNullOrEmpty()) isAppInstalled(pkg) else false)
            }
            "isSupportAuthorization" -> result.success(isSupportAuthorization())
            "authorize" -> {
                val scope = call.argument<String>("scope")
                val state = call.argument<String>("state")
                val clientKey = call.argument<String>("clientKey")
                // Missing arguments are allowed: authorize substitutes defaults for a missing or
                // empty scope or client key, and an empty string for a null state.
                result.success(authorize(scope, state, clientKey))
            }

            "isDouyinInstalled" -> result.success(isInstalled())
            else -> result.notImplemented()
        }
    }

    // ---------- 抖音授权：拉起授权请求，回调由 DouYinEntryActivity 回传 ----------

    /// 获取抖音 OpenApi 实例。create 返回非空才代表 SDK 初始化成功。
    private fun douyinApi(): DouYinOpenApi? {
        // A new API object is created on every call; any throwable during creation is logged and
        // treated the same as an uninitialized SDK.
        return try {
            activity?.let { DouYinOpenApiFactory.create(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "douyin api create failed", t)
            null
        }
    }

    private fun authorize(scope: String?, state: String?, clientKey: String?): Map<String, Any?> {
        // Checks run in the order SDK, installed, version support, so the first failure decides
        // the code; for example, a null activity yields -1 even when Douyin is installed.
        val api = douyinApi()
            ?: return err(-1, "抖音 SDK 未初始化")
        if (!isInstalled()) {
            return err(20001, "未安装抖音客户端")
        }
        if (!isSupportAuthorization()) {
            return err(20003, "当前抖音版本不支持授权登录，请升级抖音")
        }

        val req = Authorization.Request()
        req.scope = if (scope.isNullOrEmpty()) DEFAULT_SCOPE else scope
        req.state = state ?: ""
        // This must name the entry activity, e.g. "com.belnera.browser" + suffix =
        // "com.belnera.browser.douyinapi.DouYinEntryActivity".
        req.callerLocalEntry = callbackEntry()
        req.clientKey = if (clientKey.isNullOrEmpty()) DEFAULT_CLIENT_KEY else clientKey

        return try {
            // A true return only means the request was handed to Douyin; the user's decision comes
            // back through emitAuth, not in this map.
            val sent = api.authorize(req)
            if (sent) launched()
            else err(-3, "调起抖音授权失败（请确认包名/签名与开放平台一致）")
        } catch (t: Throwable) {
            Log.w(TAG, "调起抖音授权异常", t)
            err(-3, "调起抖音授权异常：${t.message}")
        }
    }

    private fun isInstalled(): Boolean = isAppInstalled(PKG_DOUYIN)

    private fun isAppInstalled(pkg: String): Boolean {
        return try {
            // getPackageInfo throws for a package that is not installed, and the catch turns that
            // into false.
            activity?.packageManager?.getPackageInfo(pkg, 0) != null
        } catch (_: Throwable) {
            false
        }
    }

    private fun isSupportAuthorization(): Boolean {
        return try {
            // Any failure, including having no SDK instance, counts as unsupported.
            douyinApi()?.isAppSupportAuthorization() ?: false
        } catch (_: Throwable) { false }
    }

    private fun callbackEntry(): String {
        // The running app's package id is used so the entry name follows it; FALLBACK_PKG applies
        // only while activity is null.
        val pkg = activity?.packageName ?: FALLBACK_PKG
        return pkg + CALLBACK_SUFFIX
    }

    /**
     * These are the result shapes Flutter receives from authorize: code 0 means launched, and only
     * err adds a message.
     */
    private fun launched() = mapOf("success" to true, "launched" to true, "code" to 0)
    private fun err(code: Int, message: String) =
        mapOf("success" to false, "launched" to false, "code" to code, "message" to message)

    companion object {
        const val CHANNEL = "com.belnera.browser/douyin_auth"
        const val EVENTS = "com.belnera.browser/douyin_auth_events"

        /// 事件通道的 sink：单例，供 DouYinEntryActivity 回传授权结果。
        @Volatile var eventSink: EventChannel.EventSink? = null

        /**
         * DouYinEntryActivity 拿到 onAuthorizeResp 后调用，把结果回传 Flutter。
         * @param code 0=成功；其他为错误码
         * @param authCode 授权成功时的 auth_code
         * @param state 原样回传
         * @param message 描述
         */
        fun emitAuth(code: Int, authCode: String?, state: String?, message: String?) {
            try {
                // success needs both code 0 and a non-empty authCode, so code 0 with no auth code
                // still reports failure; with no listener the call does nothing.
                eventSink?.success(
                    mapOf(
                        "success" to (code == 0 && !authCode.isNullOrEmpty()),
                        "code" to code,
                        "authCode" to authCode,
                        "state" to state,
                        "message" to message
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "emitAuth failed: ${e.message}")
            }
        }

        private const val PKG_WECHAT = "com.tencent.mm"
        private const val PKG_DOUYIN = "com.ss.android.ugc.aweme"
        private const val CALLBACK_SUFFIX = ".douyinapi.DouYinEntryActivity"
        private const val FALLBACK_PKG = "com.belnera.browser"
        // Used when Flutter sends no clientKey or an empty one.
        private const val DEFAULT_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY"
        // Scope requested when Flutter sends none or an empty one.
        private const val DEFAULT_SCOPE = "user_info"
        private const val TAG = "DouyinAuthPlugin"
    }
}
