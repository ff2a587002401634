/*
 * Hosts a full-screen DJX short-drama detail player inside a FragmentActivity and lays a
 * transparent Flutter overlay over it; the two talk over the player_overlay MethodChannel. Startup
 * runs in a fixed order: a cached Flutter engine is created before super.onCreate, Intent extras
 * fill the current drama, episode and free/unlock counts, the SDK detail fragment is added (after
 * polling if the SDK has not started), and then the overlay fragment is attached. SDK playback
 * callbacks update shared play-time fields and are passed on to Flutter. A watchdog keeps trying
 * reflection-based start paths until a real play callback arrives. Unlock requests are sent to
 * full-screen ad activities through PendingUnlockHolder, and teardown stops the watchdog, the
 * widget, audio focus and the player engine.
 */
package com.belnera.browser

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.bytedance.sdk.djx.DJXPlaySpeedScope
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams

import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

// 沉浸式剧场：独立全屏播放页，托管巨量 DJX 短剧详情页。
//
// 启动参数（Intent extras）：
//   dramaId / episode / freeEpisodes / unlockEpisodes / joinCode / member
class PlayerActivity : FragmentActivity() {

    companion object {
        /**
         * Holds the most recently created page. The static helpers below read it from any thread.
         * onDestroy clears it only while it still points at that page, so an older page being
         * destroyed does not drop a newer page's reference.
         */
        @Volatile private var instance: PlayerActivity? = null

        /**
         * Shows a banner in the live page's overlay. Returns false when no page exists or its
         * overlay channel is not set up yet. Otherwise it posts the call to the main thread and
         * returns true at once, so true means the call was queued, not that Flutter received it.
         * Any exception from invokeMethod is swallowed.
         */
        fun relayPrivateMessage(title: String, body: String, convId: String = ""): Boolean {
            val act = instance ?: return false
            val ch = act.overlayChannel ?: return false
            val args = HashMap<String, Any>().apply {
                put("title", title); put("body", body); put("convId", convId)
            }
            Handler(Looper.getMainLooper()).post {
                try { ch.invokeMethod("showPrivateMessageBanner", args) } catch (_: Exception) {}
            }
            return true
        }

        /**
         * Returns null when no page is live. Otherwise returns the drama id and the episode last
         * recorded by SDK callbacks or switchDrama, which can differ from the launch extras.
         */
        fun getActiveInfo(): Map<String, Any>? {
            val a = instance ?: return null
            return mapOf("dramaId" to a.currentDramaId, "episode" to a.currentEpisode)
        }

        /**
         * Does nothing when no page is live; otherwise finish() leads into the normal onDestroy
         * teardown.
         */
        fun finishActive() { instance?.finish() }

        private const val TAG = "PlayerActivity"

        private const val USE_SET_CURRENT_PAGE = false
        private const val ENABLE_NATIVE_PAGER = true

        // 起播看门狗：每 800ms 检查一次是否收到播放回调
        private const val START_WATCHDOG_INTERVAL_MS = 800L
        private const val START_WATCHDOG_MAX_TICKS = 24  // 最多盯 19.2 秒后放弃

        /**
         * 供浏览器/外部 Activity 启动本页。
         */
        fun start(
            ctx: Context,
            dramaId: Long,
            episode: Int,
            freeEpisodes: Int,
            unlockEpisodes: Int,
            member: Boolean = false,
            joinCode: String? = null,
        ) {
            // onCreate reads back each extra written here. joinCode is only added when non-empty,
            // so getStringExtra returns null and getParams later reports an empty string.
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application, start
            // this page.
            val intent = Intent(ctx, PlayerActivity::class.java).apply {
                putExtra("dramaId", dramaId)
                putExtra("episode", episode)
                putExtra("freeEpisodes", freeEpisodes)
                putExtra("unlockEpisodes", unlockEpisodes)
                if (!joinCode.isNullOrEmpty()) putExtra("joinCode", joinCode)
                putExtra("member", member)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }
    }

    /**
     * The drama and episode being shown. Both change at runtime through SDK callbacks and
     * switchDrama, and goLogin, requestOpenChat, getParams and getActiveInfo always read the
     * latest values.
     */
    private var currentDramaId: Long = 0L
    private var currentEpisode: Int = 1
    // 记录本页实际生效的免费/解锁集数，供 Flutter 侧 getParams 读取
    private var currentFree: Int = 10
    private var currentUnlock: Int = 10
    private var startJoinCode: String? = null   // 拼场码（Intent 传入；null = 无）
    /**
     * Null until createFlutterOverlay succeeds. Every message to Flutter uses a null-safe call on
     * it, so without an overlay these messages are silently dropped.
     */
    private var overlayChannel: MethodChannel? = null
    /**
     * Null before createDetail, after stopDetailPlayback, and while recreateDetail runs.
     * switchDrama checks whether it is present to choose between an in-place switch and a rebuild.
     */
    private var detailWidget: IDJXWidget? = null
    /**
     * playAccumulatedMs adds up closed play spans of the current episode, and playStartMs marks
     * the start of the open span while isPlaying is true. Example: play at 10,000 ms and pause at
     * 14,000 ms adds 4,000; resume at 20,000 and a read at 23,000 gives a total of 7,000.
     */
    private var playAccumulatedMs: Long = 0L
    private var playStartMs: Long = 0L
    /**
     * Time of the last pause. It is only used to drop an onDJXVideoOver that arrives shortly after
     * a pause; 0 means there has been no pause yet.
     */
    private var lastPauseMs: Long = 0L
    private var isPlaying = false
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set in createDetail. Until then, setTouchRouting and setRoomMemberMode from the overlay do
     * nothing to it, but roomMemberMode still takes effect because createDetail applies it.
     */
    private var touchRoot: PlayerTouchRedirectLayout? = null
    private var flutterEngine: FlutterEngine? = null
    /**
     * When true, vertical swipes are blocked on the touch layer, and showCustomAd answers the
     * SDK's ad step without opening an ad activity.
     */
    private var roomMemberMode = false
    private var speechHandler: SpeechRecognitionHandler? = null
    /**
     * Daemon timer that drives sendProgress once a second. It is replaced on each createDetail and
     * cancelled in onDestroy.
     */
    private var progressTimer: Timer? = null
    /**
     * Only the onDJXVideoPlay (with an episode key) and onDJXVideoContinue callbacks increase
     * this. The start watchdog compares it with a baseline to tell that playback really started.
     */
    @Volatile private var playCallbackSeq = 0
    // 类 → 是否为 DJXPlayerView 的判定缓存
    private val playerViewClassCache = HashMap<Class<*>, Boolean>()

    /**
     * The engine is warmed up before super.onCreate because super.onCreate may restore a
     * FlutterFragment built with withCachedEngine, and that fragment needs the engine to be in the
     * cache under its id by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 先创建并缓存播放器引擎，再 super
        warmUpPlayerEngineIfNeeded()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        instance = this
        // 屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true

        // Defaults match the field initialisers. A missing or non-positive dramaId finishes the
        // page below.
        currentDramaId = intent.getLongExtra("dramaId", 0L)
        currentEpisode = intent.getIntExtra("episode", 1)
        currentFree = intent.getIntExtra("freeEpisodes", 10)
        currentUnlock = intent.getIntExtra("unlockEpisodes", 10)
        startJoinCode = intent.getStringExtra("joinCode")
        roomMemberMode = intent.getBooleanExtra("member", false)
        Log.d(TAG, "onCreate: roomMemberMode=$roomMemberMode")
        Log.d(TAG, "onCreate: setContentView done, dramaId=$currentDramaId ep=$currentEpisode")

        // 播放页始终出声：解除 STREAM_MUSIC 静音
        setAppMediaMute(false)

        // Focus is requested before the dramaId check, so an early finish still releases it
        // through onDestroy and stopDetailPlayback.
        requestAudioFocus()

        if (currentDramaId <= 0) {
            finish()
            return
        }

        // Clears a completion flag left by an earlier unlock, so the first showCustomAd on this
        // page does not treat an old ad as watched.
        PendingUnlockHolder.adCompleted = false

        // SDK 初始化成功后创建详情页；否则短暂轮询等待
        val startSuccess = DJXSdk.isStartSuccess()
        Log.d(TAG, "onCreate: sdkStartSuccess=$startSuccess, creating detail...")
        // On this branch createDetail runs synchronously. On the polling branch detailWidget is
        // still null when the next log line runs, unless the SDK finishes starting between the two
        // checks.
        if (startSuccess) {
            createDetail()
        } else {
            waitSDKThenCreate(0)
        }
        Log.d(TAG, "onCreate: createDetail returned, detailWidget=${detailWidget != null}")

        // On the polling path the overlay and its channel start before the detail widget exists.
        // That is why the channel handlers reach detailWidget and touchRoot only through null-safe
        // calls.
        createFlutterOverlay()
        Log.d(TAG, "onCreate: createFlutterOverlay done")

        // 延迟预加载解锁广告页
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                CustomAdActivity.preload(this)
            } catch (_: Exception) {}
        }, 2000L)
    }

    override fun onResume() {
        super.onResume()
        // The keep-screen-on flags are applied again on every resume. scheduleResume then restarts
        // the watchdog with a fresh callback baseline, so coming back to the foreground counts as
        // a new start attempt.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true
        // 每次回到前台都补隐藏一次 SDK 进度条
        if (detailWidget != null) {
            // The fragment is looked up at call time, so this also covers a detail fragment
            // rebuilt by switchDrama.
            scheduleHideProgressBar(supportFragmentManager.findFragmentById(R.id.drama_container))
        }
        // 重启起播看门狗
        try {
            scheduleResume()
        } catch (e: Exception) {
            Log.w(TAG, "onResume scheduleResume failed: ${e.message}")
        }
    }

    // ----------------- 浮层 Flutter 引擎 -----------------
    // 一个透明 Flutter 引擎（playerMain 入口），以 "player_engine" 缓存，承载叠在全屏 SDK 详情之上的浮层。
    private fun warmUpPlayerEngineIfNeeded() {
        // The FlutterEngineGroup is shared through EngineGroupHolder and created on first use.
        // Each onCreate spawns a new engine from it and overwrites the 'player_engine' cache
        // entry, so the overlay always binds to this page's engine.
        val group = EngineGroupHolder.group ?: FlutterEngineGroup(this).also { EngineGroupHolder.group = it }
        val engine = group.createAndRunEngine(
            FlutterEngineGroup.Options(this).setDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    "package:cinema_hall_app/main.dart",
                    "playerMain"
                )
            )
        )
        flutterEngine = engine
        FlutterEngineCache.getInstance().put("player_engine", engine)
        Log.d(TAG, "player engine warmed up + cached (playerMain)")
    }

    private fun createFlutterOverlay() {
        try {
            // Reads back the engine cached by warmUpPlayerEngineIfNeeded. If it is missing, the
            // page runs with no overlay and no overlayChannel.
            val engine = FlutterEngineCache.getInstance().get("player_engine")
            if (engine == null) {
                Log.w(TAG, "player_engine not cached, skip flutter overlay")
                return
            }
            flutterEngine = engine

            // 初始化 AppLog 与 Pangle SDK
            (application as? CinemaApp)?.initAppLog(this)
            (application as? CinemaApp)?.initPangleSDKsAfterAppLog()

            // 注册所有 Flutter 插件
            GeneratedPluginRegistrant.registerWith(engine)

            // This one messenger carries both the overlay channel and whatever
            // SpeechRecognitionHandler registers with it.
            val messenger = engine.dartExecutor.binaryMessenger

            // 浮层 MethodChannel：Flutter 浮层与本页的双向通道
            overlayChannel = MethodChannel(messenger, "com.belnera.browser/player_overlay")
            speechHandler = SpeechRecognitionHandler(this, messenger)
            // Each arm answers through result exactly once, and unknown method names get
            // notImplemented. The arms read and write this page's fields directly; onDestroy
            // clears the handler, so calls that arrive later are not dispatched here.
            overlayChannel?.setMethodCallHandler { call, result ->
                    when (call.method) {
                        // —— 触摸重定向开关：暂停 = 触摸交给 Flutter 浮层 ——
                        "setTouchRouting" -> {
                            // A missing argument counts as enabled. enabled=false pauses
                            // redirecting, so touches stay with the Flutter overlay.
                            val enabled = call.argument<Boolean>("enabled") ?: true
                            touchRoot?.setRoutingPaused(!enabled)
                            Log.d(TAG, "setTouchRouting: enabled=$enabled")
                            result.success(true)
                        }
                        // —— 房间成员模式（禁上下滑 = 禁切剧）——
                        "setRoomMemberMode" -> {
                            // Stores the mode for showCustomAd and applies the swipe block if
                            // touchRoot already exists. Otherwise createDetail applies
                            // roomMemberMode when it builds the touch layer.
                            val v = call.argument<Boolean>("member") ?: false
                            roomMemberMode = v
                            touchRoot?.setBlockVerticalSwipe(v)
                            Log.d(TAG, "setRoomMemberMode: $roomMemberMode")
                            result.success(true)
                        }
                        // —— 静音/取消静音 ——
                        "setPlayerMute" -> {
                            // A missing argument means unmute. This goes through setAppMediaMute
                            // on the music stream rather than through the SDK player.
                            val mute = call.argument<Boolean>("mute") ?: false
                            setAppMediaMute(mute)
                            Log.d(TAG, "setPlayerMute: $mute (via setAppMediaMute)")
                            result.success(true)
                        }
                        // —— 停掉 SDK 详情并关闭本页 ——
                        "finish" -> {
                            // Playback stops before finish, so the watchdog and widget are gone
                            // right away. onDestroy calls stopDetailPlayback again, and by then it
                            // finds no widget.
                            runOnUiThread { stopDetailPlayback(); finish() }
                            result.success(true)
                        }
                        // —— 把 Flutter 侧的触摸事件转发给 SDK 详情 ——
                        "forwardMotion" -> {
                            // A missing action becomes -1 and missing coordinates become 0. The
                            // values are read as Number because the Flutter codec decodes Dart
                            // ints and doubles to different Java types.
                            val action = call.argument<Number>("action")?.toInt() ?: -1
                            val x = call.argument<Number>("x")?.toFloat() ?: 0f
                            val y = call.argument<Number>("y")?.toFloat() ?: 0f
                            forwardMotionToDetail(action, x, y)
                            result.success(true)
                        }
                        // —— 登录跳转：先写标记，再停 SDK 关闭本页 ——
                        "goLogin" -> {
                            // The keys use the 'flutter.' prefix of the shared_preferences plugin,
                            // so the Flutter app sees them under their bare names. commit() writes
                            // synchronously, so the flags are stored before this page finishes.
                            try {
                                // 在 Flutter 的 shared_preferences 中标记待登录及返回的剧集/集数
                                getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("flutter.pending_login", "1")
                                    .putString("flutter.pending_back_player", "1")
                                    .putLong("flutter.pending_back_drama", currentDramaId)
                                    .putInt("flutter.pending_back_ep", currentEpisode)
                                    .commit()
                            } catch (e: Exception) { Log.w(TAG, "goLogin mark failed: ${e.message}") }
                            runOnUiThread { stopDetailPlayback(); finish() }
                            Log.d(TAG, "goLogin: pending_back_player=1 drama=$currentDramaId ep=$currentEpisode")
                            result.success(true)
                        }
                        // —— 读取 Flutter 存的 access token ——
                        "getToken" -> {
                            // Returns null when no token is stored; otherwise the stored string is
                            // passed through unchanged.
                            val tok = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                .getString("flutter.access_token", null)
                            result.success(tok)
                        }
                        // —— 读一次挂起的 together 意图并清除 ——
                        // 非空值读后即删；写入时间超过 3 分钟视为过期，返回 null。
                        "getPendingTogether" -> {
                            // Reading consumes the value: a non-empty value is removed together
                            // with its timestamp, whether it is fresh or not. Example: a value
                            // written 2 minutes ago is returned; one written 4 minutes ago, or one
                            // with no timestamp (0), gives null. An empty string is returned as it
                            // is and is not removed.
                            var v: String? = null
                            try {
                                val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                v = sp.getString("flutter.pending_together", null)
                                if (!v.isNullOrEmpty()) {
                                    val ts = sp.getLong("flutter.pending_together_ts", 0)
                                    val fresh = ts > 0 && System.currentTimeMillis() - ts <= 3 * 60_000L
                                    sp.edit().remove("flutter.pending_together").remove("flutter.pending_together_ts").apply()
                                    if (!fresh) {
                                        Log.d(TAG, "getPendingTogether: '$v' 已过期(ts=$ts)，丢弃")
                                        v = null
                                    }
                                }
                            } catch (e: Exception) { Log.w(TAG, "getPendingTogether failed: ${e.message}") }
                            Log.d(TAG, "getPendingTogether -> $v")
                            result.success(v)
                        }
                        // —— 写入 together 意图及时间戳（null 写为 ""）——
                        "setPendingTogether" -> {
                            try {
                                // A null or missing argument is stored as an empty string, which
                                // getPendingTogether then returns without removing it. apply()
                                // writes to disk in the background, but the in-memory preferences
                                // change at once.
                                val v = call.argument<String>("pending") ?: ""
                                getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("flutter.pending_together", v)
                                    .putLong("flutter.pending_together_ts", System.currentTimeMillis())
                                    .apply()
                                Log.d(TAG, "setPendingTogether: $v")
                            } catch (e: Exception) { Log.w(TAG, "setPendingTogether failed: ${e.message}") }
                            result.success(true)
                        }
                        // —— 请求主引擎打开聊天，并关闭本页 ——
                        "requestOpenChat" -> {
                            // The drama and episode are captured before playback stops. The main
                            // engine's channel is used only if that engine can be found, and this
                            // page closes in every case.
                            val convId = call.argument<String>("convId") ?: ""
                            val dramaId = currentDramaId
                            val episode = currentEpisode
                            // 主引擎未缓存时不通知
                            try {
                                val engine = FlutterEngineCache.getInstance().get("cinema_engine")
                                val channel = engine?.dartExecutor?.binaryMessenger
                                    ?.let { MethodChannel(it, "com.belnera.browser/main") }
                                if (channel != null) {
                                    val args = HashMap<String, Any>().apply {
                                        put("convId", convId); put("dramaId", dramaId); put("episode", episode)
                                    }
                                    channel.invokeMethod("openChat", args)
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "requestOpenChat -> main failed: ${e.message}")
                            }
                            runOnUiThread { stopDetailPlayback(); finish() }
                            result.success(true)
                        }
                        // —— 读取本页启动参数 ——
                        "getParams" -> {
                            // Reports the values in effect now, not only the launch extras.
                            // dramaId and episode follow SDK callbacks and switchDrama, and a
                            // missing joinCode is sent as an empty string.
                            result.success(mapOf(
                                "dramaId" to currentDramaId,
                                "episode" to currentEpisode,
                                "freeEpisodes" to currentFree,
                                "unlockEpisodes" to currentUnlock,
                                "joinCode" to (startJoinCode ?: ""),
                            ))
                        }
                        // —— 切换短剧/集数（同一 Activity 内）——
                        "switchDrama" -> {
                            // sameDrama is computed before currentDramaId is overwritten;
                            // computing it afterwards would compare the new id with itself.
                            // Example: with current drama 42 and a live widget, a request for 42/5
                            // switches in place, while 43/1 rebuilds the detail.
                            val dramaId = call.argument<Number>("dramaId")?.toLong() ?: 0L
                            val episode = call.argument<Number>("episode")?.toInt() ?: 1
                            if (dramaId > 0) {
                                // 同剧只换集 → 原地切；跨剧 → 重建详情页
                                val sameDrama = dramaId == currentDramaId && detailWidget != null
                                currentDramaId = dramaId
                                currentEpisode = episode
                                runOnUiThread {
                                    if (sameDrama) switchEpisodeInPlace(episode) else recreateDetail()
                                }
                                scheduleHideProgressBar(supportFragmentManager.findFragmentById(R.id.drama_container))
                                result.success(true)
                            } else {
                                // A rejected switch leaves all state unchanged and answers with
                                // code INVALID, which makes the Dart call fail with a
                                // PlatformException.
                                result.error("INVALID", "dramaId <= 0", null)
                            }
                        }
                        else -> result.notImplemented()
                    }
            }

            // 挂载透明浮层 Flutter 容器
            if (supportFragmentManager.findFragmentById(R.id.player_flutter_container) == null) {
                // Added only when the container is empty. After a configuration change the
                // fragment manager restores the earlier overlay, and a second add would stack two
                // overlays. Texture render mode with a transparent background lets the SDK video
                // show through.
                val frag = FlutterFragment.withCachedEngine("player_engine")
                    .renderMode(RenderMode.texture)
                    .transparencyMode(TransparencyMode.transparent)
                    .build<FlutterFragment>()
                supportFragmentManager.beginTransaction()
                    .add(R.id.player_flutter_container, frag)
                    .commit()
            }

            Log.d(TAG, "flutter overlay created (playerMain)")
        } catch (e: Exception) {
            Log.w(TAG, "createFlutterOverlay error: ${e.message}", e)
        }
    }

    /**
     * Polls every 500 ms. Once the SDK reports success, or after 20 attempts (about 10 seconds),
     * createDetail is tried anyway; if no fragment can be made it finishes the page.
     */
    private fun waitSDKThenCreate(attempt: Int) {
        // A closed page stops waiting; a stopped one waits until it can commit again.
        if (isDestroyed) return
        if ((DJXSdk.isStartSuccess() || attempt >= 20) && !supportFragmentManager.isStateSaved) {
            createDetail()
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({ waitSDKThenCreate(attempt + 1) }, 500L)
    }

    /**
     * 挂 IDJXDramaListener：反射找到 detailConfig 上唯一参数类型为 IDJXDramaListener 的方法并调用；
     * 找不到或失败时只打日志。
     */
    private fun attachDramaListener(detailConfig: Any) {
        // The listener is installed through reflection instead of a named setter. The first
        // declared method whose only parameter is IDJXDramaListener is used. A reflection failure
        // is only logged, and then episode and play-time tracking never update.
        try {
            // 翻页时清零本集累计播放时长
            run {
                val listener = object : IDJXDramaListener {
                    override fun onDJXPageChange(position: Int, map: MutableMap<String, Any>?) {
                        // The episode prefers the 'index' key, then 'episode', then the zero-based
                        // pager position plus one, so position 0 becomes episode 1. A page change
                        // opens a new span from 0 accumulated ms and sets isPlaying before any
                        // play callback arrives.
                        val idx = (map?.get("index") as? Number)?.toInt()
                            ?: (map?.get("episode") as? Number)?.toInt()
                            ?: (position + 1)
                        if (idx > 0) {
                            currentEpisode = idx
                            playAccumulatedMs = 0L
                            playStartMs = SystemClock.elapsedRealtime()
                            isPlaying = true
                            Log.d(TAG, "onDJXPageChange ep=$idx")
                            sendDramaAction("pageChange", idx)
                        }
                    }
                    override fun onDJXVideoPlay(map: MutableMap<String, Any>?) {
                        // Here the fallback is 0. A play callback without an episode key is
                        // ignored completely and does not increase playCallbackSeq, so a running
                        // watchdog keeps retrying.
                        val idx = (map?.get("index") as? Number)?.toInt()
                            ?: (map?.get("episode") as? Number)?.toInt()
                            ?: 0
                        if (idx > 0) {
                            currentEpisode = idx
                            isPlaying = true
                            playStartMs = SystemClock.elapsedRealtime()
                            playCallbackSeq++
                            Log.d(TAG, "onDJXVideoPlay ep=$idx")
                            sendDramaAction("videoPlay", idx)
                        }
                    }
                    override fun onDJXVideoPause(map: MutableMap<String, Any>?) {
                        // Only an open span is closed, so repeated pauses do not count time twice.
                        // lastPauseMs is updated on every pause.
                        if (isPlaying) {
                            playAccumulatedMs += (SystemClock.elapsedRealtime() - playStartMs)
                            isPlaying = false
                        }
                        lastPauseMs = SystemClock.elapsedRealtime()
                        Log.d(TAG, "onDJXVideoPause")
                        sendDramaAction("videoPause", currentEpisode)
                    }
                    override fun onDJXVideoOver(map: MutableMap<String, Any>?) {
                        // 暂停后 600ms 内到达的 onDJXVideoOver 忽略
                        val pauseGap = SystemClock.elapsedRealtime() - lastPauseMs
                        // Example: a pause at 50,000 ms and an over event at 50,400 ms give a gap
                        // of 400, and the event is dropped; an over event at 51,000 is reported.
                        // While lastPauseMs is still 0, nothing is dropped.
                        if (lastPauseMs > 0 && pauseGap < 600) {
                            Log.d(TAG, "onDJXVideoOver ignored: just paused ${pauseGap}ms ago")
                            return
                        }
                        // 完播时上报本集累计播放时长
                        val total = playAccumulatedMs + if (isPlaying) (SystemClock.elapsedRealtime() - playStartMs) else 0L
                        Log.d(TAG, "onDJXVideoOver ep=$currentEpisode watched=${total}ms")
                        // The total includes the open span but does not close it, and it is
                        // clamped to at least 0 before sending.
                        sendDramaAction("videoOver", currentEpisode, total.coerceAtLeast(0))
                    }
                    override fun onDJXVideoContinue(map: MutableMap<String, Any>?) {
                        // Unlike onDJXVideoPlay, this reads no episode from the map and reports
                        // currentEpisode. It always increases playCallbackSeq, which ends a
                        // running watchdog round at its next run.
                        isPlaying = true
                        playStartMs = SystemClock.elapsedRealtime()
                        playCallbackSeq++
                        Log.d(TAG, "onDJXVideoContinue")
                        sendDramaAction("videoContinue", currentEpisode)
                    }
                }
                // 找第一个唯一参数为 IDJXDramaListener 的声明方法
                val setMethod = detailConfig.javaClass.declaredMethods.firstOrNull { m ->
                    m.parameterTypes.size == 1 &&
                    m.parameterTypes[0] == IDJXDramaListener::class.java
                }
                // setAccessible lets a non-public setter be called too; the return value of invoke
                // is ignored.
                if (setMethod != null) {
                    setMethod.isAccessible = true
                    setMethod.invoke(detailConfig, listener)
                    Log.d(TAG, "IDJXDramaListener attached via ${setMethod.name}")
                } else {
                    Log.w(TAG, "IDJXDramaListener setter not found on ${detailConfig.javaClass.simpleName}")
                }
            }

        } catch (e: Exception) {
            Log.w(TAG, "attachDramaListener failed: ${e.message}")
        }
    }

    /**
     * Every playback event goes to the overlay as onDramaAction, with 'index' and 'episode' set to
     * the same number. durationMs is capped at Int.MAX_VALUE (about 24.8 days) before it is
     * narrowed to Int, so a very large value cannot wrap to a negative number.
     */
    private fun sendDramaAction(action: String, ep: Int, durationMs: Long = 0L) {
        try {
            val args = hashMapOf<String, Any?>(
                "action" to action,
                "dramaId" to currentDramaId,
                "index" to ep,
                "episode" to ep,
                "duration_ms" to durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
            overlayChannel?.invokeMethod("onDramaAction", args)
        } catch (e: Exception) {
            Log.w(TAG, "sendDramaAction failed: ${e.message}")
        }
    }

    /**
     * Sends the same running total used for completion, truncated to whole seconds: 3,999 ms gives
     * 3. It carries no dramaId or episode, and after a page change it counts up again from the
     * reset total.
     */
    private fun sendProgress() {
        try {
            val total = playAccumulatedMs + if (isPlaying) (SystemClock.elapsedRealtime() - playStartMs) else 0L
            val posSec = (total / 1000).toInt()
            val args = hashMapOf<String, Any?>(
                "action" to "playbackProgress",
                "position" to posSec,
            )
            overlayChannel?.invokeMethod("onDramaAction", args)
        } catch (_: Exception) {}
    }

    /** 每秒调用 sendProgress 上报播放进度 */
    private fun startProgressTimer() {
        // Cancelling first keeps one timer per page even when createDetail runs again. The timer
        // thread is a daemon; each tick moves to the main thread, and the first tick runs
        // immediately.
        stopProgressTimer()
        progressTimer = Timer("player-progress", true)
        progressTimer?.scheduleAtFixedRate(object : TimerTask() {
            // 通道调用须在主线程
            override fun run() { runOnUiThread { sendProgress() } }
        }, 0, 1000)
    }

    /**
     * Does nothing when no timer is running.
     */
    private fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun createDetail() {
        try {
            // Answers the SDK's three unlock hooks: the flow start is confirmed at once as an ad
            // unlock, the flow end clears the completion flag, and showCustomAd decides how the ad
            // step is satisfied.
            val unlockListener = object : IDJXDramaUnlockListener {
                override fun unlockFlowStart(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.UnlockCallback,
                    map: Map<String, Any>?
                ) {
                    // Each confirmed unlock asks for currentUnlock episodes of this drama by the
                    // ad method; the last argument is passed as false.
                    callback.onConfirm(
                        DJXDramaUnlockInfo(
                            drama.id,
                            currentUnlock,
                            DJXDramaUnlockMethod.METHOD_AD,
                            false
                        )
                    )
                }

                override fun unlockFlowEnd(
                    drama: DJXDrama,
                    errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
                    map: Map<String, Any>?
                ) {
                    // errCode is not checked, so this runs the same way for success and failure,
                    // and the next unlock always starts without a completed ad.
                    PendingUnlockHolder.adCompleted = false
                }

                // 解锁广告：每次解锁计数 +1，计数 % 3 == 1 时走 heavy（CustomAdActivity），
                // 其余走 light（LightFullscreenAdActivity）。
                override fun showCustomAd(drama: DJXDrama, callback: IDJXDramaUnlockListener.CustomAdCallback) {
                    // 房间成员：跳过广告，直接回执已看完
                    if (roomMemberMode) {
                        Log.d(TAG, "showCustomAd: room member → 跳过广告，直接回执已看完")
                        // Each callback step is wrapped on its own, so a throw from onShow does
                        // not stop onRewardVerify. The skip paths below use the same two-step
                        // answer.
                        try { callback.onShow("0") } catch (_: Exception) {}
                        try { callback.onRewardVerify(DJXRewardAdResult(true, null)) } catch (_: Exception) {}
                        return
                    }
                    // 防连弹：距上次广告结束 < 5 秒 → 直接回执已看完
                    val sinceAd = System.currentTimeMillis() - PendingUnlockHolder.lastAdFinishMs
                    // A lastAdFinishMs of 0 means no finished ad is recorded. Example: an ad that
                    // ended 3,200 ms ago gives sinceAd 3,200, and the request is answered at once;
                    // at 5,000 ms or more the counter below decides which ad to show.
                    if (PendingUnlockHolder.lastAdFinishMs > 0 && sinceAd < 5000) {
                        Log.d(TAG, "showCustomAd: 距上次广告结束 ${sinceAd}ms → 去重跳过（不连弹）")
                        try { callback.onShow("0") } catch (_: Exception) {}
                        try { callback.onRewardVerify(DJXRewardAdResult(true, null)) } catch (_: Exception) {}
                        return
                    }
                    // 广告已看完 → 直接回执
                    if (PendingUnlockHolder.adCompleted) {
                        try { callback.onShow("0") } catch (_: Exception) {}
                        try { callback.onRewardVerify(DJXRewardAdResult(true, null)) } catch (_: Exception) {}
                        return
                    }
                    PendingUnlockHolder.unlockAdCount++
                    val n = PendingUnlockHolder.unlockAdCount
                    // Only n % 3 == 1 takes the heavy path, so counts 1, 2, 3, 4, 5 choose heavy,
                    // light, light, heavy, light.
                    if (n % 3 != 1) {
                        // —— light：拉起 LightFullscreenAdActivity，失败则静默放行 ——
                        Log.d(TAG, "showCustomAd: 第 ${n} 次解锁 → light（直投位 YOUR_AD_SLOT_ID）→ 拉起 LightFullscreenAdActivity")
                        // The callback is stored before the ad activity starts, so the activity
                        // can reach it through PendingUnlockHolder. If the start throws, the
                        // unlock is granted here instead.
                        PendingUnlockHolder.pendingCustomAdCallback = callback
                        try {
                            startActivity(Intent(this@PlayerActivity, LightFullscreenAdActivity::class.java))
                        } catch (e: Exception) {
                            Log.w(TAG, "light ad 起页失败: ${e.message} → 静默放行")
                            try { callback.onShow("0") } catch (_: Exception) {}
                            try { callback.onRewardVerify(DJXRewardAdResult(true, null)) } catch (_: Exception) {}
                        }
                        return
                    }

                    // —— heavy：CustomAdActivity 激励视频 ——
                    Log.d(TAG, "showCustomAd: 第 ${n} 次解锁 → heavy（有秒数模板激励视频）")

                    // 起解锁广告前暂停在播剧集；精确匹配未命中时退到宽匹配
                    try {
                        // Works on the SDK fragment's view tree. When the exact DJXPlayerView
                        // match pauses nothing, a second pass matches any class name containing
                        // player, video or surface.
                        val hostView = detailWidget?.getFragment()?.view
                        val exact = pausePlayerViewsInTree(hostView)
                        val paused = if (exact > 0) exact else pausePlayerViewsInTree(hostView, wide = true)
                        Log.d(TAG, "起解锁广告前暂停剧集: $paused 个播放器")
                    } catch (e: Exception) { Log.w(TAG, "起解锁广告前暂停失败: ${e.message}") }

                    // Unlike the light path, a failed start here reports onError instead of
                    // granting the unlock.
                    PendingUnlockHolder.pendingCustomAdCallback = callback
                    try {
                        startActivity(Intent(this@PlayerActivity, CustomAdActivity::class.java))
                    } catch (e: Exception) {
                        Log.w(TAG, "showCustomAd error: ${e.message}")
                        try { callback.onError() } catch (_: Exception) {}
                    }
                }
            }

            // The free-episode count comes from currentFree and is passed together with the unlock
            // listener above.
            val detailConfig = DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_SPECIFIC,
                currentFree,
                unlockListener
            )
            detailConfig.hideBack(true, null)
            detailConfig.hideTopInfo(true)
            detailConfig.hideBottomInfo(true)
            detailConfig.hideMore(true)
            detailConfig.hideCellularToast(true)   // 关 SDK 流量提示
            detailConfig.hideRewardDialog(true)    // 隐藏 SDK 自带奖励弹窗

            // 隐藏点赞/追剧按钮
            detailConfig.hideLikeButton(true)
            detailConfig.hideFavorButton(true)
            detailConfig.setBottomOffset(0)
            detailConfig.infiniteScrollEnabled(true)

            // 注册 IDJXDramaListener：集数 / 播放状态回调
            attachDramaListener(detailConfig)

            // The start episode is currentEpisode, which after switchDrama or a rebuild is the
            // requested episode; the entry source is DRAMA_CARD.
            val params = DJXWidgetDramaDetailParams.obtain(
                currentDramaId,
                currentEpisode,
                detailConfig
            ).from(DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DRAMA_CARD)

            // A null factory and a widget without a fragment both end up here, and the page
            // finishes instead of showing an empty container.
            detailWidget = DJXSdk.factory()?.createDramaDetail(params)
            val df = detailWidget?.fragment
            if (df == null) {
                Log.w(TAG, "detail fragment null, finish")
                finish()
                return
            }

            // commit() is asynchronous, so the fragment has no view yet. scheduleHideProgressBar
            // and the watchdog below try again later rather than using it now.
            val fm = supportFragmentManager
            fm.beginTransaction()
                .add(R.id.drama_container, df)
                .commit()

            Log.d(
                TAG,
                "detail added: dramaId=$currentDramaId ep=$currentEpisode free=$currentFree unlock=$currentUnlock"
            )

            scheduleHideProgressBar(df)

            // 预加载 light 解锁广告
            try { LightFullscreenAdActivity.preload(this) } catch (e: Exception) {
                Log.w(TAG, "light ad preload error: ${e.message}")
            }

            // 初始化触摸重定向层
            val root = findViewById<PlayerTouchRedirectLayout>(R.id.player_root)
            // Panel sizes are given in dp. The swipe block follows the current roomMemberMode, and
            // each blocked swipe is reported to the overlay as a swipeBlocked action.
            touchRoot = root
            root.setTopPanelDp(140f)
            root.setBottomPanelDp(300f)
            root.setRightPanelDp(76f)
            root.setBlockVerticalSwipe(roomMemberMode)
            root.setOnVerticalSwipeBlocked {
                runOnUiThread {
                    try {
                        overlayChannel?.invokeMethod(
                            "onDramaAction",
                            hashMapOf<String, Any?>("action" to "swipeBlocked")
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "swipeBlocked notify failed: ${e.message}")
                    }
                }
            }
            root.postDelayed({ root.setSdkActive(true) }, 400)
            // Progress reporting and the start watchdog begin with every detail creation,
            // including rebuilds triggered by switchDrama.
            startProgressTimer()

            scheduleResume()
        } catch (e: Exception) {
            // Any exception during setup finishes the page.
            Log.w(TAG, "createDetail error: ${e.message}")
            finish()
        }
    }

    /**
     * 等详情 fragment 的 view 创建后（最多 20×100ms 重试），反射调用 VerticalViewPager.setCanScroll(false)。
     */
    private fun disablePagerScrollWithRetry(df: Fragment, attempt: Int) {
        // While the view is null, this retries every 100 ms and gives up after attempt 20 (about 2
        // seconds). The pager search is then posted to the view, so it runs on a later turn of the
        // main loop.
        val view = df.view
        if (view == null) {
            if (attempt < 20) Handler(Looper.getMainLooper()).postDelayed({ disablePagerScrollWithRetry(df, attempt + 1) }, 100L)
            else Log.w(TAG, "disablePagerScroll: fragment view still null after ${attempt} retries")
            return
        }
        view.post {
            try {
                val pager = findVerticalPager(view)
                if (pager != null) {
                    // setCanScroll is looked up on the runtime class with a primitive boolean
                    // parameter. If it is missing, the call throws and the error is only logged.
                    pager.javaClass.getMethod("setCanScroll", Boolean::class.javaPrimitiveType)
                        .invoke(pager, false)
                    Log.d(TAG, "detail pager: native scroll disabled (attempt=$attempt)")
                } else {
                    Log.w(TAG, "detail pager: VerticalViewPager not found (attempt=$attempt)")
                }
            } catch (e: Exception) {
                Log.w(TAG, "disable pager scroll failed: ${e.message}")
            }
        }
    }

    /**
     * Depth-first search that returns the first view whose exact class name matches. Subclasses
     * with other names are not found.
     */
    private fun findVerticalPager(root: View?): View? {
        if (root == null) return null
        if (root.javaClass.name == "com.bytedance.sdk.djx.core.business.view.VerticalViewPager") return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val f = findVerticalPager(root.getChildAt(i))
                if (f != null) return f
            }
        }
        return null
    }

    /**
     * 调试用：把 IDJXWidget 方法、DJXWidgetDramaDetailParams 字段、DJXDramaDetailConfig 方法打到 logcat。
     */
    private fun dumpDjxWidgetApi() {
        // Each of the three sections has its own try, so one failure does not skip the others.
        // Output goes only to the log.
        try {
            val methods = IDJXWidget::class.java.methods
            Log.d(TAG, "=== IDJXWidget methods (${methods.size}) ===")
            methods.sortedWith(compareBy { it.name }).forEach { m ->
                val p = m.parameterTypes.joinToString(",") { it.simpleName }
                Log.d(TAG, "  API: ${m.name}(${p}) -> ${m.returnType.simpleName}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "dump IDJXWidget failed: ${t.message}")
        }
        try {
            val cls = Class.forName("com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams")
            val fields = cls.declaredFields
            Log.d(TAG, "=== DJXWidgetDramaDetailParams fields (${fields.size}) ===")
            fields.forEach { f ->
                Log.d(TAG, "  PARAM: ${f.name} : ${f.type.simpleName}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "dump DetailParams failed: ${t.message}")
        }
        try {
            // 只列 public 方法（排 Object 默认方法）
            val cls = DJXDramaDetailConfig::class.java
            val methods = cls.methods
            Log.d(TAG, "=== DJXDramaDetailConfig methods (${methods.size}) ===")
            methods.filter { it.declaringClass.simpleName != "Object" }
                .sortedWith(compareBy { it.name }).forEach { m ->
                val p = m.parameterTypes.joinToString(",") { it.simpleName }
                Log.d(TAG, "  CFG: ${m.name}(${p}) -> ${m.returnType.simpleName}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "dump DetailConfig failed: ${t.message}")
        }
    }

    /**
     * 重建 detail：先 destroy 旧 widget、从 container 移除旧 fragment，
     * 再用最新 currentDramaId/currentEpisode/currentFree/currentUnlock 调 createDetail()。
     */
    private fun recreateDetail() {
        // Destroy and removal are guarded separately. commitNowAllowingStateLoss removes the old
        // fragment synchronously, so the container is empty before createDetail adds the new one,
        // and it does not throw after state is saved. createDetail also restarts the progress
        // timer and the watchdog.
        try { detailWidget?.destroy() } catch (_: Exception) {}
        detailWidget = null
        try {
            val fm = supportFragmentManager
            fm.findFragmentById(R.id.drama_container)?.let { old ->
                fm.beginTransaction().remove(old).commitNowAllowingStateLoss()
            }
        } catch (_: Exception) {}
        createDetail()
    }

    /** 分几次延迟隐藏 SDK 详情里的进度条 */
    private fun scheduleHideProgressBar(fragment: Fragment?) {
        // Runs five passes at 0, 200, 600, 1,200 and 2,000 ms, and each reads fragment.view again,
        // so views added after an earlier pass are still caught. Passes that come after finish are
        // skipped.
        if (fragment == null) return
        for (delay in longArrayOf(0L, 200L, 600L, 1200L, 2000L)) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isFinishing) return@postDelayed
                hideProgressBar(fragment.view)
            }, delay)
        }
    }

    /** 递归隐藏 ProgressBar 及类名含 "Progress" 的 View */
    private fun hideProgressBar(root: View?) {
        // Children are visited before the node itself. A view matches if it is a ProgressBar or
        // has 'Progress' anywhere in its simple class name (case-sensitive), so a container that
        // matches by name is hidden with everything inside it.
        if (root == null) return
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) hideProgressBar(root.getChildAt(i))
        }
        if (root is ProgressBar || root.javaClass.simpleName.contains("Progress")) {
            root.visibility = View.GONE
            Log.d(TAG, "hideProgressBar: hidden ${root.javaClass.simpleName}")
        }
    }

    /**
     * Used only for logging. Returns -1 when the method is missing, throws, or does not return an
     * Int.
     */
    private fun readSdkIndex(w: IDJXWidget): Int = try {
        (IDJXWidget::class.java.getMethod("getCurrentDramaIndex")
            .invoke(w) as? Int) ?: -1
    } catch (_: Exception) { -1 }

    /**
     * 同剧只换集：优先 IDJXWidget.setCurrentDramaIndex，失败则按候选方法名反射，
     * 全部失败时 recreateDetail。
     */
    private fun switchEpisodeInPlace(ep: Int) {
        // Only the interface path restarts the watchdog; a success through the candidate names
        // below returns without it. Example: if setCurrentDramaIndex is on IDJXWidget, episode 5
        // is applied in place and the detail fragment is kept.
        val w = detailWidget
        if (w == null) {
            Log.w(TAG, "switchEpisodeInPlace: detailWidget is null, fallback recreate")
            recreateDetail(); return
        }
        Log.d(TAG, "switchEpisodeInPlace: target=$ep, sdkCurrentBefore=${readSdkIndex(w)}")
        try {
            val m = IDJXWidget::class.java.getMethod("setCurrentDramaIndex", Int::class.javaPrimitiveType)
            val t0 = SystemClock.elapsedRealtime()
            m.invoke(w, ep)
            val cost = SystemClock.elapsedRealtime() - t0
            Log.d(TAG, "switchEpisodeInPlace: IDJXWidget.setCurrentDramaIndex($ep) OK, cost=${cost}ms")
            // 原地换集后启动起播看门狗
            scheduleResume()
            return
        } catch (e: Exception) {
            Log.w(TAG, "switchEpisodeInPlace: interface call failed (${e.message})")
        }
        // 反射兜底：尝试可能存在的方法名
        val candidates = listOf("setCurrentDramaIndex", "setCurrentEpisode", "setEpisode", "playEpisode")
        // Each name is tried on the runtime class with one int parameter, and the first one that
        // resolves and returns normally ends the search. If none works, the whole detail is
        // rebuilt for the already updated currentDramaId and currentEpisode.
        for (name in candidates) {
            try {
                w.javaClass.getMethod(name, Int::class.javaPrimitiveType).invoke(w, ep)
                Log.d(TAG, "switchEpisodeInPlace: $name($ep) via reflection OK")
                return
            } catch (_: Exception) {}
        }
        Log.w(TAG, "switchEpisodeInPlace: all attempts failed, fallback recreate")
        recreateDetail()
    }

    /**
     * 起播看门狗：每 START_WATCHDOG_INTERVAL_MS 检查一次是否收到新的播放回调，
     * 未收到则 tryResumeDjxPlayback()；第 3 次起仍未收到时做一次 forceResumeBySdk()；
     * 最多 START_WATCHDOG_MAX_TICKS 次。
     */
    private val startWatchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Tick count and pending task of the current watchdog round. scheduleResume resets both, and
     * the task is cleared when the round ends.
     */
    private var startWatchdogTicks = 0
    private var startWatchdogTask: Runnable? = null
    private var heavyResumeDone = false   // forceResumeBySdk 每轮只做一次
    /**
     * The previous round is stopped first so only one chain of tasks exists, since each run posts
     * itself again. Timeline: tick 1 at 800 ms, forceResumeBySdk at tick 3 (2,400 ms) if there is
     * still no callback, tick 24 at 19,200 ms, and the run at 20,000 ms gives up.
     */
    private fun scheduleResume() {
        try {
            stopPlaybackWatchdog()
            startWatchdogTicks = 0
            heavyResumeDone = false
            // 基线：启动时的回调序号，序号超过基线才算真起播
            val base = playCallbackSeq
            // The baseline is captured in the task's closure, so callbacks counted before this
            // round started do not count as success.
            val task = object : Runnable {
                override fun run() {
                    if (playCallbackSeq > base) {
                        Log.d(TAG, "起播看门狗: 已收到播放回调 → 停止（ticks=$startWatchdogTicks）")
                        startWatchdogTask = null
                        return
                    }
                    if (startWatchdogTicks >= START_WATCHDOG_MAX_TICKS) {
                        Log.w(TAG, "起播看门狗: 已补 $startWatchdogTicks 次仍未见到播放回调 → 放弃")
                        startWatchdogTask = null
                        return
                    }
                    startWatchdogTicks++
                    Log.d(TAG, "起播看门狗: tick $startWatchdogTicks isPlaying=$isPlaying → tryResumeDjxPlayback()")
                    tryResumeDjxPlayback()
                    // The sequence is checked again after tryResumeDjxPlayback, and
                    // heavyResumeDone limits the SDK-level reset to once per round.
                    if (!heavyResumeDone && startWatchdogTicks >= 3 && playCallbackSeq <= base) {
                        heavyResumeDone = true
                        forceResumeBySdk()
                    }
                    // The same Runnable is posted again through startWatchdogHandler, so
                    // stopPlaybackWatchdog can cancel the pending run by reference.
                    startWatchdogHandler.postDelayed(this, START_WATCHDOG_INTERVAL_MS)
                }
            }
            startWatchdogTask = task
            startWatchdogHandler.postDelayed(task, START_WATCHDOG_INTERVAL_MS)
            Log.d(TAG, "起播看门狗: 已启动（每 ${START_WATCHDOG_INTERVAL_MS}ms 一次，最多 $START_WATCHDOG_MAX_TICKS 次）")
        } catch (e: Exception) {
            Log.w(TAG, "scheduleResume error: ${e.message}")
        }
    }

    /**
     * Cancels the pending run and forgets the task; if no round is active, it does nothing.
     */
    private fun stopPlaybackWatchdog() {
        startWatchdogTask?.let { startWatchdogHandler.removeCallbacks(it) }
        startWatchdogTask = null
    }

    /**
     * 先在视图树里起播（精确匹配 → 宽匹配），都未命中再按方法名反射调用 widget 的无参播放方法。
     */
    private fun tryResumeDjxPlayback() {
        // Without a detail widget, each watchdog tick does nothing here.
        val w = detailWidget ?: return
        val df = w.fragment
        // The tree is tried first, with the exact class match and then the wide name match. A hit
        // only calls markPlaying and does not increase playCallbackSeq, so the watchdog keeps
        // running until the SDK itself reports play or continue.
        var n = startPlayerViewsInTree(df.view, wide = false)
        if (n <= 0) {
            n = startPlayerViewsInTree(df.view, wide = true)
            if (n > 0) {
                Log.w(TAG, "tryResumeDjxPlayback: 精确 DJXPlayerView 未命中 → 宽匹配命中 x$n")
            } else if (df.view != null && !playerTreeDumped) {
                // 两轮均未命中：只打印一次树内类名
                playerTreeDumped = true
                // playerTreeDumped makes this dump happen once per page, not once per tick;
                // nothing resets it.
                Log.w(TAG, "tryResumeDjxPlayback: 两轮均未命中播放器（看门狗会一直补）→ 树内类名: ${dumpTreeClassNames(df.view, 40)}")
            }
        }
        if (n > 0) { Log.d(TAG, "tryResumeDjxPlayback: view-tree resume 成功 x$n（主路径）"); markPlaying(); return }
        // 依次尝试实现类与接口上的无参播放方法
        val candidates = listOf(
            "start", "startPlay", "startPlayback",
            "playVideo", "startVideo", "resume",
            "resumePlay", "continuePlay", "resumeVideo",
            "play",
        )
        // For each name, the runtime class is tried before the interface. The first no-argument
        // method that is found and invoked without throwing wins; a method that exists but throws
        // moves on to the next lookup.
        for (name in candidates) {
            try {
                val m = w.javaClass.getMethod(name)
                m.invoke(w); Log.d(TAG, "tryResumeDjxPlayback: $name() OK (via impl)")
                markPlaying(); return
            } catch (_: Exception) {}
            try {
                val m = IDJXWidget::class.java.getMethod(name)
                m.invoke(w); Log.d(TAG, "tryResumeDjxPlayback: $name() OK (via interface)")
                markPlaying(); return
            } catch (_: Exception) {}
        }
        Log.d(TAG, "tryResumeDjxPlayback: 本次尝试无可用播放方法（可能已自动播放）")
    }

    /** 看门狗起播：未在计时时从此刻开始计本集播放时长 */
    private fun markPlaying() {
        // Leaves an open span running: if isPlaying is already true, playStartMs is not touched,
        // so time already counted in the span is kept.
        if (!isPlaying) playStartMs = SystemClock.elapsedRealtime()
        isPlaying = true
    }

    /**
     * 兜底：seekTo(0)、setSpeedPlay(1.0f, EPISODE)、setCurrentDramaIndex(currentEpisode)，
     * 三步各自 try，单步失败不影响其他步。本集已播放过（累计时长 > 0）时不做，以免从头重播。
     */
    private fun forceResumeBySdk() {
        val w = detailWidget ?: return
        // After a page change playAccumulatedMs is 0 again, so a stalled new episode can still be
        // reset to its start.
        if (playAccumulatedMs > 0L) return
        try {
            w.seekTo(0L)
            Log.d(TAG, "起播看门狗: 兜底 seekTo(0) OK")
        } catch (e: Exception) {
            Log.w(TAG, "起播看门狗: seekTo(0) 失败: ${e.message}")
        }
        try {
            w.setSpeedPlay(1.0f, DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_EPISODE)
            Log.d(TAG, "起播看门狗: 兜底 setSpeedPlay(1.0f) OK")
        } catch (e: Exception) {
            Log.w(TAG, "起播看门狗: setSpeedPlay 失败: ${e.message}")
        }
        try {
            w.setCurrentDramaIndex(currentEpisode)
            Log.d(TAG, "起播看门狗: 兜底 setCurrentDramaIndex($currentEpisode) OK")
        } catch (e: Exception) {
            Log.w(TAG, "起播看门狗: setCurrentDramaIndex 失败: ${e.message}")
        }
    }

    /**
     * Set once the first failed tree search has been logged.
     */
    private var playerTreeDumped = false

    /**
     * 遍历视图树，对播放器视图 setMute(false)，再依次尝试 mMediaPlayer 的 start/resume/play
     * 或视图自身的 start()；wide=true 时还会尝试任意起播类无参方法或 performClick。
     *
     * @return 命中并起播的播放器视图数
     */
    private fun startPlayerViewsInTree(root: View?, wide: Boolean = false): Int {
        // Returns the number of player views started. A matching node that starts returns 1
        // without visiting its children; a matching node that fails falls through, and its
        // children are searched.
        if (root == null) return 0
        var count = 0
        try {
            // The wide test is recomputed for every node. Only the exact DJXPlayerView test goes
            // through playerViewClassCache, which is keyed by class and shared with
            // pausePlayerViewsInTree.
            val isPlayerView = if (wide) {
                val cn = root.javaClass.name.lowercase(Locale.ROOT)
                ("player" in cn) || ("video" in cn) || ("surface" in cn)
            } else {
                playerViewClassCache.getOrPut(root.javaClass) { root.javaClass.name.contains("DJXPlayerView") }
            }
            if (isPlayerView) {
                // Unmuting comes first and its failure is ignored, so a player that cannot be
                // started is still unmuted.
                try { root.javaClass.getMethod("setMute", Boolean::class.javaPrimitiveType).invoke(root, false) }
                catch (_: Exception) {}
                var started = false
                // 沿类继承链找 mMediaPlayer 字段
                var c: Class<*>? = root.javaClass
                // Walks from the runtime class up through its superclasses, because
                // getDeclaredField sees only fields declared on one class. A class without the
                // field moves on to its superclass; any other reflection error ends the walk. On a
                // player found this way, start, resume and play are tried in that order until one
                // returns normally.
                while (c != null && !started) {
                    val superclass = c.superclass
                    try {
                        val field = c.getDeclaredField("mMediaPlayer")
                        field.isAccessible = true
                        val mp = field.get(root)
                        if (mp != null) {
                            try {
                                mp.javaClass.getMethod("start").invoke(mp)
                                Log.d(TAG, "startPlayerViewsInTree: mMediaPlayer.start() OK (${mp.javaClass.simpleName})")
                                started = true
                            } catch (_: Exception) {}
                            if (!started) {
                                try {
                                    mp.javaClass.getMethod("resume").invoke(mp)
                                    Log.d(TAG, "startPlayerViewsInTree: mMediaPlayer.resume() OK")
                                    started = true
                                } catch (_: Exception) {}
                            }
                            if (!started) {
                                try {
                                    mp.javaClass.getMethod("play").invoke(mp)
                                    Log.d(TAG, "startPlayerViewsInTree: mMediaPlayer.play() OK")
                                    started = true
                                } catch (_: Exception) {}
                            }
                        }
                    } catch (_: NoSuchFieldException) {
                    } catch (_: Exception) {
                        break
                    }
                    c = superclass
                }
                // When no mMediaPlayer worked, the view's own public start() is tried.
                if (!started) {
                    try {
                        root.javaClass.getMethod("start").invoke(root)
                        Log.d(TAG, "startPlayerViewsInTree: DJXPlayerView.start() OK on ${root.javaClass.simpleName}")
                        started = true
                    } catch (_: Exception) {}
                }
                // In wide mode, a matched view that could not be started gets one more try through
                // tryAnyStartMethod, which may end in a click.
                if (started || (wide && tryAnyStartMethod(root))) return 1
            }
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) count += startPlayerViewsInTree(root.getChildAt(i), wide)
            }
        } catch (_: Exception) {}
        return count
    }

    /**
     * 宽匹配兜底：调用第一个名字含起播词（play/start/resume/begin）且不含停止类词的无参方法；
     * 没有则在可点击时 performClick。
     */
    private fun tryAnyStartMethod(v: View): Boolean {
        try {
            // getMethods lists public methods, inherited ones included, in no fixed order, so
            // which qualifying method runs first is not fixed. Example: 'resumePlayback'
            // qualifies, while 'stopPlay' is excluded by the stop word even though it contains
            // play.
            for (m in v.javaClass.methods) {
                if (m.parameterTypes.isEmpty()) {
                    val n = m.name.lowercase(Locale.ROOT)
                    if ("destroy" !in n && "stop" !in n && "pause" !in n && "release" !in n &&
                        "close" !in n && "reset" !in n && "cancel" !in n &&
                        ("play" in n || "start" in n || "resume" in n || "begin" in n)
                    ) {
                        m.isAccessible = true
                        m.invoke(v)
                        Log.d(TAG, "tryAnyStartMethod: ${m.name}() OK on ${v.javaClass.simpleName}")
                        return true
                    }
                }
            }
            // A click is the last resort and counts as success whether or not playback starts.
            if (v.isClickable) {
                v.performClick()
                Log.d(TAG, "tryAnyStartMethod: performClick() on ${v.javaClass.simpleName}")
                return true
            }
        } catch (e: Exception) {
            Log.d(TAG, "tryAnyStartMethod failed: ${e.message}")
        }
        return false
    }

    /** 先序遍历收集最多 limit 个类名，用 " | " 连接 */
    private fun dumpTreeClassNames(root: View?, limit: Int): String {
        // The limit is checked before each add, so at most limit names are collected, and once it
        // is reached the rest of the tree is skipped. An exception becomes a 'dump failed' string
        // instead of being thrown.
        val names = ArrayList<String>()
        fun walk(v: View?) {
            if (v == null || names.size >= limit) return
            names.add(v.javaClass.name)
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        return try {
            walk(root)
            names.joinToString(" | ")
        } catch (e: Exception) {
            "dump failed: ${e.message}"
        }
    }

    /**
     * 暂停视图树内的播放器视图：pause() + setMute(true)；pause 成功即返回 1，否则继续遍历子视图。
     */
    private fun pausePlayerViewsInTree(root: View?, wide: Boolean = false): Int {
        // Mirrors startPlayerViewsInTree: a matching node that pauses returns 1 and its children
        // are skipped. A matching node that cannot pause is still muted, and then its children are
        // searched.
        if (root == null) return 0
        var count = 0
        try {
            val isPlayerView = if (wide) {
                val cn = root.javaClass.name.lowercase()
                ("player" in cn) || ("video" in cn) || ("surface" in cn)
            } else {
                playerViewClassCache.getOrPut(root.javaClass) { root.javaClass.name.contains("DJXPlayerView") }
            }
            if (isPlayerView) {
                var paused = false
                try {
                    root.javaClass.getMethod("pause").invoke(root); paused = true
                } catch (_: Exception) {}
                try { root.javaClass.getMethod("setMute", Boolean::class.javaPrimitiveType).invoke(root, true) }
                catch (_: Exception) {}
                if (paused) return 1
            }
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) count += pausePlayerViewsInTree(root.getChildAt(i), wide)
            }
        } catch (_: Exception) {}
        return count
    }

    /**
     * 把 Flutter 浮层坐标（逻辑像素）换算成 SDK 详情视图的局部坐标后 dispatch。
     * action 直接使用 MotionEvent 常量值。
     */
    private var forwardDownTime = 0L
    /**
     * forwardDownTime keeps the time of the last ACTION_DOWN, so later MOVE and UP events in the
     * same gesture carry it. Logical pixels are scaled by density and shifted by the difference
     * between the two views' screen positions. Example: with density 3, x 100 and both views at
     * screen x 0, lx is 300; with the overlay at y 60 and the detail at y 0, a y of 200 gives ly
     * 660.
     */
    private fun forwardMotionToDetail(action: Int, x: Float, y: Float) {
        try {
            val df = supportFragmentManager.findFragmentById(R.id.drama_container) ?: return
            val dv = df.view ?: return
            val density = resources.displayMetrics.density
            val container = findViewById<View>(R.id.player_flutter_container)
            // If the overlay container is missing, its offset stays at 0,0.
            val fOff = IntArray(2).also { container?.getLocationOnScreen(it) }
            val dOff = IntArray(2).also { dv.getLocationOnScreen(it) }
            val lx = x * density + fOff[0] - dOff[0]
            val ly = y * density + fOff[1] - dOff[1]
            val now = SystemClock.uptimeMillis()
            if (action == android.view.MotionEvent.ACTION_DOWN) forwardDownTime = now
            val me = android.view.MotionEvent.obtain(
                forwardDownTime, now, action, lx, ly, 0
            )
            // The event goes straight to the detail view's dispatchTouchEvent, skipping the
            // activity and the parent layouts, and is recycled after dispatch.
            dv.dispatchTouchEvent(me)
            me.recycle()
        } catch (e: Exception) {
            Log.w(TAG, "forwardMotionToDetail error: ${e.message}")
        }
    }

    /**
     * On Android O and newer, the built AudioFocusRequest is kept so abandonAudioFocus can release
     * the same request; older versions request focus by listener and stream. The request result is
     * not checked, so a denied request still logs OK.
     */
    private fun requestAudioFocus() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .setWillPauseWhenDucked(false)
                    .build()
                audioFocusRequest = req
                am.requestAudioFocus(req)
            } else {
                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            Log.d(TAG, "requestAudioFocus OK")
        } catch (e: Exception) {
            Log.w(TAG, "requestAudioFocus failed: ${e.message}")
        }
    }

    /**
     * Clearing audioFocusRequest makes a second call do nothing on Android O and newer;
     * stopDetailPlayback can run twice on the finish paths.
     */
    private fun abandonAudioFocus() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                am.abandonAudioFocus(audioFocusListener)
            }
            audioFocusRequest = null
            Log.d(TAG, "abandonAudioFocus OK")
        } catch (_: Exception) {}
    }

    /** 用 adjustStreamVolume 与 setStreamMute 两种方式设置 STREAM_MUSIC 静音 */
    private fun setAppMediaMute(mute: Boolean) {
        // STREAM_MUSIC is device-wide, so muting or unmuting here affects all media audio, not
        // only this player. setStreamMute is also tried, and its failure is logged on its own
        // without undoing the adjustStreamVolume call.
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            am?.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )
            if (am != null) {
                try {
                    am.setStreamMute(AudioManager.STREAM_MUSIC, mute)
                } catch (e: Exception) {
                    Log.w(TAG, "setStreamMute($mute) failed: ${e.message}")
                }
            }
            Log.d(TAG, "setAppMediaMute: $mute (both APIs)")
        } catch (e: Exception) {
            Log.w(TAG, "setAppMediaMute failed: ${e.message}")
        }
    }

    /**
     * Focus changes are only logged; this page neither pauses nor resumes on any change.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d(TAG, "audioFocus change=$focusChange")
        // 失焦不做处理，交给 DJX 自身的焦点处理
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(TAG, "AUDIOFOCUS_LOSS → 忽略（交由 DJX 自身的焦点处理）")
        }
    }

    /**
     * Called from the overlay's finish, goLogin and requestOpenChat, and again from onDestroy. The
     * second run finds detailWidget null, pauses nothing and only repeats the focus release.
     */
    private fun stopDetailPlayback() {
        stopPlaybackWatchdog()   // 先停看门狗，防止它再次起播
        // 先暂停播放器视图，再销毁 detailWidget
        try {
            // Pausing uses only the exact match, with no wide retry.
            val df = detailWidget?.fragment
            val n = pausePlayerViewsInTree(df?.view)
            Log.d(TAG, "stopDetailPlayback: paused $n player(s)")
        } catch (e: Exception) { Log.w(TAG, "stopDetailPlayback pause failed: ${e.message}") }
        try { detailWidget?.destroy() } catch (_: Exception) {}
        detailWidget = null
        abandonAudioFocus()
    }

    /**
     * Speech and the progress timer stop before super.onDestroy. Playback, the channel handler,
     * instance, the main-engine notice and the player engine are handled after it.
     */
    override fun onDestroy() {
        try { speechHandler?.destroy() } catch (_: Exception) {}
        speechHandler = null
        stopProgressTimer()
        super.onDestroy()
        try { stopDetailPlayback() } catch (_: Exception) {}
        overlayChannel?.setMethodCallHandler(null)
        // Only the page that owns instance clears it, so a newer page started before this one is
        // destroyed stays reachable through relayPrivateMessage and finishActive.
        if (instance === this) instance = null
        // 通知主引擎播放页已关闭
        try {
            // The main engine is told this page closed only if it can be found in the cache; the
            // call carries no arguments.
            val main = FlutterEngineCache.getInstance().get("cinema_engine")
            main?.dartExecutor?.binaryMessenger?.let {
                MethodChannel(it, "com.belnera.browser/main").invokeMethod("onSoloPlayerClosed", null)
            }
        } catch (_: Exception) {}
        // 销毁本页的播放器引擎
        try { flutterEngine?.destroy() } catch (_: Exception) {}
        // The engine is destroyed here, but its 'player_engine' cache entry is not removed. The
        // next onCreate replaces that entry with a new engine before createFlutterOverlay reads
        // it.
        flutterEngine = null
    }

    /**
     * Back finishes the page directly; the SDK widget, timers and engine are torn down in
     * onDestroy.
     */
    override fun onBackPressed() {
        finish()
    }
}
