package com.belnera.browser

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * 诊断：采集推送状态（隐私同意、JPush init、厂商 token、设备厂商、包名），经 InviteDiag 上报到 api。
 * JPushHelper 在同意前与 init 后各调一次，每次都上报。
 */
object PushDiag {
    private const val TAG = "PushDiag"

    fun report(context: Context) {
        // Collected and logged at once, so the line shows the state at the moment of the call.
        val msg = collect(context)
        Log.e(TAG, msg)
        val t = Thread {
            try { InviteDiag.upload(msg, "pushdiag") } catch (e: Throwable) { Log.w(TAG, "upload failed: ${e.message}") }
        }
        // A daemon thread does not keep the process alive.
        t.isDaemon = true
        t.start()
    }

    private fun collect(context: Context): String {
        // The token is shortened as VendorPushToken logs it; "-" when there is none yet.
        val token = VendorPushToken.get()
        val tokenText = if (token.isNullOrEmpty()) "-" else token.take(12) + "...(len=${token.length})"
        return StringBuilder()
            .append("consent=").append(JPushHelper.isConsented(context))
            .append(",inited=").append(JPushHelper.isInited())
            .append(",vendorToken=").append(tokenText)
            .append(",maker=").append(Build.MANUFACTURER ?: "-")
            .append(",pkg=").append(context.packageName)
            .toString()
    }
}
