/*
 * Bridges Dart and native drama playback. onAttachedToEngine registers the method channel and the
 * draw-feed view factory and publishes the instance in pluginInstance, through which other code
 * can call resumePlayback. The host activity lives in the companion as a weak reference set by
 * setActivity, so it is shared by every instance and does not keep the activity alive.
 * onMethodCall uses that activity as its context when it is still alive and otherwise falls back
 * to the application context.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * 短剧 Flutter 插件（Android）。
 *
 * - PlatformView `com.belnera.browser/drama_draw_feed`：DJX 短剧 draw 流（DramaDrawFeedFactory）
 * - MethodChannel `com.belnera.browser/drama_feed`：openPlayer / setSoloPlayerActive / startCheckinAd；
 *   广告结束后本端调 Dart `resumePlayback` 恢复 draw 流播放
 */
class DramaFeedPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var appContext: Context? = null

    /** draw 流 fragment 要挂在宿主 Activity 上 */
    fun setActivity(activity: Activity) {
        // activityRef sits in the companion, so calling setActivity on any instance replaces the
        // host for all of them.
        activityRef = WeakReference(activity)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, DramaDrawFeedFactory())
        pluginInstance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // The identity check keeps a newer instance published when an older one detaches.
        if (pluginInstance === this) pluginInstance = null
    }

    /** 广告结束后通知 Dart 侧 draw 流恢复播放 */
    fun resumePlayback() {
        try {
            // Does nothing when detached (channel is null); a failure inside invokeMethod is
            // logged and not rethrown.
            channel?.invokeMethod("resumePlayback", null)
        } catch (e: Exception) {
            Log.w(TAG, "resumePlayback failed: ${e.message}")
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The context may be the application context, which is why the check-in start below adds
        // FLAG_ACTIVITY_NEW_TASK.
        val ctx: Context? = hostActivity() ?: appContext
        when (call.method) {
            // —— 打开独立播放页 ——
            "openPlayer" -> {
                if (ctx == null) { result.success(false); return }
                // Missing arguments fall back to dramaId 0, episode 1, 10 free and 10 unlock
                // episodes and member false; numbers are read as Number so both Int and Long from
                // the codec convert.
                PlayerActivity.start(
                    ctx,
                    (call.argument<Number>("dramaId"))?.toLong() ?: 0L,
                    (call.argument<Number>("episode"))?.toInt() ?: 1,
                    (call.argument<Number>("freeEpisodes"))?.toInt() ?: 10,
                    (call.argument<Number>("unlockEpisodes"))?.toInt() ?: 10,
                    call.argument<Boolean>("member") ?: false,
                    call.argument<String>("joinCode"),
                )
                result.success(true)
            }
            // —— SoloPlayerPage 打开/关闭（决定主页返回键行为）——
            "setSoloPlayerActive" -> {
                val active = call.argument<Boolean>("active") ?: false
                (hostActivity() as? MainActivity)?.isSoloPlayerActive = active
                result.success(true)
            }
            // —— 签到激励广告：结果 {rewarded, reason} 由 CheckinRewardActivity 回填 ——
            "startCheckinAd" -> {
                // A second request while one runs is answered at once with rewarded false; the
                // first Dart call keeps waiting for its own result.
                if (CheckinRewardActivity.running) {
                    result.success(mapOf("rewarded" to false, "reason" to "签到广告进行中"))
                    return
                }
                if (ctx == null) {
                    result.success(mapOf("rewarded" to false, "reason" to "no context"))
                    return
                }
                // Both fields are set before startActivity so CheckinRewardActivity can find the
                // result to complete; on success this method leaves result unanswered for that
                // activity to fill. The catch clears both so the next request can start.
                CheckinRewardActivity.running = true
                CheckinRewardActivity.pendingResult = result
                try {
                    ctx.startActivity(Intent(ctx, CheckinRewardActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Log.w(TAG, "startCheckinAd failed: ${e.message}")
                    CheckinRewardActivity.running = false
                    CheckinRewardActivity.pendingResult = null
                    result.success(mapOf("rewarded" to false, "reason" to "签到广告页启动失败 ${e.message}"))
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "DramaFeed"
        const val CHANNEL = "com.belnera.browser/drama_feed"
        const val VIEW_TYPE = "com.belnera.browser/drama_draw_feed"

        @Volatile var pluginInstance: DramaFeedPlugin? = null
        @Volatile private var activityRef: WeakReference<Activity>? = null

        /** 宿主 Activity（DramaDrawFeedView 在其上挂 draw 流 fragment） */
        fun hostActivity(): Activity? = activityRef?.get()
    }
}
