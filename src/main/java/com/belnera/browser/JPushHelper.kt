/*
 * Gates JPush initialisation on a privacy-consent flag kept in shared preferences: markConsented
 * sets the flag and isConsented reads it. initIfNeeded returns at once once inited is true, then
 * requires consent unless force is true. Without consent it still sends a PushDiag report and
 * leaves inited false, so a later call after consent can initialise. On success it marks itself
 * done, reports diagnostics and starts the asynchronous vendor token fetch.
 */
package com.belnera.browser

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import cn.jpush.android.api.JPushInterface

/**
 * JPush 初始化入口：仅在用户已同意隐私政策（或强制）时调 init，已 init 后不再重复。
 */
object JPushHelper {

    private const val TAG = "JPushHelper"
    private const val PREFS_FILE = "FlutterSharedPreferences"
    private const val PREFS_KEY = "flutter.privacy_agreed"

    /**
     * Volatile so a true written on one thread is seen by later calls on others; it stays false
     * when init throws, so the next call retries.
     */
    @Volatile
    private var inited = false

    /** 读 FlutterSharedPreferences 中的隐私同意标志，读取失败视为未同意。 */
    fun isConsented(context: Context): Boolean = try {
        val sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        sp.getBoolean(PREFS_KEY, false)
    } catch (t: Throwable) {
        false
    }

    /** 用户同意隐私政策后，native 层同步写 prefs。 */
    fun markConsented(context: Context) {
        // apply() updates the in-memory preferences at once, so an isConsented call made right
        // after returns true even before the disk write lands.
        try {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREFS_KEY, true)
                .apply()
        } catch (t: Throwable) {
            // 写盘失败可忽略
        }
    }

    /**
     * 触发 JPush init。仅当隐私政策已同意（flutter.privacy_agreed=true）或 force=true 时执行。
     * 已 init 后再调本方法等价于幂等。
     */
    fun initIfNeeded(context: Context, force: Boolean = false) {
        if (inited) return
        if (!force && !isConsented(context)) {
            Log.d(TAG, "跳过 JPush 初始化：用户尚未同意隐私政策")
            // 即使未同意也上报 diag
            PushDiag.report(context.applicationContext)
            return
        }
        try {
            // Debug logging follows the FLAG_DEBUGGABLE bit of the running app, so non-debuggable
            // builds init with debug mode off.
            JPushInterface.setDebugMode(isDebugBuild(context))
            JPushInterface.init(context.applicationContext)
            // Set before the diagnostics and token calls, so an exception thrown by them is only
            // logged and init is not repeated.
            inited = true
            Log.d(TAG, "JPushInterface.init 完成（用户已同意隐私政策）")
            // init 后立即上报一份 push-diag
            PushDiag.report(context.applicationContext)
            // 异步获取厂商通道 token
            VendorPushToken.ensureAsync(context.applicationContext)
        } catch (t: Throwable) {
            // JPush init 失败不阻塞，只打日志
            Log.w(TAG, "JPush init failed: ${t.message}")
        }
    }

    fun isInited(): Boolean = inited

    private fun isDebugBuild(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
