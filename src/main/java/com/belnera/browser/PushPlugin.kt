/*
 * Answers Dart calls on the push channel using JPushHelper and VendorPushToken. The application
 * context is held from attach to detach; calls that need it reply false while it is null, whereas
 * isInited and getVendorToken work without it.
 */
package com.belnera.browser

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 推送 Flutter 插件：channel `com.belnera.browser/push`。
 *
 * Dart 侧记录隐私同意并启动 JPush（[JPushHelper]），查询是否已 init，读厂商通道 token（[VendorPushToken]）。
 */
class PushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // 用户同意隐私政策：先写同意标志，再启动 JPush。回 init 后的状态。
            "markConsented" -> {
                // `return result.success(false)` replies and leaves the branch in one expression.
                val ctx = context ?: return result.success(false)
                JPushHelper.markConsented(ctx)
                JPushHelper.initIfNeeded(ctx)
                // The reply is isInited() read right after initIfNeeded returns, so it shows only
                // what initIfNeeded finished synchronously.
                result.success(JPushHelper.isInited())
            }
            // 未同意时不 init，只上报一份 diag；回 init 后的状态。
            "initIfNeeded" -> {
                val ctx = context ?: return result.success(false)
                JPushHelper.initIfNeeded(ctx)
                result.success(JPushHelper.isInited())
            }
            "isInited" -> result.success(JPushHelper.isInited())
            // 异步还没取到或非华为/荣耀设备时为 null。
            "getVendorToken" -> result.success(VendorPushToken.get())
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "com.belnera.browser/push"
    }
}
