/*
 * Builds a one-line diagnostic of channel reading and the installed APK, then sends it as a query
 * parameter of a GET request. report starts a daemon thread at most once per process, waits four
 * seconds, builds the line with collect, and logs it at error level. It then uploads the line,
 * logging any failure instead of throwing.
 */
package com.belnera.browser

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 诊断：采集 ApkChannelReader 的取渠道状态及安装包信息，并上报到 api。
 */
object InviteDiag {
    private const val TAG = "InviteDiag"
    private const val REPORT_HOST = "https://api.example"
    @Volatile private var reported = false

    fun report(context: Context) {
        if (reported) return
        // Set before the thread starts, so later calls return at once even if the upload fails.
        reported = true
        val t = Thread {
            try { Thread.sleep(4000) } catch (_: Throwable) {}
            val msg = collect(context)
            Log.e(TAG, msg)
            try { upload(msg) } catch (e: Throwable) { Log.w(TAG, "upload failed: ${e.message}") }
        }
        t.isDaemon = true
        t.start()
    }

    private fun collect(context: Context): String {
        val sb = StringBuilder()
        // If ApkChannelReader throws, a substitute map with status exception keeps the line format
        // intact.
        val r = try { ApkChannelReader.toMap(context) } catch (e: Throwable) {
            mapOf("status" to "exception", "detail" to "${e.javaClass.simpleName}:${e.message}")
        }
        sb.append("status=").append(r["status"])
            .append(",code=").append(r["code"] ?: "-")
            .append(",detail=").append((r["detail"] as? String ?: "-").replace(Regex("\\s+"), "_"))
        val apk = try { context.applicationInfo?.sourceDir ?: "-" } catch (_: Throwable) { "-" }
        sb.append(",apk=").append(apk)
        // -1 marks a size that could not be read.
        val size = try { File(context.applicationInfo.sourceDir).length() } catch (_: Throwable) { -1L }
        sb.append(",size=").append(size)
        sb.append(",pkg=").append(context.packageName)
        val vc = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (_: Throwable) { -1 }
        sb.append(",vc=").append(vc)
        return sb.toString()
    }

    /** Also sends PushDiag's line, under its own key. */
    internal fun upload(msg: String, key: String = "invitediag") {
        val enc = URLEncoder.encode(msg, "UTF-8")
        val url = URL("$REPORT_HOST/ws/stats?$key=$enc")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Reading the response code is enough to send the request; the body is ignored and the
        // connection is always closed.
        try { conn.responseCode } finally { conn.disconnect() }
    }
}
