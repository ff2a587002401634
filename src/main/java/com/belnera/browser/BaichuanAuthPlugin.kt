/*
 * Bridges Flutter calls to the Baichuan login and trade SDKs and to the app in TAOBAO_PKG.
 * onMethodCall takes requests from the MethodChannel and answers each call once. Authorization
 * results travel separately: emit posts a payload map to the static eventSink, which the
 * EventChannel listener installs. Most SDK classes are reached by reflection, so a missing class
 * or method is logged and turned into false, an error map or a failure event rather than a crash.
 * The launch paths share the activity field, which is assigned outside this class, the
 * pendingAuthUrl stored by login, and the static isSdkInit flag set by either SDK init callback.
 * The blocking init helpers run on worker threads that onMethodCall starts.
 */
package com.belnera.browser

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alibaba.alibcprotocol.param.AlibcShowParams
import com.alibaba.alibcprotocol.param.AlibcTaokeParams
import com.alibaba.alibcprotocol.param.OpenType
import com.alibaba.alibcprotocol.callback.AlibcTradeCallback
import com.baichuan.nb_trade.AlibcTrade
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.UnsupportedEncodingException
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 阿里百川授权 / 淘宝唤起的 Flutter 桥接（Android）。
 *
 * - MethodChannel 负责"触发"，EventChannel 负责"回传授权结果"；
 * - 百川 SDK 大部分通过反射访问，类/方法缺失时只记日志并回落。
 */
class BaichuanAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Everything here is process-wide, so a second engine attaching replaces instance, and its
     * listener replaces eventSink.
     */
    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
         * onMethodCall.
         */
        const val CHANNEL = "com.belnera.browser/baichuan_auth"
        /**
         * Events from emit are delivered only after Dart listens on this channel, because onListen
         * is what sets eventSink.
         */
        const val EVENTS  = "com.belnera.browser/baichuan_auth_events"
        private const val TAG = "BaichuanAuthPlugin"

        /** 百川 AppKey */
        private const val BAICHUAN_APP_KEY = "YOUR_BAICHUAN_APP_KEY"

        private const val TAOKE_PID = "YOUR_TAOKE_PID"
        /**
         * This is the package that the locked intent in openTaobao targets and that
         * isTaobaoInstalled queries.
         */
        private const val TAOBAO_PKG = "com.taobao.taobao"
        /**
         * It is passed as the back URL in the show parameters built by openTaobaoTrade.
         */
        private const val DEFAULT_BACK_URL = "alisdk://"
        private const val DEFAULT_TBOPEN_PAGE = "alitaobao://m.taobao.com/tbopen/index.html"
        private const val TBOPEN_BASE = "alitaobao://m.taobao.com/tbopen/index.html"
        private const val APP_ICON_URL = ""

        @JvmStatic
        var instance: BaichuanAuthPlugin? = null

        /**
         * It is null whenever no Dart listener is attached, and then the payload posted by emit is
         * simply not delivered.
         */
        @Volatile
        var eventSink: EventChannel.EventSink? = null

        /** SDK 是否已完成 init（由 init 回调 onSuccess 置为 true）。 */
        @JvmField
        @Volatile
        var isSdkInit: Boolean = false
    }

    /**
     * Non-null exactly between onAttachedToEngine and onDetachedFromEngine. mounted is derived
     * from it.
     */
    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    /** 当前 Activity。 */
    var activity: Activity? = null

    /** Dart 侧经 login 传入的授权链接，拉起授权页时使用。 */
    @Volatile
    private var pendingAuthUrl: String? = null

    /** TradeCommon.init().result==0 才算就绪。 */
    @Volatile
    private var tradeCommonInitDone: Boolean = false

    /**
     * A non-empty token becomes a success event with sid set and authCode, userId and nick null. A
     * null or empty token becomes a failure carrying errorMessage, or a fixed default text when
     * errorMessage is null. Either way the event goes through emit, so it reaches Dart on the main
     * thread.
     */
    fun emitTopAuthResult(token: String?, errorMessage: String?) {
        // Only the first 8 characters of the token reach the log; a null token prints as null.
        Log.d(TAG, "emitTopAuthResult: token=${token?.take(8)}… error=$errorMessage")
        if (!token.isNullOrEmpty()) {
            emit(success = true, sid = token, authCode = null, userId = null, nick = null, message = null)
        } else {
            emit(false, null, null, null, null, errorMessage ?: "淘宝授权失败")
        }
    }

    /**
     * This is computed on every read rather than stored, so it becomes false as soon as
     * onDetachedFromEngine nulls channel. Replies posted from worker threads check it just before
     * sending.
     */
    private val mounted: Boolean get() = channel != null

    /**
     * Registers both channels on the engine's messenger and publishes this object as instance.
     * Flutter delivers method calls and stream-handler callbacks on the platform main thread.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        instance = this
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
        // The stream handler only stores or clears the sink. Nothing is buffered, so an event
        // emitted before Dart calls listen, or after it cancels, is lost.
        eventChannel = EventChannel(binding.binaryMessenger, EVENTS).also { ec ->
            ec.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        }
    }

    /**
     * Unregisters both handlers and drops the sink, so later emit posts find eventSink null.
     * Worker threads started earlier keep running, and their replies are filtered out by mounted.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null); channel = null
        eventChannel?.setStreamHandler(null); eventChannel = null
        eventSink = null
    }

    // ---------------------------------------------------------------------
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // isAvailable, login, openTaobao and isTaobaoInstalled reply synchronously.
        // openTaobaoDeeplink and openTaobaoTrade reply later, from a main-thread post made after
        // their worker thread finishes. Unknown method names get notImplemented.
        when (call.method) {
            "isAvailable" -> {
                // SDK 未 init 时返回 false
                result.success(isAvailable())
            }
            "login" -> {
                // 入参可带上被拦截的授权链接，拉起授权页时使用
                val authUrl = call.argument<String>("url")
                Log.d(TAG, "[MethodChannel] login 收到 url=${authUrl?.take(60) ?: "null"}")
                // A login call without url keeps whatever pendingAuthUrl an earlier call stored.
                // tryTopAuth and the RemoteAuth step then reuse that older link.
                if (authUrl != null) pendingAuthUrl = authUrl

                // 优先拉起授权 Activity；不可用再回退旧路
                if (tryTopAuth()) {
                    // On the main thread, tryTopAuth returning true means startActivity did not
                    // throw. The authorization outcome itself arrives later as an event, not in
                    // this reply.
                    result.success(mapOf("launched" to true, "viaTopAuth" to true))
                    // Without this return, the fallback thread below would also start, and a
                    // second reply on result would be attempted.
                    return
                }
                // 旧路（RemoteAuth → AlibcLogin.showLogin）仅作兜底。
                // 必须异步：ensureSdkInit() 会同步阻塞最多 2.5s，同步调用会卡住 UI 线程。
                // The reply is sent before this thread finishes. The map returned by login() is
                // only logged; success or failure reaches Dart through emit().
                Thread {
                    // login() calls reflection-loaded SDK entry points and blocks in ensureSdkInit
                    // for up to 2.5 s, all on this worker thread.
                    val loginResult = login()
                    Log.d(TAG, "[Auth] login() thread done: $loginResult")
                }.start()
                // launched=false with async=true only says the fallback was scheduled. It carries
                // no authorization result.
                result.success(mapOf("launched" to false, "async" to true))
            }
            "openTaobao" -> {
                val url = call.argument<String>("url")
                // openTaobao runs synchronously on the main thread and tries up to four intents. A
                // null url opens the default page.
                result.success(openTaobao(url))
            }
            "openTaobaoDeeplink" -> {
                // 直接用 tbopen 链接拉起淘宝 APP，不依赖百川 SDK 状态。
                // 结果只回复一次。
                val url = call.argument<String>("url") ?: ""
                // Set by the first replyOnce call; any later call is ignored.
                var replied = false
                val replyOnce: (Boolean, String?) -> Unit = { ok, msg ->
                    if (!replied) {
                        replied = true
                        // Replies go out on the main thread; after detach the channel is null and
                        // the reply is dropped.
                        Handler(Looper.getMainLooper()).post {
                            // The reply map always has both keys, and message is an empty string
                            // when none was given.
                            if (mounted) result.success(mapOf("ok" to ok, "message" to (msg ?: "")))
                        }
                    }
                }
                // 在副线程执行
                Thread {
                    // The Boolean from openTaobaoDeeplink becomes ok. The message is always null
                    // here, so Dart receives an empty string.
                    replyOnce(openTaobaoDeeplink(url), null)
                }.start()
            }
            "isTaobaoInstalled" -> {
                // 检测淘宝 APP 是否安装（用 PackageManager 查询）。
                result.success(isTaobaoInstalled())
            }
            "openTaobaoTrade" -> {
                val url = call.argument<String>("url")
                // A missing pid becomes an empty string, which openTaobaoTrade treats as no taoke
                // parameters.
                val pid = call.argument<String>("pid") ?: ""
                // 防双重回复：只回复一次
                val replied = AtomicBoolean(false)
                // done can be called from several places: the early validation failures, the SDK's
                // success or failure callback, and the catch around openByUrl. compareAndSet lets
                // only the first of these answer result, which Flutter allows to be answered only
                // once.
                val replyOnce: (Boolean, String?) -> Unit = { ok, msg ->
                    if (replied.compareAndSet(false, true)) {
                        // done may run on the worker thread; the reply goes out on the main thread.
                        Handler(Looper.getMainLooper()).post {
                            if (mounted) result.success(mapOf("ok" to ok, "message" to (msg ?: "")))
                        }
                    }
                }
                // 在副线程执行
                Thread { openTaobaoTrade(url, pid, replyOnce) }.start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 用淘宝 tbopen 链接直接拉起手淘打开 h5 页面，不经百川 SDK：
     * ```
     * tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5
     *   &source=alimama&h5Url={url_encoded}
     * ```
     * 以 `//` 开头的链接先补上 https:。返回值只表示是否成功拉起。
     */
    private fun openTaobaoDeeplink(target: String?): Boolean {
        // A null, empty or whitespace-only target is logged and returns false before any intent is
        // built. The return inside ifEmpty leaves the whole function.
        val trimmed = (target?.trim() ?: "").ifEmpty {
            Log.w(TAG, "openTaobaoDeeplink: url 为空")
            return false
        }
        val httpsUrl = if (trimmed.startsWith("//")) "https:$trimmed" else trimmed
        return try {
            val tbopen =
                "tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav" +
                "&module=h5&source=alimama&h5Url=" +
                URLEncoder.encode(httpsUrl, "UTF-8")
            Log.d(TAG, "openTaobaoDeeplink: ${tbopen.take(110)}…")
            // FLAG_ACTIVITY_NEW_TASK starts the target in a task of its own.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tbopen)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startIntent 自带 activity==null / isFinishing 保护与异常捕获
            val ok = startIntent(intent)
            Log.d(TAG, "openTaobaoDeeplink 结果=$ok")
            ok
        } catch (e: Throwable) {
            // Anything thrown while building the link or intent also ends as false, just like a
            // failed launch.
            Log.w(TAG, "openTaobaoDeeplink 异常: ${e.javaClass.name} ${e.message}")
            false
        }
    }

    /**
     * 直接拉起手淘打开指定淘宝页面 —— 不走百川 SDK，纯 startActivity。
     * 依次尝试多个淘宝 scheme，任一成功即返回 true。
     */
    private fun openTaobao(target: String?): Boolean {
        // Returns true as soon as startActivity accepts one intent. startIntent absorbs
        // ActivityNotFoundException and other launch errors, so the loop simply moves on to the
        // next variant.
        return try {
            val t0 = target?.takeUnless { it.isBlank() }
                ?: DEFAULT_TBOPEN_PAGE
            val wrapped = wrapTbopen(t0)

            // Order matters. The unrestricted alitaobao intent goes first; the package-locked copy
            // is tried only if it failed, and the two alternative schemes come after that.
            val intents = listOf(
                "alitaobao" to Intent(Intent.ACTION_VIEW, Uri.parse(wrapped)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                // 限定由淘宝包处理
                "alitaobao+locked" to Intent(Intent.ACTION_VIEW, Uri.parse(wrapped)).apply {
                    // setPackage restricts resolution to TAOBAO_PKG, so no other app registered
                    // for the scheme can handle this intent.
                    setPackage(TAOBAO_PKG)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                // 其它 scheme 变体
                "alitaobaoclient" to Intent(Intent.ACTION_VIEW,
                    Uri.parse(wrapTbopen(t0, "alitaobaoclient://m.taobao.com/tbopen/index.html"))
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                "alitaobao4android" to Intent(Intent.ACTION_VIEW,
                    Uri.parse(wrapTbopen(t0, "alitaobao4android://m.taobao.com/tbopen/index.html"))
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )

            var ok = false
            // Each attempt logs its label and result. break stops at the first success, so the
            // target is never launched twice.
            for ((label, intent) in intents) {
                val s = startIntent(intent)
                Log.d(TAG, "openTaobao尝试[$label] target=$t0 => $s")
                if (s) { ok = true; break }
            }
            if (!ok) Log.w(TAG, "openTaobao 全部尝试失败。wrapped=$wrapped")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "openTaobao failed: ${e.message}")
            false
        }
    }

    /**
     * Runs on the worker thread started by onMethodCall. It validates the URL and the activity,
     * blocks in ensureTradeSdkReady for up to 6 s, then posts the openByUrl call to the main
     * thread. Every early exit and every SDK callback reports through done.
     */
    private fun openTaobaoTrade(
        urlStr: String?,
        pid: String,
        done: (Boolean, String?) -> Unit
    ) {
        // A whitespace-only URL trims to empty and fails here with a user-facing message.
        val url = urlStr?.trim()
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "openTaobaoTrade: url 为空")
            done(false, "商品链接缺失")
            return
        }
        // The activity is captured once, so the posted runnable uses the same instance that was
        // checked, even if activity is reassigned meanwhile.
        val act = activity
        if (act == null || act.isFinishing) {
            Log.w(TAG, "openTaobaoTrade: activity 不可用")
            done(false, "页面不可用，请返回后重试")
            return
        }
        // SDK 未就绪时先补一次 init
        if (!ensureTradeSdkReady()) {
            // ensureTradeSdkReady has just blocked this thread for up to 6 s. A false result
            // covers a missing activity, a reflection failure, an init failure and a timeout
            // alike.
            Log.w(TAG, "openTaobaoTrade: SDK 未就绪，放弃（避免 BC1000）")
            done(false, "淘宝组件未就绪，请稍后重试")
            return
        }
        // 在主线程调用 openByUrl
        Handler(Looper.getMainLooper()).post {
            // Exceptions thrown synchronously while building parameters or calling openByUrl
            // become a failure reply. Failures the SDK reports later arrive through onFailure
            // instead.
            try {
                // pid 为空时不传 taokeParams
                val showParams = AlibcShowParams().apply {
                    setOpenType(OpenType.Native)
                    setClientType("taobao")
                    setBackUrl(DEFAULT_BACK_URL)
                    setNewWindow(false)
                }
                // Both an empty pid and one of only spaces give null taoke params; any other pid
                // is wrapped as given.
                val taoke = if (pid.isBlank()) null else AlibcTaokeParams(pid)
                // The fifth argument is passed as null. The callback calls done from whichever
                // thread the SDK uses, and replyOnce then moves the reply to the main thread.
                AlibcTrade.openByUrl(
                    act, url, showParams, taoke, null,
                    object : AlibcTradeCallback {
                        override fun onTradeSuccess(result: Any?)     = done(true,  null)
                        override fun onFailure(code: Int, msg: String?) = done(false, "百川跳转失败 code=$code msg=${msg ?: ""}")
                    }
                )
                // Logged right after openByUrl returns and before any callback, so it does not
                // mean the page opened.
                Log.d(TAG, "openTaobaoTrade 已调用 openByUrl pid=${if (pid.isBlank()) "null(正确:s.click不传pid)" else pid}")
            } catch (e: Throwable) {
                Log.w(TAG, "openTaobaoTrade 抛异常: ${e.javaClass.name} ${e.message}")
                done(false, "打开淘宝商品页失败：${e.message}")
            }
        }
    }

    /**
     * openByUrl 之前确保 AlibcTradeSDK 已 init：已 init 直接返回 true，
     * 否则反射调用 init（BEFORE_CALL_API）并最多等待 6s 回调。
     */
    private fun ensureTradeSdkReady(): Boolean {
        // isSdkInit is set by this method's callback and also by ensureSdkInit's login-module
        // callback. Once either has succeeded, this returns true without touching the trade SDK.
        if (isSdkInit) return true
        // With no activity or application there is no context to init with, so the trade path
        // gives up without waiting.
        val act = activity ?: return false
        val app = act.application ?: return false
        return try {
            // The latch turns the callback-based init into a blocking call. It is created before
            // init is invoked, so a callback that fires during the invoke itself is not missed.
            val latch = CountDownLatch(1)
            try {
                // The SDK class, callback interface and strategy type are loaded by name. Any
                // missing one throws into the inner catch and returns false without waiting.
                val sdkCls = Class.forName("com.baichuan.nb_trade.core.AlibcTradeSDK")
                val cbCls = Class.forName("com.baichuan.nb_trade.callback.AlibcTradeInitCallback")
                val strategyCls = Class.forName("com.baichuan.nb_trade.core.AlibcTradeSDK\$InitStrategy")
                // get(null) works because BEFORE_CALL_API is a static field of the strategy type.
                val before = strategyCls.getField("BEFORE_CALL_API").get(null)
                // The dynamic proxy implements the init callback interface. Any method other than
                // onSuccess or onFailure returns null from the handler.
                val cbProxy = Proxy.newProxyInstance(
                    cbCls.classLoader,
                    arrayOf(cbCls)
                ) { _, m, args ->
                    when (m?.name) {
                        "onSuccess" -> { isSdkInit = true; Log.d(TAG, "ensureTradeSdkReady: trade SDK init onSuccess"); latch.countDown() }
                        "onFailure" -> {
                            // argAt guards against a short or null args array, and a missing or
                            // non-Int code becomes -1.
                            val code = argAt(args, 0) as? Int ?: -1
                            val msg = argAt(args, 1) as? String
                            Log.w(TAG, "ensureTradeSdkReady: init onFailure code=$code msg=$msg")
                            // A failure still releases the latch, so the wait ends early; the
                            // result is then false because isSdkInit stays false.
                            latch.countDown()
                        }
                    }
                    null
                }
                // 签名：init(Application, Map, AlibcTradeInitCallback, InitStrategy)
                sdkCls.getMethod(
                    "init", Application::class.java, Map::class.java,
                    cbCls, strategyCls
                ).invoke(null, app, HashMap<String, String>(), cbProxy, before)
                // Reaching this log only means init was invoked, not that it succeeded.
                Log.d(TAG, "ensureTradeSdkReady: init 已调用（BEFORE_CALL_API）")
            } catch (t: Throwable) {
                Log.w(TAG, "ensureTradeSdkReady: init 调用异常 ${t.javaClass.name} ${t.message}")
                return false
            }
            // await returns false after a 6 s timeout, and the method then reports false. A late
            // onSuccess still sets isSdkInit, so the next call returns true immediately.
            val ok = latch.await(6, TimeUnit.SECONDS)
            Log.d(TAG, "ensureTradeSdkReady: await=$ok isSdkInit=$isSdkInit")
            // Both checks are needed, because ok alone is also true after onFailure.
            ok && isSdkInit
        } catch (e: Exception) {
            Log.w(TAG, "ensureTradeSdkReady 异常: ${e.javaClass.name} ${e.message}")
            false
        }
    }

    /** 已是淘宝协议或已带 h5Url 的链接原样返回，否则作为 h5Url 拼到 [base] 后。 */
    @Throws(UnsupportedEncodingException::class)
    private fun wrapTbopen(url: String, base: String = DEFAULT_TBOPEN_PAGE): String =
        if (!url.contains("?h5Url=") &&
            !url.startsWith("alitaobaolink://") &&
            !url.startsWith("alitaobaoclient://") &&
            !url.startsWith("alitaobao4android://") &&
            !url.startsWith("tbopen://") &&
            !url.startsWith("alitaobao://") &&
            !url.startsWith("taobaointent://")
        ) base + "?h5Url=" + encodeH5Url(url) else url

    /**
     * URLEncoder applies form encoding: spaces become + rather than %20, and :, /, ?, = and & are
     * all escaped. That lets wrapTbopen embed a complete URL as a single h5Url value.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun encodeH5Url(url: String): String = URLEncoder.encode(url, "UTF-8")

    /**
     * Shared launcher for openTaobao and openTaobaoDeeplink. It returns true only when
     * startActivity came back without throwing, which does not show that the target app displayed
     * anything.
     */
    private fun startIntent(intent: Intent): Boolean {
        val act = activity
        // Nothing in this class assigns activity, so it stays null until outside code sets it.
        if (act == null) {
            Log.w(TAG, "startIntent失败：activity 为 null（授权弹窗在 Dialog 里，Activity 可能已 detach）")
            return false
        }
        // A finishing activity is refused up front rather than relying on startActivity to fail.
        if (act.isFinishing) {
            Log.w(TAG, "startIntent 失败：activity.isFinishing=true")
            return false
        }
        return try {
            act.startActivity(intent)
            Log.d(TAG, "startIntent 成功: intent=$intent  → 包=${intent.`package`}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "startIntent抛异常: ${e.javaClass.simpleName} ${e.message}", e)
            false
        }
    }

    // ====================================================================
    // 授权入口：拉起 BaichuanAuthActivity 承接授权，
    // 结果经 emitTopAuthResult → emit() → EventChannel 回传给 Dart。
    // ====================================================================

    /**
     * 拉起 BaichuanAuthActivity（带上 pendingAuthUrl），
     * 返回 true 表示已接手此次授权，调用方不再走老的 AlibcLogin.showLogin 路。
     * 在主线程时同步拉起并以实际结果为准；否则投递到主线程并直接返回 true。
     */
    private fun tryTopAuth(): Boolean {
        // Checked before anything is posted. A null or finishing activity makes the login branch
        // fall back to the legacy thread.
        val act = activity
        if (act == null || act.isFinishing) {
            Log.w(TAG, "TopAuth: activity不可用（null/finishing）")
            return false
        }
        return try {
            // ran records whether startActivity returned normally, and only the synchronous branch
            // reads it.
            val ran = AtomicBoolean(false)
            val run = Runnable {
                try {
                    // pendingAuthUrl is copied once, so the log and the extra see the same value
                    // even if another login call replaces it meanwhile.
                    val authUrlSnapshot = pendingAuthUrl
                    val logAuthUrl = authUrlSnapshot?.take(60) ?: "null"
                    Log.d(TAG, "拉起 BaichuanAuthActivity authUrl=$logAuthUrl")
                    val intent = Intent(act, BaichuanAuthActivity::class.java)
                    // A blank or null URL starts the activity without the auth_url extra.
                    if (!authUrlSnapshot.isNullOrBlank()) {
                        intent.putExtra("auth_url", authUrlSnapshot)
                    }
                    act.startActivity(intent)
                    ran.set(true)
                } catch (e: Throwable) {
                    Log.w(TAG, "拉起 BaichuanAuthActivity 失败: ${e.javaClass.name} ${e.message}")
                }
            }
            // onMethodCall arrives on the main thread, so calls from login take this branch and
            // report the real launch result. The posted branch returns true without knowing
            // whether the launch will succeed.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run.run()
                if (!ran.get()) return false
            } else {
                Handler(Looper.getMainLooper()).post(run)
            }
            true
        } catch (e: Throwable) {
            Log.w(TAG, "TopAuth 不可用: ${e.javaClass.name}: ${e.message}")
            false
        }
    }

    // ---------------------------------------------------------------------
    private fun login(): Map<String, Any?> {
        // Legacy fallback that runs on a worker thread. It prepares SDK state and builds a login
        // callback, then tries RemoteAuth.authorize with pendingAuthUrl; AlibcLogin.showLogin is
        // used only if authorize was not invoked. The returned map only describes which route was
        // taken, and the real outcome reaches Dart later through emit from whichever callback
        // fires. Anything thrown outside the RemoteAuth block yields err(-3, ...).
        return try {
            Log.w(TAG, "走旧路兜底（RemoteAuth → AlibcLogin.showLogin）")

            // 调百川任何入口前先补齐 AlibcTradeCommon 的 context 并初始化 TradeCommon / 登录模块
            ensureBaichuanContext(activity)
            ensureTradeCommonReady(activity)
            ensureSdkInit()

            val loginCls = Class.forName("com.alibaba.alibclogin.AlibcLogin")
            val callbackCls = Class.forName("com.alibaba.alibcprotocol.callback.AlibcLoginCallback")

            // 匿名 Proxy 实现回调
            val loginInstance = loginCls.getMethod("getInstance").invoke(null)
            // The callback is built here but is used only by showLogin. onSuccess logs its two
            // string arguments and reads the credentials through handleLoginResult. onFailure
            // emits a failure, using code -1 and message unknown when the arguments are missing or
            // of another type.
            val callback = Proxy.newProxyInstance(
                callbackCls.classLoader, arrayOf(callbackCls)
            ) { _, method, args ->
                when (method?.name) {
                    "onSuccess" -> {
                        val p1 = args?.getOrNull(0) as? String
                        val p2 = args?.getOrNull(1) as? String
                        Log.d(TAG, "Baichuan onSuccess p1=$p1 p2=$p2")
                        handleLoginResult(loginInstance)
                    }
                    "onFailure" -> {
                        val code = args?.getOrNull(0) as? Int ?: -1
                        val msg  = args?.getOrNull(1) as? String ?: "unknown"
                        Log.w(TAG, "Baichuan login onFailure code=$code msg=$msg")
                        emit(false, null, null, null, null, "百川登录失败 code=$code msg=$msg")
                    }
                    else -> {}
                }
                null
            }

            // Resolved before RemoteAuth is tried, so a missing showLogin aborts the whole method
            // with err(-3) even when a pending URL exists.
            val showLoginMethod = methodOf(loginInstance, "showLogin", callbackCls)
                ?: throw IllegalStateException("AlibcLogin.showLogin not found on ${loginInstance?.javaClass?.name}")

            // —— 有授权链接时用 RemoteAuth.authorize 拉起授权页，authUrl 经 AuthParam 传入 ——
            val pending = pendingAuthUrl
            Log.d(TAG, "[RemoteAuth入口] pendingAuthUrl=${if (!pending.isNullOrBlank()) pending.take(60) else "**空**"}")
            var usedRemoteAuth = false
            // With no pending URL, the RemoteAuth block is skipped entirely and showLogin is the
            // only route.
            if (pending.isNullOrBlank()) {
                Log.w(TAG, "RemoteAuth: pendingAuthUrl 为空")
            } else {
                // runCatching confines any failure in steps 1 to 4 to a log that includes up to
                // six causes. usedRemoteAuth then stays false and showLogin runs.
                runCatching {
                    val act = activity
                    if (act == null || act.isFinishing) {
                        Log.w(TAG, "RemoteAuth: activity不可用（null/finishing）")
                        // return@runCatching leaves only this lambda. usedRemoteAuth is still
                        // false, so the showLogin fallback below runs.
                        return@runCatching
                    }
                    // 1. 构造 Mtop 实例：优先 instance(site, Context)，不可用时回退 instance(Context, AppKey)
                    Log.d(TAG, "[步骤1] 准备造Mtop, act=$act")
                    val mtopCls = Class.forName("mtopsdk.mtop.intf.Mtop")
                    val siteCls = Class.forName("mtopsdk.mtop.intf.Mtop\$Site")
                    // Site.TAOBAO is read as a static String. If it is absent or not a String, the
                    // result is null, which rules out the site-based overload.
                    val siteTaobao = try {
                        siteCls.getField("TAOBAO").get(null) as? String
                    } catch (_: Throwable) { null }
                    Log.d(TAG, "[步骤1] Mtop=${mtopCls.name} site.TAOBAO=$siteTaobao")

                    // 参数类型是否为 Context（或名字含 Context）
                    fun isCtx(c: Class<*>): Boolean =
                        c == Context::class.java || c.name.contains("Context") || Context::class.java.isAssignableFrom(c)

                    // isCtx accepts Context, any subclass of it, or any class whose name contains
                    // Context. If the chosen type cannot take an Activity, the invoke below throws
                    // into onFailure.
                    val instanceBySite = mtopCls.methods.firstOrNull {
                        it.name == "instance" && it.parameterTypes.size == 2 &&
                            it.parameterTypes[0] == String::class.java && isCtx(it.parameterTypes[1])
                    }
                    Log.d(TAG, "[步骤1] inst2=$instanceBySite inst2参数=${instanceBySite?.parameterTypes?.map { it.name }?.toString() ?: "null"}")
                    var mtop: Any? = null
                    // The overload list is built only for the log line.
                    val overloads = mtopCls.methods.filter { it.name == "instance" }
                        .map { m -> m.parameterTypes.map { it.simpleName }.toString() }
                    Log.d(TAG, "[步骤1] instance 重载列表=$overloads")
                    // The site route needs both the overload and the site constant. It then calls
                    // a no-argument init if one exists and sets the security app key with index 0;
                    // each failure there is only logged.
                    if (instanceBySite != null && siteTaobao != null) {
                        mtop = instanceBySite.invoke(null, siteTaobao, act)
                        val initNoArg = mtopCls.methods.firstOrNull { it.name == "init" && it.parameterTypes.isEmpty() }
                        // If instance returned null, init is skipped here and the context-based
                        // fallback below runs.
                        if (initNoArg == null || mtop == null) {
                            val inits = mtopCls.methods.filter { it.name == "init" }
                                .map { m -> m.parameterTypes.map { it.simpleName } }
                            Log.w(TAG, "[步骤0] Mtop.init() 未找到（无参重载），现有init=$inits")
                        } else {
                            val initResult = runCatching { initNoArg.invoke(mtop) }
                            val initError = initResult.exceptionOrNull()
                                ?.let { " 异常=${it.javaClass.simpleName}:${it.message}" } ?: ""
                            Log.d(TAG, "[步骤0] Mtop.init() 已调用，返回=${initResult.getOrNull()}$initError")
                        }
                        // Both setters are matched only by name and parameter count. If
                        // setSecurityAppKey throws, setAppKeyIndex is not attempted.
                        runCatching {
                            mtopCls.methods.firstOrNull { it.name == "setSecurityAppKey" && it.parameterTypes.size == 1 }
                                ?.invoke(mtop, BAICHUAN_APP_KEY)
                            mtopCls.methods.firstOrNull { it.name == "setAppKeyIndex" && it.parameterTypes.size == 1 }
                                ?.invoke(mtop, 0)
                        }.onFailure { Log.w(TAG, "setSecurityAppKey 失败: ${it.message}") }
                    }
                    // Fallback when the site route was unavailable or produced null. The first
                    // two-parameter instance overload whose first parameter is Context-like is
                    // invoked with act and BAICHUAN_APP_KEY. If no such overload exists, the safe
                    // call leaves mtop null and the flow continues.
                    if (mtop == null) {
                        val instanceByCtx = mtopCls.methods.firstOrNull {
                            it.name == "instance" && it.parameterTypes.size == 2 && isCtx(it.parameterTypes[0])
                        }
                        mtop = instanceByCtx?.invoke(null, act, BAICHUAN_APP_KEY)
                        Log.w(TAG, "[步骤1] site 版 Mtop 未用上（inst2=$instanceBySite, site=$siteTaobao），已回退 AppKey 版")
                        try {
                            mtopCls.methods.firstOrNull { it.name == "init" && it.parameterTypes.isEmpty() }
                                ?.invoke(mtop)
                            Log.d(TAG, "[步骤0] 回退版 Mtop.init() 已调用")
                        } catch (e: Throwable) {
                            Log.w(TAG, "[步骤0] 回退版 init 异常: ${e.message}")
                        }
                    }
                    // getInstanceId is optional and only logged. The Mtop object is not passed to
                    // AuthParam or authorize afterwards.
                    val mtopId = try {
                        mtopCls.methods.firstOrNull { it.name == "getInstanceId" }?.invoke(mtop)
                    } catch (_: Throwable) { null }
                    Log.d(TAG, "[步骤1] mtop=$mtop instanceId=${mtopId ?: "?"}")

                    // 2. AuthParam(appKey, authUrl, false) —— authUrl 必传
                    Log.d(TAG, "[步骤2] mtop=$mtop, 准备造AuthParam")
                    val authParamCls = Class.forName("com.taobao.tao.remotebusiness.auth.AuthParam")
                    val ctorList = authParamCls.constructors.map { c -> c.parameterTypes.map { it.simpleName } }
                    Log.d(TAG, "[步骤2] AuthParam构造器=$ctorList")
                    // A constructor taking two Strings and a primitive boolean must exist.
                    // Otherwise getConstructor throws, the block fails and showLogin runs.
                    val ctor = authParamCls.getConstructor(String::class.java, String::class.java, Boolean::class.javaPrimitiveType)
                    val authParam = ctor.newInstance(BAICHUAN_APP_KEY, pending, false)
                    Log.d(TAG, "RemoteAuth: AuthParam=$authParam")

                    // 3. AuthListener 回调
                    val listenerCls = Class.forName("com.taobao.tao.remotebusiness.auth.AuthListener")
                    // The listener proxy turns the three outcomes into events. On success, the
                    // first string argument becomes sid. Cancel and fail become failures with
                    // fixed text.
                    val listener = Proxy.newProxyInstance(
                        listenerCls.classLoader, arrayOf(listenerCls)) { _, mm, mArgs ->
                        when (mm?.name) {
                            "onAuthSuccess" -> {
                                val sid = (mArgs?.getOrNull(0) as? String)
                                val extra = (mArgs?.getOrNull(1) as? String)
                                Log.d(TAG, "RemoteAuth onAuthSuccess: ${sid?.take(8)}… | $extra")
                                emit(true, sid, null, null, null, null)
                            }
                            "onAuthCancel" -> {
                                Log.w(TAG, "RemoteAuth onAuthCancel")
                                emit(false, null, null, null, null, "用户取消授权")
                            }
                            "onAuthFail" -> {
                                val code = mArgs?.getOrNull(0) as? String
                                val msg  = mArgs?.getOrNull(1) as? String
                                Log.w(TAG, "RemoteAuth onAuthFail: $code | $msg")
                                // The message is preferred over the code; with a null message, the
                                // code string becomes the suffix, and with both null the suffix
                                // reads null.
                                emit(false, null, null, null, null, "淘宝授权失败 ${msg ?: code}")
                            }
                            else -> {}
                        }
                        null
                    }

                    // 4. RemoteAuth.authorize(authParam, listener)
                    val remoteAuthCls = Class.forName("com.taobao.tao.remotebusiness.auth.RemoteAuth")
                    // authorize is chosen by name, by having two parameters, and by a second
                    // parameter that can accept the listener proxy. The first parameter's type is
                    // not checked before invoke.
                    val authorize = remoteAuthCls.methods.firstOrNull {
                        it.name == "authorize" && it.parameterTypes.size == 2 &&
                        it.parameterTypes[1].isAssignableFrom(listenerCls)
                    }
                    if (authorize != null) {
                        Log.d(TAG, "RemoteAuth.authorize 调用，url=${pending.take(80)}")
                        // This is a static call. usedRemoteAuth becomes true only if invoke
                        // returned without throwing.
                        authorize.invoke(null, authParam, listener)
                        usedRemoteAuth = true
                    } else {
                        val candidates = remoteAuthCls.methods.filter { it.name == "authorize" }
                            .map { m -> m.parameterTypes.map { it.name } }
                        Log.w(TAG, "RemoteAuth.authorize(AuthParam,AuthListener) 未找到！候选authorize方法=$candidates")
                    }
                }.onFailure { e ->
                    Log.w(TAG, "RemoteAuth 调用异常: ${e.javaClass.name} ${e.message}")
                    // At most six nested causes are logged, so a deep or self-referencing cause
                    // chain cannot loop forever.
                    var cause = e.cause
                    var i = 0
                    while (cause != null && i < 6) {
                        Log.w(TAG, "  cause[$i] = ${cause.javaClass.name}: ${cause.message}")
                        cause = cause.cause
                        i++
                    }
                }
            }

            // RemoteAuth 拉不起来时回退老路 showLogin
            if (!usedRemoteAuth) {
                Log.d(TAG, "回落到 AlibcLogin.showLogin(callback)")
                // A throw from showLogin is only logged, and the method still returns the success
                // map. Failures inside the SDK reach Dart only through the callback's onFailure.
                try { showLoginMethod.invoke(loginInstance, callback) }
                catch (t: Throwable) { Log.w(TAG, "showLogin 也失败: ${t.message}") }
            }

            // Here success means a launch route was invoked, and viaRemoteAuth tells which one.
            mapOf("success" to true, "launched" to true, "code" to 0, "viaRemoteAuth" to usedRemoteAuth)
        } catch (e: Throwable) {
            Log.w(TAG, "Baichuan login exception: ${e.javaClass.name} msg=${e.message} cause=${e.cause}", e)
            // -3 is the only code this class passes to err. When the exception has no message, the
            // text falls back to the cause's simple class name.
            err(-3, "唤起百川登录异常：${e.javaClass.simpleName}: ${e.message ?: e.cause?.javaClass?.simpleName}")
        }
    }

    /**
     * Runs inside the login callback proxy. It calls getUserInfo on the AlibcLogin instance and
     * expects a Map; any other result becomes null and ends in the no-credential failure. Values
     * are taken only if they are Strings, so a non-String userId becomes null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleLoginResult(loginInstance: Any?) {
        try {
            val userInfo = loginInstance?.javaClass?.getMethod("getUserInfo")?.invoke(loginInstance) as? Map<String, Any?>
            val userId     = userInfo?.get("userId") as? String
            val nick       = userInfo?.get("nick")   as? String
            val topToken   = userInfo?.get("topAccessToken") as? String
            val topCode    = userInfo?.get("topAuthCode") as? String

            Log.d(TAG, "Baichuan getUserInfo userId=$userId nick=$nick " +
                "topAccessToken=${topToken?.take(8)}… topAuthCode=${topCode?.take(8)}…")

            // Either credential alone is enough for success. For example, an empty topAccessToken
            // with a non-empty topAuthCode emits success with auth_code set and sid carrying the
            // empty or null token.
            if (topToken.isNullOrEmpty() && topCode.isNullOrEmpty()) {
                // 拿不到授权凭证则回报失败
                emit(false, null, null, userId, nick,
                    "百川未返回可用授权凭证（topAccessToken/topAuthCode 均为空）")
            } else {
                emit(true, topToken, topCode, userId, nick, null)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Baichuan parse login result failed: ${e.message}")
            emit(false, null, null, null, null, "解析百川登录结果失败：${e.message}")
        }
    }

    /**
     * Every authorization result leaves through this method. It builds a six-key map, where absent
     * values are sent as nulls, and posts delivery to the main looper, because Flutter event sinks
     * must be called on the platform thread. eventSink is read when the runnable runs, not when
     * emit is called, so a listener that cancels in between receives nothing.
     */
    private fun emit(
        success: Boolean,
        sid: String?,
        authCode: String?,
        userId: String?,
        nick: String?,
        message: String?,
    ) {
        val payload = mapOf(
            "success" to success,
            "sid" to sid,
            "auth_code" to authCode,
            "user_id" to userId,
            "nick" to nick,
            "message" to message,
        )
        Handler(Looper.getMainLooper()).post {
            try { eventSink?.success(payload) } catch (e: Exception) {
                Log.w(TAG, "Baichuan emit failed: ${e.message}")
            }
        }
    }

    /**
     * Uses the same success, launched and code keys as login's success map, plus a message, so
     * Dart can read both shapes the same way.
     */
    private fun err(code: Int, message: String): Map<String, Any?> =
        mapOf("success" to false, "launched" to false, "code" to code, "message" to message)

    /**
     * The index check avoids ArrayIndexOutOfBoundsException for proxy calls with fewer arguments.
     * For zero-argument methods, the proxy receives a null args array.
     */
    private fun argAt(args: Array<out Any?>?, i: Int): Any? =
        if (args != null && args.size > i) args[i] else null

    // ===== 反射辅助 ================================

    private fun methodOf(instance: Any?, name: String, vararg paramTypes: Class<*>): Method? {
        // A null instance yields null. Otherwise each class from the runtime type upward is asked
        // through getMethod, which sees public methods only. On a miss, that class's directly
        // implemented interfaces are tried before moving to the superclass, and the loop ends at
        // the first match or after the top of the hierarchy.
        instance ?: return null
        // 先在 public 方法里找，再查接口
        return instance.javaClass
            .let { c ->
                // 逐级向父类查找
                var cur: Class<*>? = c
                var found: Method? = null
                while (cur != null && found == null) {
                    try {
                        found = cur.getMethod(name, *paramTypes)
                    } catch (_: Throwable) {
                        // 接口
                        for (iface in cur.interfaces) {
                            try {
                                found = iface.getMethod(name, *paramTypes)
                                break
                            } catch (_: Throwable) {}
                        }
                        // This runs even when an interface matched; the loop still stops because
                        // found is now set.
                        cur = cur.superclass
                    }
                }
                found
            }
    }

    /** 给 AlibcTradeCommon 的静态 context 字段补上 Application（已有值则不动）。 */
    private fun ensureBaichuanContext(ctx: Context?): Boolean {
        // The application context must be an Application, or the method returns false without
        // reflection. The context field is searched on AlibcTradeCommon and its superclasses. A
        // field that already holds a value is left alone and counts as success, and any reflection
        // error returns false.
        val app = ctx?.applicationContext as? Application ?: return false
        return try {
            var cls: Class<*>? = Class.forName("com.alibaba.baichuan.trade.common.AlibcTradeCommon")
            var field: Field? = null
            while (cls != null && field == null) {
                field = try { cls.getDeclaredField("context") } catch (_: Throwable) { null }
                cls = cls.superclass
            }
            if (field == null) {
                Log.w(TAG, "Baichuan: AlibcTradeCommon.context 字段未找到")
                return false
            }
            field.isAccessible = true
            if (field.get(null) != null) return true
            field.set(null, app)
            Log.d(TAG, "Baichuan: AlibcTradeCommon.context 已设置（登录模块需要）")
            true
        } catch (_: Throwable) { false }
    }

    /**
     * 在后台线程补齐 AlibcTradeCommon 静态字段并调用 AlibcTradeCommon.init，
     * 同时输出 SecurityGuard / appKey / utdid 诊断日志。result==0 时记为已初始化。
     */
    private fun ensureTradeCommonReady(ctx: Context?): Boolean {
        // Without an Application the method returns false and no init thread is started.
        val app = ctx?.applicationContext as? Application
        if (app == null) {
            Log.w(TAG, "ensureTradeCommonReady: 拿不到 Application")
            return false
        }
        // The flag is set only after a result of 0. Failed or still-running attempts therefore do
        // not stop the next call from starting another init thread.
        if (tradeCommonInitDone) {
            Log.d(TAG, "ensureTradeCommonReady: 已初始化过，跳过")
            return true
        }
        // Everything below runs on the new thread. The method returns true as soon as the thread
        // starts, so callers such as login continue before TradeCommon.init has finished.
        val thread = Thread {
            try {
                // Static fields are filled before init: sApplication and context get the
                // Application, and sExtParams gets an empty map. Each is searched up the class
                // hierarchy and only logged when absent.
                setStaticField("sApplication", app)
                setStaticField("sExtParams", HashMap<String, String>())
                setStaticField("context", app)
                // diagSecurityGuard resets and re-runs the SecurityGuardManager initialization
                // before TradeCommon.init is called.
                diagSecurityGuard(app)

                val commonCls = Class.forName("com.alibaba.baichuan.trade.common.AlibcTradeCommon")
                val jsonCls = Class.forName("com.alibaba.fastjson.JSONObject")
                // The init overload is matched by shape: three parameters, the first able to
                // accept an Application, the second exactly fastjson's JSONObject and the third
                // exactly Map. No match throws, and the thread ends in the catch below.
                val initMethod = commonCls.methods.firstOrNull {
                    it.name == "init" && it.parameterTypes.size == 3 &&
                        it.parameterTypes[0].isAssignableFrom(Application::class.java) &&
                        it.parameterTypes[1] == jsonCls &&
                        it.parameterTypes[2] == Map::class.java
                } ?: throw IllegalStateException("AlibcTradeCommon.init(Application,JSONObject,Map) not found")

                // An empty JSONObject and an empty map are passed as the configuration arguments.
                val json = jsonCls.getDeclaredConstructor().newInstance()
                val t0 = System.currentTimeMillis()
                val ret = initMethod.invoke(null, app, json, HashMap<String, Any>())
                // result, errCode and errMsg are read as fields declared on the returned object's
                // own class. A missing field gives null, so code != 0 also covers a null result.
                val code = ret?.let { readIntField(it, "result") }
                val errCode = ret?.let { readIntField(it, "errCode") }
                val errMsg = ret?.let { readStringField(it, "errMsg") }
                val cost = System.currentTimeMillis() - t0
                Log.d(TAG, "TradeCommon.init result=$code errCode=$errCode errMsg=$errMsg cost=${cost}ms")
                if (code != 0) {
                    Log.w(TAG, "TradeCommon.init 未成功 result=$code（0=成功/1=失败/2=仅广告）⇒ MTOP 签名会失败，请看上面 errCode/errMsg")
                } else {
                    Log.d(TAG, "TradeCommon.init 成功（result=0，SecurityGuard 已就绪）")
                }

                // SecurityGuard.init 返回值诊断（字段名按 SDK 混淆后的名字读取）
                try {
                    // Calls init on AlibcSecurityGuard's instance through methodOf and logs fields
                    // a, b and c of its return value under the labels shown. Any failure is only
                    // logged.
                    val sg = Class.forName("com.alibaba.baichuan.trade.common.security.AlibcSecurityGuard")
                        .getMethod("getInstance").invoke(null)
                    val sgInit = methodOf(sg, "init")
                    val sgRet = sgInit?.invoke(sg)
                    if (sgRet != null) {
                        val sgCode = readIntField(sgRet, "a")
                        val sgErrCode = readIntField(sgRet, "b")
                        val sgErrMsg = readStringField(sgRet, "c")
                        Log.w(TAG, "SecurityGuard.init -> a(code)=$sgCode b(errCode)=$sgErrCode c(errMsg)=$sgErrMsg")
                    } else {
                        Log.w(TAG, "SecurityGuard.init 返回 null")
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "SecurityGuard 诊断失败: ${e.message}")
                }

                // getAppKey is invoked as a static method on AlibcTradeCommon; a null or empty key
                // is only logged.
                val appKey = try {
                    commonCls.getMethod("getAppKey").invoke(null) as? String
                } catch (_: Throwable) { null }
                Log.d(TAG, "AlibcTradeCommon.getAppKey()=$appKey")
                if (appKey.isNullOrEmpty()) {
                    Log.w(TAG, "appKey 仍为空——签名失败根因确认（安全图片/包名/签名证书与百川后台不一致）")
                }

                // The Application is passed in, so readUtdid does not depend on activity here.
                val utdid = readUtdid(app)
                Log.d(TAG, "MTOP 输入：UTDevice可用=${utdid != null} utdid=$utdid")
                if (!utdid.isNullOrEmpty()) {
                    Log.d(TAG, "✅ utdid 已就绪（长度=${utdid.length}）⇒ 设备指纹可用，MTOP 签名不应再因设备指纹失败；若仍报签名错误，请查安全图片/包名/证书是否与百川后台一致。")
                } else {
                    Log.w(TAG, "⚠️ 仍未取到 utdid（UTDevice 类在、但静态方法调用失败或返回空）⇒ 可能是【安全图片 yw_1222_baichuan.jpg 与百川后台不一致】或首次启动未完成上报。此时 MTOP 签名会报 ANDROID_SYS_GENERATE_MTOP_SIGN_ERROR。")
                }
                // Assigned last, so a throw anywhere above leaves the flag false. Only a result of
                // exactly 0 marks success.
                tradeCommonInitDone = code == 0
            } catch (e: Throwable) {
                Log.w(TAG, "ensureTradeCommonReady 异常: ${e.javaClass.name} msg=${e.message}")
                // At most five nested causes are logged after the exception itself.
                var cause = e.cause
                var i = 0
                while (cause != null && i < 5) {
                    Log.w(TAG, "  cause[$i]=${cause.javaClass.name}: ${cause.message}")
                    cause = cause.cause
                    i++
                }
            }
        }
        // Nothing joins this thread; the name only identifies it in logs and thread dumps.
        thread.isDaemon = true
        thread.name = "baichuan-trade-common-init"
        thread.start()
        return true
    }

    /** 依次尝试两个 UTDevice 类名与两个静态方法读取 utdid。 */
    private fun readUtdid(app: Context? = null): String? {
        // Falls back to the activity's application context when no context is passed. If neither
        // is available, the result is null.
        val ctx = app ?: activity?.applicationContext
        if (ctx == null) {
            Log.w(TAG, "readUtdid: 拿不到 Context，跳过")
            return null
        }
        // Tries two class names. For each class that loads, getUtdid is tried before
        // getUtdidForUpdate, each as a static method taking a Context. The first non-empty string
        // wins, so at most four calls are made.
        for (clsName in arrayOf("com.ut.device.UTDevice", "com.ta.utdid2.device.UTDevice")) {
            val cls = try { Class.forName(clsName) } catch (_: Throwable) { null } ?: continue
            for (methodName in arrayOf("getUtdid", "getUtdidForUpdate")) {
                val value = try {
                    val m = cls.getDeclaredMethod(methodName, Context::class.java)
                    m.isAccessible = true
                    m.invoke(null, ctx) as? String
                } catch (_: Throwable) { null }
                if (!value.isNullOrEmpty()) {
                    // Only the first 6 characters are logged, together with the length.
                    Log.d(TAG, "readUtdid: $clsName.$methodName → ${value.take(6)}…（长度 ${value.length}）")
                    return value
                }
            }
        }
        Log.w(TAG, "readUtdid: 两个类名 × 两个方法都未取到值")
        return null
    }

    /** 在 AlibcTradeCommon 及其父类上查找静态字段并赋值。 */
    private fun setStaticField(fieldName: String, value: Any?) {
        // The search starts at AlibcTradeCommon and stops at the first class in the hierarchy that
        // declares the field. Absence and set failures, such as a type mismatch, are only logged.
        try {
            var cls: Class<*>? = Class.forName("com.alibaba.baichuan.trade.common.AlibcTradeCommon")
            while (cls != null) {
                val field = try { cls.getDeclaredField(fieldName) } catch (_: Throwable) { null }
                if (field != null) {
                    field.isAccessible = true
                    field.set(null, value)
                    Log.d(TAG, "setStatic ${cls.simpleName}.$fieldName = ${value?.javaClass?.simpleName}")
                    return
                }
                cls = cls.superclass
            }
            Log.w(TAG, "setStatic: 字段 $fieldName 未找到")
        } catch (e: Throwable) {
            Log.w(TAG, "setStatic $fieldName 失败: ${e.message}")
        }
    }

    /**
     * 反复尝试初始化 SecurityGuardManager，直到其 guardManager 字段非空或 8s 超时。
     */
    private fun isSecurityGuardReady(ctx: Context?): Boolean {
        // Polls for up to 8 s until SecurityGuardManager's static guardManager is non-null.
        // AlibcSecurityGuard's init is called once first. Each round then checks the field, resets
        // sInited, calls initialize(Context) on the baichuan initializer, checks again and sleeps
        // 200 ms. With fast calls that is about 40 rounds; slow initialize calls mean fewer, since
        // the deadline is wall-clock time.
        val app = ctx?.applicationContext as? Application ?: return false
        try {
            val sg = Class.forName("com.alibaba.baichuan.trade.common.security.AlibcSecurityGuard")
                .getMethod("getInstance").invoke(null)
            sg?.javaClass?.getMethod("init")?.invoke(sg)
            Log.d(TAG, "已按官方 Demo 调用 AlibcSecurityGuard.getInstance().init()")
        } catch (e: Throwable) {
            Log.w(TAG, "AlibcSecurityGuard.init() 调用失败: ${e.javaClass.name} msg=${e.message}")
        }
        val managerCls = try {
            Class.forName("com.alibaba.wireless.security.open.SecurityGuardManager")
        } catch (_: Throwable) { null }
        if (managerCls == null) {
            Log.w(TAG, "isSecurityGuardReady: SecurityGuardManager 类不存在（osmss3rd-adapter AAR 缺失?）")
            return false
        }
        val guardField = try { managerCls.getDeclaredField("guardManager") } catch (_: Throwable) { null }
        if (guardField == null) {
            Log.w(TAG, "isSecurityGuardReady: 找不到 guardManager 字段（版本不匹配?）")
            return false
        }
        guardField.isAccessible = true
        val deadline = System.currentTimeMillis() + 8000
        var lastError: String? = null
        var attempt = 0
        while (System.currentTimeMillis() < deadline) {
            val ready = try { guardField.get(null) != null } catch (_: Throwable) { false }
            if (ready) {
                Log.d(TAG, "isSecurityGuardReady: SecurityGuard 已就绪（第 $attempt 次尝试），可以拉起 TopAuth")
                return true
            }
            // attempt counts initialize rounds, so a field that is already set on the first check
            // is reported as attempt 0.
            attempt++
            try {
                // sInited is reset before every initialize call. A failed reset is logged and
                // initialize is still tried.
                try {
                    val inited = managerCls.getDeclaredField("sInited")
                    inited.isAccessible = true
                    inited.setBoolean(null, false)
                } catch (e: Throwable) {
                    Log.w(TAG, "isSecurityGuardReady: 重置 sInited 失败 ${e.message}")
                }
                val initializer = managerCls.getMethod("getInitializer", String::class.java).invoke(null, "baichuan")
                val initialize = managerCls.methods.firstOrNull {
                    it.name == "initialize" && it.parameterTypes.size == 1 &&
                        Context::class.java.isAssignableFrom(it.parameterTypes[0])
                }
                if (initializer == null || initialize == null) {
                    throw IllegalStateException("getInitializer/initialize(Context) not found")
                }
                Log.d(TAG, "isSecurityGuardReady: initialize 第 $attempt 次返回 ${initialize.invoke(initializer, app)}")
            } catch (e: Throwable) {
                // The deepest cause is used, because a reflective invoke wraps SDK exceptions in
                // InvocationTargetException. getErrorCode is invoked on that cause, and the lookup
                // fails and gives null when the cause is not a SecException.
                val root = generateSequence(e) { it.cause }.last()
                val code = try {
                    Class.forName("com.alibaba.wireless.security.open.SecException")
                        .getMethod("getErrorCode").invoke(root)
                } catch (_: Throwable) { null }
                val msg = try { root.message } catch (_: Throwable) { null }
                lastError = "errorCode=$code msg=$msg type=${root.javaClass.simpleName}"
                Log.w(TAG, "isSecurityGuardReady: 第 $attempt 次 initialize 失败：$lastError")
            }
            val readyAfter = try { guardField.get(null) != null } catch (_: Throwable) { false }
            if (readyAfter) {
                Log.d(TAG, "isSecurityGuardReady: SecurityGuard 已就绪（第 $attempt 次尝试），可以拉起 TopAuth")
                return true
            }
            try {
                Thread.sleep(200L)
            } catch (_: InterruptedException) {
                return false
            }
        }
        Log.w(TAG, "isSecurityGuardReady: 等 8s 仍未就绪 ⇒ 回落。最后错误=$lastError")
        return false
    }

    /** SecurityGuardManager 初始化诊断：重新 initialize 并输出错误码与 getInstance 结果。 */
    private fun diagSecurityGuard(app: Application) {
        // Only logs and returns nothing. If SecurityGuardManager or SecException cannot be loaded,
        // the outer catch logs and all remaining steps are skipped.
        try {
            val managerCls = Class.forName("com.alibaba.wireless.security.open.SecurityGuardManager")
            val secExCls = Class.forName("com.alibaba.wireless.security.open.SecException")
            val getErrorCode = secExCls.getMethod("getErrorCode")
            val getMessage = secExCls.getMethod("getMessage")
            val initializer = managerCls.getMethod("getInitializer", String::class.java).invoke(null, "baichuan")
            Log.d(TAG, "SG: getInitializer=${initializer?.javaClass?.name ?: "null"}")

            try {
                val inited = managerCls.getDeclaredField("sInited")
                inited.isAccessible = true
                inited.setBoolean(null, false)
            } catch (e: Throwable) {
                Log.w(TAG, "SG: 重置 sInited 失败 ${e.message}")
            }

            // initialize is the first public method with a single Context-assignable parameter,
            // invoked on the initializer object. A thrown exception is unwrapped to its root cause
            // below.
            val initResult = runCatching {
                val initialize = managerCls.methods.firstOrNull {
                    it.name == "initialize" && it.parameterTypes.size == 1 &&
                        Context::class.java.isAssignableFrom(it.parameterTypes[0])
                } ?: throw IllegalStateException("SecurityGuardManager.initialize(Context) not found")
                initialize.invoke(initializer, app)
            }
            if (initResult.isSuccess) {
                Log.d(TAG, "SG: initialize(Context)=${initResult.getOrNull()} （非0=成功）")
            }
            initResult.exceptionOrNull()?.let { e ->
                val root = generateSequence(e) { it.cause }.last()
                val code = try { getErrorCode.invoke(root) } catch (_: Throwable) { null }
                val msg = try { getMessage.invoke(root) as? String } catch (_: Throwable) { null }
                Log.w(TAG, "SG: initialize 失败！errorCode=$code msg=$msg （type=${root.javaClass.name}）")
                // The mismatch hint is logged for any non-null error code, whatever its value.
                if (code != null) {
                    Log.w(TAG, "SG: 错误码 $code ⇒ 多为安全图片(yw_1222.jpg)与当前包名/签名证书不匹配")
                }
            }

            // getInstance(Context) is invoked as a static method. An exception and a null return
            // both lead to the null log line.
            val sgInstance = try {
                managerCls.methods.firstOrNull {
                    it.name == "getInstance" && it.parameterTypes.size == 1 &&
                        Context::class.java.isAssignableFrom(it.parameterTypes[0])
                }?.invoke(null, app)
            } catch (_: Throwable) { null }
            if (sgInstance == null) {
                Log.w(TAG, "SG: getInstance(context)=null ⇒ 后续 getAppKeyByIndex 必 NPE（本次闪退的根因）")
            } else {
                Log.d(TAG, "SG: getInstance(context)=${sgInstance.javaClass.name} （非null，安全组件就绪）")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "diagSecurityGuard 自身异常: ${e.javaClass.name} ${e.message}")
        }
    }

    /** 设备上淘宝 APP 是否已装（纯 PackageManager 查询）。 */
    private fun isTaobaoInstalled(): Boolean {
        return try {
            val ctx = activity?.applicationContext ?: return false
            val pm = ctx.packageManager ?: return false
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false. A missing activity also gives false.
            pm.getPackageInfo(TAOBAO_PKG, 0)
            true
        } catch (_: Throwable) { false }
    }

    /** 百川 SDK 是否已初始化且登录类可用 */
    private fun isAvailable(): Boolean {
        // Returns false until an init callback has set isSdkInit. After that, a successful forName
        // of AlibcLogin yields true, and a lookup that throws ends in the catch as false.
        if (!isSdkInit) return false
        return try {
            Class.forName("com.alibaba.alibclogin.AlibcLogin") != null ||
                Class.forName("com.randy.alibcextend.auth.TopAuth") != null
        } catch (_: Throwable) { false }
    }

    // ---------------------------------------------------------------------
    // 反射辅助：读实例字段。
    // ---------------------------------------------------------------------
    private fun readIntField(obj: Any?, fieldName: String): Int? = try {
        // Only fields declared on the object's own class are found. Inherited fields, a null obj
        // (where !! throws) and non-Number values all give null. Numbers of any width are narrowed
        // with toInt.
        val f = obj!!.javaClass.getDeclaredField(fieldName)
        f.isAccessible = true
        (f.get(obj) as? Number)?.toInt()
    } catch (_: Throwable) { null }

    private fun readStringField(obj: Any?, fieldName: String): String? = try {
        // Uses the same lookup as readIntField. A non-String value gives null rather than its
        // toString.
        val f = obj!!.javaClass.getDeclaredField(fieldName)
        f.isAccessible = true
        f.get(obj) as? String
    } catch (_: Throwable) { null }

    /**
     * 初始化百川登录模块并等待回调（最多 2.5s），返回 isSdkInit。
     */
    private fun ensureSdkInit(): Boolean {
        // Returns at once if either init path has already succeeded. The call blocks, and it is
        // reached only from login on a worker thread.
        if (isSdkInit) return true
        // 先补齐 AlibcTradeCommon.context
        ensureBaichuanContext(activity)
        // A missing login or callback class returns false before anything waits.
        val loginCls = try { Class.forName("com.alibaba.alibclogin.AlibcLogin") } catch (_: Throwable) { return false }
        val initCbCls = try { Class.forName("com.alibaba.alibcprotocol.callback.AlibcLoginCallback") } catch (_: Throwable) { return false }
        val latch = CountDownLatch(1)
        try {
            val loginInstance = loginCls.getMethod("getInstance").invoke(null)
            val initMethod = methodOf(loginInstance, "init", initCbCls)
                ?: throw IllegalStateException("AlibcLogin.init not found on ${loginInstance?.javaClass?.name}")
            // The proxy sets isSdkInit and releases the latch on success; on failure it only logs
            // and releases.
            val cb = Proxy.newProxyInstance(
                initCbCls.classLoader, arrayOf(initCbCls)
            ) { _, m, args ->
                when (m?.name) {
                    "onSuccess" -> { isSdkInit = true; latch.countDown() }
                    "onFailure" -> {
                        val code = argAt(args, 0) as? Int ?: -1
                        val msg  = argAt(args, 1) as? String ?: "unknown"
                        Log.w(TAG, "Baichuan login module init failed: code=$code msg=$msg")
                        latch.countDown()
                    }
                }
                null
            }
            initMethod.invoke(loginInstance, cb)
        } catch (_: Throwable) { latch.countDown() }
        // If init threw, the catch has already counted down, so this returns without waiting. A
        // timeout or interrupt is ignored and the current isSdkInit is returned; a late onSuccess
        // can still set it for later calls.
        try { latch.await(2500, TimeUnit.MILLISECONDS) } catch (_: Throwable) {}
        return isSdkInit
    }

    /**
     * 把当前 Activity 的主题切换为 `TopAuthDialogTheme` 样式；找不到该样式则跳过。
     */
    private fun applyTopAuthTheme(act: Activity) {
        // getIdentifier returns 0 when the app package has no style with this name. In that case
        // the activity keeps its current theme, and any other failure is only logged.
        try {
            val pkg = act.applicationContext.packageName
            val resId = act.applicationContext.resources
                .getIdentifier("TopAuthDialogTheme", "style", pkg)
            if (resId == 0) {
                Log.w(TAG, "applyTopAuthTheme: 找不到样式 TopAuthDialogTheme，跳过")
                return
            }
            act.setTheme(resId)
            Log.d(TAG, "applyTopAuthTheme: 已切换主题 resId=$resId（弹窗结束后自动还原）")
        } catch (e: Throwable) {
            Log.w(TAG, "applyTopAuthTheme 失败: ${e.message}")
        }
    }
}
