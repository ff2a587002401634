/*
 * Starts push setup when the process is created and offers two one-shot initializers for the
 * analytics and ad stacks. initAppLog and initPangleSDKsAfterAppLog each guard with their own
 * AtomicBoolean, so repeated or concurrent calls run the body once per process. The ad SDK's start
 * callback chains to initDramaSdk, and only a successful drama SDK start triggers the ad preloads.
 */
package com.belnera.browser

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用入口：隐私同意后初始化 JPush；AppLog → 广告 SDK → 短剧 SDK 依次初始化，每个进程各一次。
 */
class CinemaApp : Application() {

    private val appLogInited = AtomicBoolean(false)
    private val pangleInited = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        // 未同意隐私政策时 JPushHelper 只上报 diag，不 init
        JPushHelper.initIfNeeded(this)
    }

    /** 初始化 AppLog；重复调用无效。 */
    fun initAppLog(activity: Activity) {
        // compareAndSet flips the flag before AppLog.init runs, so an init that throws is never
        // retried by a later call.
        if (!appLogInited.compareAndSet(false, true)) return
        AppLog.init(activity, InitConfig(APP_LOG_ID, CHANNEL))
        Log.d(TAG, "AppLog init done")
    }

    /** AppLog 之后初始化广告 SDK，广告 SDK 启动成功后再初始化短剧 SDK；重复调用无效。 */
    fun initPangleSDKsAfterAppLog() {
        if (!pangleInited.compareAndSet(false, true)) return
        // Debug mode of both SDKs follows the APK's debuggable flag.
        val debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        TTAdSdk.init(this, TTAdConfig.Builder().appId(AD_APP_ID).debug(debug).build())
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                Log.d(TAG, "TTAdSdk start success")
                initDramaSdk(debug)
            }

            // On this path the drama SDK is never initialized, and since pangleInited is already
            // true, calling initPangleSDKsAfterAppLog again does not retry.
            override fun fail(code: Int, msg: String?) {
                Log.w(TAG, "TTAdSdk start failed: $code $msg")
            }
        })
    }

    private fun initDramaSdk(debug: Boolean) {
        DJXSdk.init(this, DJXSdkConfig.Builder().debug(debug).build())
        DJXSdk.start { isSuccess, message ->
            Log.d(TAG, "DJXSdk start: $isSuccess $message")
            // Preloading waits for both SDK starts; a failed drama start skips it.
            if (isSuccess) {
                // 两个 SDK 都就绪后预加载广告
                CustomAdActivity.preloadIfWifi(this)
                LightFullscreenAdActivity.preloadIfWifi(this)
            }
        }
    }

    companion object {
        private const val TAG = "CinemaApp"
        private const val APP_LOG_ID = "YOUR_APP_LOG_ID"
        private const val AD_APP_ID = "YOUR_AD_APP_ID"
        private const val CHANNEL = "official"
    }
}
