/*
 * Hosts one cached Flutter engine inside a FragmentActivity and connects the native side of the
 * app to it. onCreate first fetches or creates the engine under the key "cinema_engine", then sets
 * up the layout and window, and registers MethodChannels whose handlers call PlayerActivity,
 * MessageKeepAliveService, ApkChannelReader, FileProvider and PackageManager. It then binds plugin
 * instances to this activity and attaches a FlutterFragment that renders from that same cached
 * engine. Lifecycle callbacks look the engine up again by that key to send mainLifecycle,
 * taobaoAuthResume and goLogin to Dart, to reapply transparency after resume, and to forward
 * activity results. The cache keeps the engine across activity recreation, so plugin registration
 * branches on whether the engine is new.
 */
package com.belnera.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File

/**
 * 主容器 Activity，托管 Flutter 引擎。
 */
class MainActivity : FragmentActivity() {

    /// 当前是否有 SoloPlayerPage 打开。
    /// onBackPressed 据此决定优先 popBackStack 还是 super.onBackPressed。
    var isSoloPlayerActive: Boolean = false

    /// 分享通道 handler
    private var sharePlugin: SharePlugin? = null
    /// 抖音授权回调 plugin
    private var douyinAuthPlugin: DouyinAuthPlugin? = null

    /// 系统语音识别 Method Channel handler
    private var speechHandler: SpeechRecognitionHandler? = null

    /**
     * While isSoloPlayerActive is true, back first pops the child back stack of the fragment in
     * flutter_container, and the press is consumed as long as that container fragment still
     * exists. So with the flag set, the default handling runs only when flutter_container holds no
     * fragment. If the flag is false, the press goes straight to the default handling.
     */
    @Deprecated("Use OnBackPressedDispatcher")
    override fun onBackPressed() {
        // SoloPlayerPage 打开时，返回先弹 FlutterFragment 的子 backstack
        if (isSoloPlayerActive) {
            try {
                val flutterFragment = supportFragmentManager
                    .findFragmentById(R.id.flutter_container)
                if (flutterFragment != null) {
                    // popBackStack only enqueues the pop and does not run it at once, so the
                    // container check below does not depend on whether the pop has happened yet.
                    flutterFragment.childFragmentManager.popBackStack()
                }
            } catch (e: Exception) {
                // 失败时走下面的判断
            }
            if (supportFragmentManager.findFragmentById(R.id.flutter_container) != null) {
                // 仍有 Flutter 容器，留在 MainActivity
                return
            }
        }
        // Reached when the flag is false or no Flutter fragment is attached; the framework's
        // default back handling applies.
        super.onBackPressed()
    }

    /**
     * Does nothing when the Application is not a CinemaApp. onCreate applies the same cast, so in
     * that case the follow-up SDK initialisation is skipped as well.
     */
    private fun initAppLog() {
        // Application 是 CinemaApp 时初始化 AppLog
        val app = application as? CinemaApp ?: return
        app.initAppLog(this)
    }

    /**
     * The engine is resolved before super.onCreate. On recreation, the FragmentManager restores
     * the withCachedEngine FlutterFragment during super.onCreate, and that fragment looks up
     * "cinema_engine" in the cache when it attaches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 缓存中没有引擎时，通过 FlutterEngineGroup 新建并缓存；之后复用已缓存的引擎
        val isNewEngine = FlutterEngineCache.getInstance().get("cinema_engine") == null
        val engine: FlutterEngine
        if (isNewEngine) {
            val engineGroup = FlutterEngineGroup(this)
            // Keeps the group reachable through EngineGroupHolder; it is replaced only when this
            // activity has to create a new engine.
            EngineGroupHolder.group = engineGroup
            val engineGroupOptions = FlutterEngineGroup.Options(this)
                .setDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            engine = engineGroup.createAndRunEngine(engineGroupOptions)
            // FlutterFragment.withCachedEngine, onResume, the notify helpers,
            // restoreFlutterTransparency and onActivityResult all find the engine only through
            // this exact key.
            FlutterEngineCache.getInstance().put("cinema_engine", engine)
        } else {
            // The !! relies on the null check made at the start of onCreate, since nothing in
            // between removes the cache entry.
            engine = FlutterEngineCache.getInstance().get("cinema_engine")!!
        }

        super.onCreate(savedInstanceState)

        // 初始化 AppLog
        initAppLog()

        // AppLog 初始化之后再初始化 Pangle SDK
        val app = application as? CinemaApp
        app?.initPangleSDKsAfterAppLog()

        // Must come before the findViewById calls and before the fragment transaction that targets
        // flutter_container.
        setContentView(R.layout.activity_main)

        // 点触映射视图：底部面板 300dp，右侧不预留
        val touchRoot = findViewById<TouchRedirectLayout>(R.id.touch_root)
        touchRoot.bottomPanelDp = 300f
        touchRoot.rightReserveDp = 0f
        touchRoot.sdkActive = true

        // 系统栏透底：让 Flutter 内容延伸到状态栏和导航栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Decor fitting is turned off, so the transparent bars show whatever Flutter draws beneath
        // them, and insets become Flutter's concern.
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT

        // API 29+：左侧 110px 排除系统返回手势
        if (Build.VERSION.SDK_INT >= 29) {
            // Posted so the code runs after the decor view has been laid out, when decor.height is
            // known. For example, on a decor 2400px tall the excluded rect is (0,0)-(110,2400).
            window.decorView.post {
                val bandW = 110
                val decor = window.decorView
                try {
                    val rects = listOf(Rect(0, 0, bandW, decor.height))
                    decor.setSystemGestureExclusionRects(rects)
                    Log.d("SwipeBack", "exclusion rect set: 0..$bandW, h=${decor.height}")
                } catch (e: Exception) {
                    Log.w("SwipeBack", "exclusion rect failed: ${e.message}")
                }
            }
        }

        if (isNewEngine) {
            // A reused cached engine already carries the generated plugins, so registration
            // happens only together with engine creation.
            GeneratedPluginRegistrant.registerWith(engine)
        }

        // 私信转发与消息提示音
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/notify_relay"
        ).setMethodCallHandler { call, result ->
            if (call.method == "relayPrivateMessage") {
                // A missing argument becomes an empty string rather than failing the call. The
                // Boolean from PlayerActivity.relayPrivateMessage goes back to Dart unchanged.
                val title = call.argument<String>("title") ?: ""
                val body = call.argument<String>("body") ?: ""
                val convId = call.argument<String>("convId") ?: ""
                val fired = PlayerActivity.relayPrivateMessage(title, body, convId)
                result.success(fired)
            } else if (call.method == "playMessageAlert") {
                // 播放系统通知提示音并短震动
                try {
                    // applicationContext is used so the ringtone and the vibrator are not tied to
                    // this activity instance.
                    val ctx = applicationContext
                    val ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    // getRingtone may return null, in which case no sound plays. isLooping is set
                    // only from API 28, behind the guard.
                    RingtoneManager.getRingtone(ctx, ringUri)?.apply {
                        if (Build.VERSION.SDK_INT >= 28) isLooping = false
                    }?.play()
                    val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // VibrationEffect exists from API 26; older devices use the deprecated
                    // duration-only overload with the same 300 ms.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vib?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vib?.vibrate(300)
                    }
                } catch (e: Exception) {
                    Log.w("DramaFeed", "playMessageAlert failed: ${e.message}")
                }
                // Dart always receives true, even when the sound or vibration failed, because the
                // catch above only logs.
                result.success(true)
            } else {
                result.notImplemented()
            }
        }

        // 查询 PackageManager 安装信息
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/app_info"
        ).setMethodCallHandler { call, result ->
            if (call.method != "getInstallInfo") {
                // Setting a handler on a channel name replaces any earlier handler on the same
                // messenger. So when onCreate runs again with the cached engine, these handlers
                // switch over to the new activity.
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                val pm = packageManager
                val info = pm.getPackageInfo(packageName, 0)
                // From API 28 (P) the code is read from longVersionCode; below that, only the int
                // versionCode exists.
                val verCode: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode
                }
                // installer 包名查询：API 30+ 用 InstallSourceInfo，之下用 getInstallerPackageName
                val installer: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(packageName)
                }
                val isFromStore = isStoreInstaller(installer)
                // A null versionName or installer is sent as an empty string, so Dart always
                // receives four non-null entries.
                result.success(
                    mapOf(
                        "versionCode" to verCode,
                        "versionName" to (info.versionName ?: ""),
                        "installer" to (installer ?: ""),
                        "isFromStore" to isFromStore,
                    ),
                )
            } catch (e: Exception) {
                // Any failure, for example a package lookup exception, reaches Dart as an error
                // with code APP_INFO_FAILED and the exception message or "unknown".
                result.error("APP_INFO_FAILED", e.message ?: "unknown", null)
            }
        }

        // 安装邀请码渠道 handler
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/install_invite"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getChannelCode" -> result.success(ApkChannelReader.toMap(this@MainActivity))
                else -> result.notImplemented()
            }
        }

        // 安装归因诊断
        try {
            // Catches Throwable, so even an Error from the diagnostic report cannot abort onCreate
            // before the fragment is attached.
            InviteDiag.report(this)
        } catch (t: Throwable) {
            Log.w("MainActivity", "InviteDiag 启动失败：${t.message}")
        }

        // 消息保活服务的启动 / 停止
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/keep_alive"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // start and stop both answer true unconditionally; the service call's own
                    // outcome is not reported.
                    MessageKeepAliveService.start(this@MainActivity)
                    result.success(true)
                }
                "stop" -> {
                    MessageKeepAliveService.stop(this@MainActivity)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // 用系统应用打开本地文件，走 FileProvider
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/file_open"
        ).setMethodCallHandler { call, result ->
            if (call.method != "openFile") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val path = call.argument<String>("path")
            val mime = call.argument<String>("mime")
            // A null or empty path returns false without touching the file system. A null mime is
            // allowed and resolved inside openLocalFile.
            if (path.isNullOrEmpty()) {
                result.success(false)
                return@setMethodCallHandler
            }
            result.success(openLocalFile(path, mime))
        }

        // 查询 / 结束当前播放器
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.belnera.browser/main"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getActivePlayer" -> {
                    // The value from PlayerActivity.getActiveInfo is passed to Dart as is.
                    result.success(PlayerActivity.getActiveInfo())
                }
                "finishPlayer" -> {
                    PlayerActivity.finishActive()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // 仅在新建引擎时注册插件
        if (isNewEngine) {
        // These plugins are created only with a new engine. When the cached engine is reused, its
        // plugins are bound to this activity below, and speechHandler is created for it anew.
        val dramaFeedPlugin = DramaFeedPlugin()
        // Each plugin gets this activity before engine.plugins.add attaches it to the engine.
        dramaFeedPlugin.setActivity(this)
        engine.plugins.add(dramaFeedPlugin)

        val sp = SharePlugin()
        sp.activity = this
        engine.plugins.add(sp)
        sharePlugin = sp

        // 抖音授权回调
        val dapi = DouyinAuthPlugin()
        dapi.activity = this
        engine.plugins.add(dapi)
        douyinAuthPlugin = dapi

        val baichuanAuthPlugin = BaichuanAuthPlugin()
        baichuanAuthPlugin.activity = this
        engine.plugins.add(baichuanAuthPlugin)

        // PushPlugin receives no activity, so the reuse branch below has nothing to rebind for it.
        engine.plugins.add(PushPlugin())

        } else {
            (engine.plugins.get(DramaFeedPlugin::class.java) as? DramaFeedPlugin)?.setActivity(this)
            // Plugins are found by class and rebound to this activity. If a lookup yields null,
            // the field becomes null and nothing is rebound for that plugin.
            sharePlugin = (engine.plugins.get(SharePlugin::class.java) as? SharePlugin)?.also { it.activity = this }
            douyinAuthPlugin = (engine.plugins.get(DouyinAuthPlugin::class.java) as? DouyinAuthPlugin)?.also { it.activity = this }
            (engine.plugins.get(BaichuanAuthPlugin::class.java) as? BaichuanAuthPlugin)?.activity = this
        }

        // 系统语音识别 MethodChannel
        speechHandler = SpeechRecognitionHandler(this, engine.dartExecutor.binaryMessenger)

        // 挂载使用缓存引擎的 FlutterFragment：texture 渲染模式 + 透明
        if (supportFragmentManager.findFragmentById(R.id.flutter_container) == null) {
            // Added only when flutter_container is empty, so a fragment restored by the
            // FragmentManager is kept. Texture render mode produces the TextureView that
            // restoreFlutterTransparency later makes non-opaque.
            val flutterFragment = FlutterFragment.withCachedEngine("cinema_engine")
                .renderMode(RenderMode.texture)
                .transparencyMode(TransparencyMode.transparent)
                .build<FlutterFragment>()
            // commit is asynchronous, so the fragment attaches after onCreate returns.
            supportFragmentManager.beginTransaction()
                .replace(R.id.flutter_container, flutterFragment)
                .commit()
        }
    }

    override fun onDestroy() {
        // 释放系统语音识别
        try { speechHandler?.destroy() } catch (_: Exception) {}
        // Cleared after destroy so the released handler is not reached through this field again.
        speechHandler = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume; onPause sends the matching false.
        notifyMainLifecycle(true)
        notifyTaobaoAuthResume()
        // 有待处理的登录标记时，清除标记并通知 Flutter 跳转登录
        try {
            // FlutterSharedPreferences and the "flutter." key prefix are where the Dart
            // shared_preferences plugin stores values on Android, so this reads a flag written
            // from Dart.
            val sp = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val pendingLogin = sp.getString("flutter.pending_login", null)
            if (pendingLogin == "1") {
                // The flag is removed before goLogin is sent, so one stored "1" triggers the call
                // at most once; apply persists the removal asynchronously.
                sp.edit().remove("flutter.pending_login").apply()
                val engine = FlutterEngineCache.getInstance().get("cinema_engine")
                val messenger = engine?.dartExecutor?.binaryMessenger
                if (messenger != null) {
                    MethodChannel(
                        messenger,
                        "com.belnera.browser/main",
                    ).invokeMethod("goLogin", null)
                }
            }
        } catch (_: Exception) {}
        // 在多个延迟点重复恢复 Flutter 的透明合成
        try {
            // Schedules three independent attempts on the main thread, at 300, 800 and 1500 ms
            // after resume.
            val handler = Handler(Looper.getMainLooper())
            for (delay in longArrayOf(300, 800, 1500)) {
                handler.postDelayed({ restoreFlutterTransparency() }, delay)
            }
        } catch (_: Exception) {}
    }

    /// 通过 `main` MethodChannel 通知 Flutter 前后台切换
    private fun notifyMainLifecycle(resumed: Boolean) {
        try {
            val engine = FlutterEngineCache.getInstance().get("cinema_engine")
            // Returns silently when no engine is cached. invokeMethod is sent without a result
            // callback, so any reply from Dart is ignored.
            val messenger = engine?.dartExecutor?.binaryMessenger ?: return
            MethodChannel(
                messenger, "com.belnera.browser/main"
            ).invokeMethod("mainLifecycle", resumed)
        } catch (_: Exception) { /* Flutter 桥未 ready */ }
    }

    /// MainActivity 回到前台时通知 Flutter 侧（taobaoAuthResume）。
    private fun notifyTaobaoAuthResume() {
        try {
            val engine = FlutterEngineCache.getInstance().get("cinema_engine")
            val messenger = engine?.dartExecutor?.binaryMessenger ?: return
            MethodChannel(
                messenger, "com.belnera.browser/main"
            ).invokeMethod("taobaoAuthResume", null)
        } catch (_: Exception) { }
    }

    /**
     * 用系统默认应用打开本地文件。走 FileProvider 拿 content://，
     * 给 VIEW 意图加读权限。
     */
    private fun openLocalFile(path: String, mime: String?): Boolean {
        val file = File(path)
        if (!file.exists()) {
            Log.w("FileOpen", "文件不存在: $path")
            return false
        }
        try {
            // The authority is the package name plus SharePlugin.AUTHORITY_SUFFIX and must match
            // the app's FileProvider. A file outside the provider's configured paths makes
            // getUriForFile throw, and that is caught below.
            val uri = FileProvider.getUriForFile(
                this,
                packageName + SharePlugin.AUTHORITY_SUFFIX,
                file,
            )
            val type = mime?.takeIf { it.isNotBlank() } ?: run {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "*/*"
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Added so the viewer can start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            Log.d("FileOpen", "打开本地文件: $path mime=$type")
            // true means only that an activity was started, not that the file was actually
            // displayed.
            return true
        } catch (e: ActivityNotFoundException) {
            Log.w("FileOpen", "没有应用能打开这个文件: $path")
        } catch (e: Exception) {
            Log.w("FileOpen", "打开本地文件失败: ${e.message}")
        }
        return false
    }

    /**
     * 判断 installer 包名是否是常见的 Android 应用商店。
     */
    private fun isStoreInstaller(installer: String?): Boolean {
        // A null, empty or blank installer, such as when PackageManager reports none, is not a
        // store.
        if (installer.isNullOrBlank()) return false
        // 已知厂商商店包
        val known = setOf(
            "com.xiaomi.market",       // 小米 GetApps
            "com.huawei.appmarket",    // 华为 AppGallery
            "com.hihonor.appmarket",   // 荣耀
            "com.oppo.market",         // OPPO
            "com.heytap.market",       // ColorOS (OPPO 新版)
            "com.bbk.appstore",        // vivo
            "com.vivo.appstore",       // vivo
            "com.tencent.android.qqdownloader", // 应用宝
            "com.qihoo.appstore",      // 360
            "com.baidu.appsearch",     // 百度
            "com.meizu.mstore",        // 魅族
            "com.samsung.android.galaxyapps", // 三星
            "com.android.vending",     // Google Play
        )
        // An exact package match returns true before the keyword check runs.
        if (installer in known) return true
        // 兜底：通用商店关键词
        val lower = installer.lowercase()
        // Fallback substring match on the lowercased name. For example, "com.example.Market.lite"
        // matches "market", while "com.example.installer" matches nothing and returns false.
        return lower.contains("market") ||
               lower.contains("appstore") ||
               lower.contains("appmarket") ||
               lower.contains("qqdownloader")
    }

    /**
     * Reapplies transparency in two independent steps, each with its own catch, so a failure in
     * the renderer step never skips the view pass.
     */
    private fun restoreFlutterTransparency() {
        try {
            val engine = FlutterEngineCache.getInstance().get("cinema_engine")
            // 反射调用 FlutterRenderer.setTransparent / setTransparencyMode（未公开 API）
            val renderer = engine?.renderer
            if (renderer != null) {
                // Tries each public method name taking one primitive boolean and stops after the
                // first that is found and invoked. If neither exists, nothing is logged.
                for (name in listOf("setTransparent", "setTransparencyMode")) {
                    try {
                        val method = renderer.javaClass.getMethod(name, Boolean::class.javaPrimitiveType)
                        method.isAccessible = true
                        method.invoke(renderer, true)
                        Log.d("DramaFeed", "restoreFlutterTransparency: renderer.$name(true) ok")
                        break
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}

        // 递归扫 Flutter 容器视图树并对所有 TextureView 调 setOpaque(false)
        try {
            val container = findViewById<View>(R.id.flutter_container)
            // A null container is tolerated, because setOpaqueRecursive returns at once on null.
            setOpaqueRecursive(container, false)
        } catch (_: Exception) {}
    }

    /**
     * Depth-first walk: each TextureView is marked non-opaque and redrawn, and every ViewGroup's
     * children are visited in index order.
     */
    private fun setOpaqueRecursive(view: View?, opaque: Boolean) {
        if (view == null) return
        if (view is TextureView) {
            // With isOpaque false, the views behind the texture show through its transparent
            // pixels.
            view.isOpaque = opaque
            view.invalidate()
            Log.d("DramaFeed", "restoreFlutterTransparency: ${view.javaClass.simpleName} setOpaque($opaque)")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setOpaqueRecursive(view.getChildAt(i), opaque)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        notifyMainLifecycle(false)
    }

    // ===== PickerDiag 诊断 =====
    // 记录 onActivityResult 的到达情况，并把结果手动转发给引擎的 ActivityControlSurface。
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Logs are written before and after super, so the log shows whether the FragmentActivity
        // dispatch finished for this request code.
        Log.d("PickerDiag", "onActivityResult req=$requestCode result=$resultCode " +
            "hasData=${data != null} dataUri=${data?.data} clip=${data?.clipData?.itemCount ?: 0}")
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("PickerDiag", "onActivityResult super done req=$requestCode")
        // 手动转发到 engine 的 ActivityControlSurface
        try {
            val engine = FlutterEngineCache.getInstance().get("cinema_engine")
            // Delivered by hand to the engine's ActivityControlSurface. With no engine cached, the
            // safe call skips it but the success log still prints.
            engine?.activityControlSurface?.onActivityResult(requestCode, resultCode, data)
            Log.d("PickerDiag", "手动转发 result → engine.activityControlSurface done req=$requestCode")
        } catch (e: Exception) {
            Log.w("PickerDiag", "手动转发 result 失败: ${e.message}")
        }
    }
}
