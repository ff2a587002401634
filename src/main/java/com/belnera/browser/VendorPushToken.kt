package com.belnera.browser

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 华为/荣耀**厂商推送**的设备 TOKEN 获取（HMS Push Kit）。
 *
 * 代码用**反射**调 `com.huawei.hms.aaid.HmsInstanceId`，免对 SDK 类型编译期强依赖。
 * 非华为/荣耀设备、未配置 appId 或取 token 失败时均得到 null。
 */
object VendorPushToken {
    private const val TAG = "VendorPushToken"

    /** 当前已取到的厂商 token（无则 null；异步取好了才非空）。 */
    @Volatile
    private var token: String? = null

    /** AndroidManifest 中 HMS appId 所在的 meta-data 键。 */
    private const val APPID_META = "com.huawei.hms.client.appid"

    private val fetching = AtomicBoolean(false)

    /** 取缓存 token（异步还没拿到返回 null）。 */
    fun get(): String? = token

    /**
     * 异步取 token（HMS getToken 可能耗时）：已拿到或正在取则跳过；
     * 成功 → 缓存；失败/非华为荣耀 → 静默。
     */
    fun ensureAsync(context: Context) {
        // The null check alone lets two callers through at once. The compareAndSet then lets only
        // one of them start a fetch, and the other returns.
        if (token != null || !fetching.compareAndSet(false, true)) return
        // A daemon thread, so a pending HMS call never keeps the process alive.
        Thread {
            // A missing HMS class or method, or a failed getToken, becomes null here. The token
            // stays null, so a later ensureAsync call tries again.
            val fetched = runCatching { fetch(context) }.getOrNull()
            // The token is written before fetching is cleared. Any caller that passes the CAS
            // afterwards will already see the result.
            token = fetched
            fetching.set(false)
            Log.d(
                TAG,
                "vendor token = ${if (!fetched.isNullOrEmpty()) fetched.take(12) + "...(len=${fetched.length})" else "<null>"}",
            )
        }.apply { isDaemon = true }.start()
    }

    /**
     * 反射取 HMS push token。仅华为/荣耀设备尝试（其他厂商返回 null）。
     */
    private fun fetch(context: Context): String? {
        val maker = Build.MANUFACTURER ?: ""
        // The match ignores case, so "Huawei" and "HONOR" both pass.
        if (!maker.equals("HUAWEI", ignoreCase = true) && !maker.equals("HONOR", ignoreCase = true)) {
            Log.d(TAG, "非华为设备($maker)，跳过厂商 token")
            return null
        }
        val appid = readHmsAppId(context) ?: return null
        val clazz = Class.forName("com.huawei.hms.aaid.HmsInstanceId")
        val instance = clazz.getMethod("getInstance", Context::class.java).invoke(null, context)
        // getToken(appId, scope)，scope 固定为 "HCM"。
        val out = clazz.getMethod("getToken", String::class.java, String::class.java).invoke(instance, appid, "HCM")
        // A non-String or empty result becomes null, so the cache never holds an empty token.
        return (out as? String).takeIf { !it.isNullOrEmpty() }
    }

    /**
     * 读 applicationInfo.metaData 里 [APPID_META] 的 appId。无则返回 null。
     */
    private fun readHmsAppId(context: Context): String? = runCatching {
        // NameNotFoundException or any other failure here yields null through runCatching.
        val ai: ApplicationInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // 值为 "appid=<id>" 时取前缀后的部分；无前缀或前缀后为空 → 用原值。
        val raw = ai.metaData?.getString(APPID_META) ?: return@runCatching null
        raw.substringAfter("appid=").takeIf { it.isNotBlank() } ?: raw
    }.getOrNull()
}
