/*
 * Hooks a third-party reward-ad activity, picked out by class name through app-wide lifecycle
 * callbacks, by wrapping its window callback in an observer. The observer watches touches for an
 * upward swipe from the press point. It takes that gesture over by sending the wrapped callback a
 * cancel, then asks canClose: if allowed it runs onClosed and finishes the page, otherwise it
 * shows a throttled toast. The back key closes the page directly. While a page is attached, a
 * main-thread ticker re-adds a bottom text overlay, hides top-layout views by class name, probes
 * for an on-screen close button that can set PendingUnlockHolder.swipeCloseAllowed, and refreshes
 * the overlay text. State lives in attached, originalCallback and the tip fields; start registers
 * once, and destroying the attached page schedules stop.
 */
package com.belnera.browser

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 给 SDK 奖励广告页装一个"上滑关闭/返回键"钩子。
 *
 * 视觉层：底部一条提示条——未放行时「精彩广告播放中…」，放行后「上滑继续观看」。
 * 它是叠加在上层的普通 View，不拦触摸。
 * 读值：反射读 SDK 剩余秒数（gb().ti()，或 ec().l() 减 xl 已累积），读不到返回 null。
 * 关闭信号：替换广告页 window.callback 观察 Touch 事件，检测到"自下而上上滑"后接管本手势，
 *   再用 canClose() 判定：放行 → 关闭广告页；未放行 → toast 提示。
 * 关闭 → onClosed() + finish()。
 */
class RewardAdSwipeCloser(
    private val canClose: () -> Boolean,
    private val onClosed: () -> Unit,
    /** true=轻浏览模式：按 lightMinExposureMs 口径，提示区分门控/可关 */
    private val lightMode: Boolean = false,
    /** 轻浏览：最短曝光毫秒，定下提示文案门控口径 */
    private val lightMinExposureMs: Long = 0L,
    /** 轻浏览：广告页展示起点毫秒时间戳，提示条每 tick 据此算「还差 N 秒」。0=未知按已满判 */
    private val lightShownAtMs: () -> Long = { 0L },
) {
    /** 是否已挂上独立 SDK 广告页 */
    fun isAttached(): Boolean = attached != null

    /** 若有独立 SDK 广告页则 finish 它 */
    fun forceClose() {
        // Reads a snapshot of attached. Finishing the page leads to onActivityDestroyed, which
        // clears the hook and removes the overlay. If nothing is attached, or the page is already
        // finishing, only a log line is written.
        val act = attached
        if (act != null && !act.isFinishing) {
            Log.d(TAG, "forceClose: 自动关闭广告页")
            act.finish()
        } else {
            Log.d(TAG, "forceClose: 无独立 SDK 广告页可关 attached=$act（随 CustomAdActivity 一起关）")
        }
    }

    companion object {
        private const val TAG = "RewardSwipe"
        /**
         * Upper bound, in seconds, of the local countdown in localRemainingSecs.
         */
        private const val MAX_FALLBACK_SECS = 60
        /**
         * Read only by the ticker; tryAttach and the re-hook path in onActivityResumed hide
         * capsules without checking it.
         */
        private const val HIDE_TOP_CAPSULE = true   // true=隐藏 SDK 顶部胶囊
        private const val TOP_CAPSULE_CLASS = "com.bytedance.sdk.openadsdk.core.component.reward.top.TopLayoutImpl"
        private const val TOP_CAPSULE_CLASS_MIX = "com.bytedance.sdk.openadsdk.core.component.reward.top.RewardBrowserMixTopLayoutImpl"
        // 递归遍历深度上限
        private const val MAX_VIEW_DEPTH = 24
        // 视图树 dump 行数上限
        private const val MAX_DUMP_LINES = 200
        // 提示条刷新间隔（毫秒）
        private const val TIP_REFRESH_INTERVAL_MS = 400L
        // 心跳：每 N 次 tick 打一行诊断
        private const val TIP_TICK_LOG_EVERY = 25
        // 上滑被拦提示的节流间隔（毫秒）
        private const val BLOCKED_HINT_INTERVAL_MS = 1500L
        // 关闭按钮尺寸上限/顶部区域占屏比例
        private const val CLOSE_BUTTON_MAX_SIZE_RATIO = 0.15f
        // 提示文案
        private const val TIP_TEXT_WAITING = "精彩广告播放中，看完即可上滑继续观看"   // 未放行
        private const val TIP_TEXT_READY = "上滑继续观看"                     // 已放行
        // 轻浏览模式
        private const val TIP_TEXT_LIGHT_GATE = "%d 秒后即可继续观看"        // 最短曝光未到
        private const val TIP_TEXT_LIGHT = "↑ 上滑继续观看视频"              // 展示起点未知或已满阈值
        private val TIP_COLOR_WAITING = 0xCCFFFFFF.toInt()  // 80% 白
        private val TIP_COLOR_READY = 0xFFFFFFFF.toInt()
        // 黑色阴影描字形边缘，浅色背景上白字依然清晰
        private val TIP_SHADOW_COLOR = 0xE6000000.toInt()
        private const val TIP_SHADOW_RADIUS = 8f                  // 模糊半径 px
        private const val TIP_SHADOW_DX = 0f
        private const val TIP_SHADOW_DY = 2f                      // 阴影下移
        private const val TIP_BOTTOM_MARGIN_DP = 40
        private const val TIP_SIZE_WAITING = 15f
        private const val TIP_SIZE_READY = 16f
        // 关闭按钮关键词，与小写化后的类名/文字/描述/id 比对
        private val CLOSE_BUTTON_TOKENS = arrayOf("close", "✕", "×")
        // 本地兜底倒计时起点
        private var tipAttachedAtMs = 0L
        /**
         * Truncates toward zero, e.g. density 2.75 and 16 dp give 44 px.
         */
        private fun dp(density: Float, v: Int): Int = (v * density).toInt()
    }

    private var app: Application? = null
    private var callbacks: Application.ActivityLifecycleCallbacks? = null
    // The one hooked page; non-null means the window callback is currently wrapped and the overlay
    // belongs to this activity.
    private var attached: Activity? = null
    // The callback that was in place before wrapping, so restore can put it back.
    private var originalCallback: Window.Callback? = null
    // 反射探针（首次用到时探测；探测失败整体降级）
    private var reflector: Reflector? = null
    // Set to true before probing, so a failed probe is also remembered and never retried by this
    // instance.
    private var reflectorProbed = false
    // 底部提示条（叠加在上层，不改 SDK）
    private var tipView: View? = null
    private var tipLabel: TextView? = null
    // null means refreshTip has not yet written non-light text into the current label, so the
    // first refresh always writes.
    private var tipShownAllowed: Boolean? = null   // 上次文案对应的放行态
    private var tipTicker: Runnable? = null
    // Reset to 0 by detachTip, so the heartbeat count starts over for each page.
    private var tipTickCount = 0   // tick 计数，用于间隔打心跳
    private var loggedTopCapsuleNotFound = false   // 首次未找到时只打一次候选扫描
    private var loggedCloseButtonFound = false     // 关闭按钮首次出现只打一次，免刷屏
    // 上滑被拦时 toast 的文案：轻浏览按剩余秒数，否则固定文案
    private val blockedTextProvider: () -> String = if (lightMode) {
        { lightTipText() }
    } else {
        { TIP_TEXT_WAITING }
    }
    // The ticker, capsule-hiding retries and tree dumps all post here, so stopTipTicker's
    // removeCallbacksAndMessages(null) drops every one of them.
    private val tipHandler = Handler(Looper.getMainLooper())

    /**
     * 注册跨 Activity 生命周期：广告页一 create/resume 就挂上观察者 callback，一 destroy 释放。
     */
    fun start(application: Application) {
        // Idempotent while registered; stop clears callbacks so start can register again.
        if (callbacks != null) return
        val cb = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // 之前没挂上的兜底：resume 时再挂
                if (attached == null && isSdkAdPage(activity.javaClass.name)) {
                    // Covers pages whose callback was still null at create time, since tryAttach
                    // bails out then and leaves attached null.
                    tryAttach(activity)
                    return
                }
                // Every other resumed activity is ignored once a page is attached.
                if (activity !== attached) return
                // SDK 可能把 window.callback 换掉，每次 resume 检查并重挂
                val w = activity.window ?: return
                val now = w.callback
                // Only wraps when the current callback is not already the observer, so repeated
                // resumes do not nest wrappers.
                if (now !is ObservingCallback) {
                    // The newly found callback becomes the one restore will reinstate.
                    originalCallback = now
                    w.callback = ObservingCallback(activity, now!!, canClose, onClosed,
                        { reflectionRemainingSecs(it) }, blockedTextProvider)
                    Log.d(TAG, "re-hooked 广告页 callback（防御 SDK 覆盖）")
                    // 重挂时补挂提示条 + 补隐顶部胶囊
                    ensureTipAttached(activity)
                    hideAllTopCapsules(activity)
                }
            }
            // Only the attached page releases the hook; other destroyed activities are ignored.
            override fun onActivityDestroyed(activity: Activity) {
                if (activity !== attached) return
                // attached is cleared before detachTip, so a ticker run or refreshTip racing this
                // sees no page.
                attached = null
                originalCallback = null
                // The window is going away, so the callback is not restored, only forgotten.
                detachTip()
                Log.d(TAG, "ad activity destroyed → 释放 hook + 摘掉提示条")
                // 广告页销毁后异步注销生命周期回调
                Handler(Looper.getMainLooper()).post { stop() }
            }
            // tryAttach does its own ad-page check, so every created activity can be passed in.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                tryAttach(activity)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }
        // Stored before registering, so even if registration throws, a later start returns early
        // until stop is called.
        callbacks = cb
        app = application
        try {
            application.registerActivityLifecycleCallbacks(cb)
            Log.d(TAG, "lifecycle callbacks registered")
        } catch (e: Exception) {
            Log.w(TAG, "registerActivityLifecycleCallbacks fail: ${e.message}")
        }
    }

    // Safe to call repeatedly: each step checks for null state, and after the first call app and
    // callbacks are null.
    fun stop() {
        val a = app
        val cb = callbacks
        if (a != null && cb != null) {
            try { a.unregisterActivityLifecycleCallbacks(cb) } catch (_: Exception) {}
        }
        callbacks = null
        app = null
        // Restores the callback before the overlay and ticker are removed.
        restore()
        detachTip()
    }

    // No-op when nothing is attached. Otherwise it puts the saved callback back if the window
    // exists, then clears attached and originalCallback even if restoring threw.
    private fun restore() {
        val act = attached ?: return
        val orig = originalCallback
        if (orig != null) {
            try {
                if (act.window != null) {
                    act.window.callback = orig
                    Log.d(TAG, "callback restored")
                }
            } catch (e: Exception) { Log.w(TAG, "restore fail: ${e.message}") }
        }
        attached = null
        originalCallback = null
    }

    /** 幂等：已挂上则只前置，否则补一次挂上 */
    private fun ensureTipAttached(activity: Activity) {
        try {
            val existing = tipView
            if (existing != null && existing.parent != null) {
                existing.bringToFront()
                return
            }
            // Density turns the dp sizes below into pixels.
            val d = activity.resources.displayMetrics.density
            // 无背景，纯文字浮于广告画面，靠阴影保可读
            val tv = TextView(activity).apply {
                text = TIP_TEXT_WAITING
                setTextColor(TIP_COLOR_WAITING)
                textSize = TIP_SIZE_WAITING
                gravity = android.view.Gravity.CENTER
                setShadowLayer(TIP_SHADOW_RADIUS, TIP_SHADOW_DX, TIP_SHADOW_DY, TIP_SHADOW_COLOR)
            }
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                setPadding(dp(d, 16), dp(d, 8), dp(d, 16), dp(d, 8))
                addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // 不可点、不可聚焦，不拦触摸
            val holder = FrameLayout(activity).apply {
                // Not clickable or focusable, so touches fall through to the ad content and the
                // wrapped callback.
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            }
            // bottomMargin = max(底部系统 inset, TIP_BOTTOM_MARGIN_DP)
            val inset = try { activity.window.decorView.rootWindowInsets?.systemWindowInsets?.bottom ?: 0 } catch (_: Exception) { 0 }
            // Height is 48 dp. bottomMargin takes the larger of the system bottom inset and 40 dp,
            // e.g. density 3 and a 144 px inset give max(144, 120) = 144 px.
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(d, 48),
                android.view.Gravity.BOTTOM,
            ).apply {
                bottomMargin = maxOf(inset, dp(d, TIP_BOTTOM_MARGIN_DP))
            }
            // 足够高的 elevation/translationZ，让提示条绘制于广告内容之上
            holder.elevation = 10000f
            // Both elevation and translationZ are raised so the overlay draws above siblings with
            // their own elevation.
            holder.translationZ = 10000f
            tipView = holder
            tipLabel = tv
            // A new label starts with the waiting text, and resetting this makes the next
            // refreshTip compare afresh.
            tipShownAllowed = null
            // addContentView puts the overlay into the activity's content container beside the
            // SDK's own views.
            activity.addContentView(holder, lp)
            holder.bringToFront()
            Log.d(TAG, "底部提示条已挂上（纯文字无背景，高 48dp bottomMargin=${lp.bottomMargin}px inset=${inset}px elev=${holder.elevation} shadowR=$TIP_SHADOW_RADIUS dx=$TIP_SHADOW_DX dy=$TIP_SHADOW_DY color=0x${Integer.toHexString(TIP_SHADOW_COLOR)}，不拦触摸）")
            // Logs geometry after layout; it does not affect behaviour.
            dumpTipDiagnostics(holder, lp)
        } catch (e: Exception) {
            Log.w(TAG, "ensureTipAttached fail: ${e.message}")
        }
    }

    /** 创建+首次刷新+起 ticker */
    private fun attachTip(activity: Activity) {
        // Order: build the overlay, set the right text at once, then start the ticker, whose first
        // run comes one interval later.
        ensureTipAttached(activity)
        refreshTip()
        startTipTicker()
    }

    /**
     * 定位诊断：提示条布局后 dump 自身可视矩形、elevation、parent、兄弟视图，
     * 判断提示条是否可见、是否被遮挡。
     */
    private fun dumpTipDiagnostics(holder: View, lp: FrameLayout.LayoutParams) {
        // post 到布局之后再读几何
        try {
            // Posted to the view's queue so getGlobalVisibleRect and sizes are read after the
            // overlay has been laid out.
            holder.post {
                try {
                    val visRect = Rect()
                    val visible = holder.getGlobalVisibleRect(visRect)   // false = 完全不可视
                    val parentGroup = holder.parent as? ViewGroup
                    Log.d(TAG, "tip 诊断: attached=${holder.isAttachedToWindow} vis=${holder.visibility} winVis=${holder.windowVisibility} " +
                        "globalVis=$visible rect=$visRect elev=${holder.elevation} lp=${lp.width}x${lp.height} " +
                        "parent=${(holder.parent as? View)?.javaClass?.name} siblings=${parentGroup?.childCount} " +
                        "parentElev=${(holder.parent as? View)?.elevation}")
                    Log.d(TAG, "tip 文本: text=${tipLabel?.text} color=${tipLabel?.currentTextColor} size=${tipLabel?.textSize}")
                    // parent 子视图次序
                    parentGroup?.let { pg ->
                        for (i in 0 until pg.childCount) {
                            val c = pg.getChildAt(i)
                            val clp = c.layoutParams
                            Log.d(TAG, "sib[$i]: ${c.javaClass.name} elev=${c.elevation} z=${c.z} vis=${c.visibility} lp=${clp?.width}x${clp?.height}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "tip 诊断 fail: ${e.message}")
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * 轻浏览提示文案：展示起点未知（<=0）或已过 lightMinExposureMs → 「↑ 上滑继续观看视频」；
     * 否则 → 「N 秒后即可继续观看」（N 至少为 1）。
     */
    private fun lightTipText(): String {
        // A throwing provider is treated like an unknown start time, 0.
        val shownAt = try { lightShownAtMs() } catch (_: Exception) { 0L }
        if (shownAt <= 0L) return TIP_TEXT_LIGHT
        val elapsed = System.currentTimeMillis() - shownAt
        // Example: lightMinExposureMs = 5000 and shown 6000 ms ago gives the ready text.
        if (elapsed >= lightMinExposureMs) return TIP_TEXT_LIGHT
        // Integer division truncates: 3400 ms elapsed leaves 1600 ms, which gives 1; 200 ms
        // elapsed leaves 4800 ms, which gives 4. Less than a second left would give 0, so it is
        // raised to 1.
        val left = ((lightMinExposureMs - elapsed) / 1000L).toInt().coerceAtLeast(1)
        // Uses the default locale's format for the %d count.
        return String.format(TIP_TEXT_LIGHT_GATE, left)
    }

    /** 刷新文案：普通场景按 canClose() 切换未放行/已放行文案；轻浏览按 lightTipText()。文案未变则不重设 */
    private fun refreshTip() {
        // Needs a label and an attached page; without either, nothing changes.
        val tv = tipLabel ?: return
        if (attached == null) return
        try {
            // Light mode ignores canClose and always uses the ready colour and size. It writes
            // only when the computed text differs from what is shown.
            if (lightMode) {
                val text = lightTipText()
                if (tv.text.toString() == text) return
                tv.text = text
                tv.setTextColor(TIP_COLOR_READY)
                tv.textSize = TIP_SIZE_READY
                return
            }
            // Called on every tick, so canClose should be cheap and callable on the main thread.
            val allowed = canClose()
            if (allowed) {
                // Skips the write when the ready text is already showing.
                if (tipShownAllowed == true) return   // 已是放行文案
                tipShownAllowed = true
                tv.text = TIP_TEXT_READY
                tv.setTextColor(TIP_COLOR_READY)
                tv.textSize = TIP_SIZE_READY
            } else {
                // Recorded before the text check, so a later switch to allowed writes the ready
                // text again.
                tipShownAllowed = false
                if (tv.text.toString() == TIP_TEXT_WAITING) return   // 已是门控文案
                tv.text = TIP_TEXT_WAITING
                tv.setTextColor(TIP_COLOR_WAITING)
                tv.textSize = TIP_SIZE_WAITING
            }
        } catch (_: Exception) {}
    }

    /**
     * 每 TIP_REFRESH_INTERVAL_MS 在主线程：补挂提示条、补隐顶部胶囊、探测 SDK 关闭按钮、刷新文案。
     */
    private fun startTipTicker() {
        // Clears any earlier ticker first, so at most one ticker loop runs on this handler.
        stopTipTicker()
        val r = object : Runnable {
            override fun run() {
                // Reads attached each run, so after the page is gone the overlay and capsule work
                // stop while the loop itself keeps running.
                val act = attached
                if (act != null) {
                    // SDK 可能把胶囊刷回可见，每 tick 反复隐藏
                    ensureTipAttached(act)
                    if (HIDE_TOP_CAPSULE) hideAllTopCapsules(act)
                    // 仅未放行且非轻浏览时探测
                    if (!lightMode && !PendingUnlockHolder.swipeCloseAllowed) probeSdkCloseButton(act)
                }
                // Runs even without a page; refreshTip then returns at once.
                refreshTip()
                // 心跳：每 N 次打一行诊断快照
                tipTickCount++
                if (tipTickCount % TIP_TICK_LOG_EVERY == 0) {
                    // The heartbeat reports the overlay's index among its parent's children, to
                    // show whether it is still on top.
                    val v = tipView
                    val vp = v?.parent as? ViewGroup
                    val idx = if (v != null && vp != null) vp.indexOfChild(v) else -1
                    Log.d(TAG, "tick 心跳: ticks=$tipTickCount attached=${v?.isAttachedToWindow} vis=${v?.visibility} " +
                        "idx=$idx/${vp?.childCount ?: -1} capsulesLeft=${countTopCapsules(act?.window?.decorView)} remSecs=${act?.let { reflectionRemainingSecs(it) }} gate=${canClose()}")
                }
                // Reschedules itself, so the loop ends only when stopTipTicker removes it.
                tipHandler.postDelayed(this, TIP_REFRESH_INTERVAL_MS)
            }
        }
        tipTicker = r
        tipHandler.postDelayed(r, TIP_REFRESH_INTERVAL_MS)
    }

    private fun stopTipTicker() {
        // Removes the tracked runnable, then everything queued on tipHandler, including the
        // delayed capsule-hiding and dump posts from tryAttach.
        tipTicker?.let { tipHandler.removeCallbacks(it) }
        tipTicker = null
        tipHandler.removeCallbacksAndMessages(null)
    }

    // Resets the log-once flags and tick count, so the next attached page logs its first findings
    // again.
    private fun detachTip() {
        stopTipTicker()
        val v = tipView
        tipView = null
        tipLabel = null
        tipShownAllowed = null
        loggedTopCapsuleNotFound = false
        loggedCloseButtonFound = false
        tipTickCount = 0
        try {
            val parent = v?.parent as? ViewGroup
            // Removes the overlay from whichever parent it has; a detached overlay (null parent)
            // is just dropped.
            parent?.removeView(v)
        } catch (e: Exception) {
            Log.w(TAG, "detachTip fail: ${e.message}")
        }
    }

    private fun tryAttach(activity: Activity) {
        try {
            if (!isSdkAdPage(activity.javaClass.name)) return
            // Skips a second create or resume of the page that is already hooked.
            if (attached === activity) return
            val w = activity.window ?: return
            // No window or callback means no hook; attached stays null, so onActivityResumed will
            // try again.
            val orig = w.callback ?: return
            // The original is saved and attached set before the window callback is swapped, so
            // restore has what it needs.
            originalCallback = orig
            attached = activity
            w.callback = ObservingCallback(activity, orig, canClose, onClosed, { reflectionRemainingSecs(it) }, blockedTextProvider)
            Log.d(TAG, "hooked 广告页: ${activity.javaClass.name} (原 callback=${orig.javaClass.simpleName})")
            // Attaches the overlay and starts the ticker only after the callback is wrapped.
            attachTip(activity)
            // SDK 可能延迟加出顶部胶囊，立即 + 500ms + 1500ms 分几次补隐
            val delays = longArrayOf(0, 500, 1500)
            // Hides capsules at 0, 500 and 1500 ms to catch views the SDK adds late; the ticker
            // keeps doing it afterwards.
            for (d in delays) tipHandler.postDelayed({ hideAllTopCapsules(activity) }, d)
            // 诊断：定时 dump 广告页视图树
            tipHandler.postDelayed({ dumpViewTree(activity, "+6s") }, 6000)
            // Tree dumps at 6 s and 12 s are only for logging.
            tipHandler.postDelayed({ dumpViewTree(activity, "+12s") }, 12000)
        } catch (e: Exception) {
            Log.w(TAG, "tryAttach fail: ${e.message}")
        }
    }

    // Case-insensitive substring match on the class name. Example: a name ending in
    // RewardVideoActivity matches "reward". Anything containing "belnera", the app's own package,
    // is rejected first. Each call writes a log line.
    private fun isSdkAdPage(name: String): Boolean {
        Log.d(TAG, "isSdkAdPage? $name")
        val lower = name.lowercase()
        if (lower.contains("belnera")) return false
        return lower.contains("reward") ||
               lower.contains("fullscreenvideo") ||
               lower.contains("rewardad") ||
               lower.contains("ttad") ||
               lower.contains("rewardvideo") ||
               lower.contains("byazt") ||
               lower.contains("stub_standard")
    }

    // 顶部胶囊类名判定：先认含 TopLayout；否则按「含 top 且含 layout 或 reward」兜底。
    private fun isTopCapsuleClass(cn: String): Boolean {
        // The first test is case-sensitive. Otherwise both tests are on the lowercased name, e.g.
        // "a.TopBarLayout" matches through "top" and "layout".
        if (cn.contains("TopLayout")) return true
        val l = cn.lowercase()
        return l.contains("top") && (l.contains("layout") || l.contains("reward"))
    }

    // 递归隐藏所有命中的胶囊，返回命中数。
    private fun hideAllTopCapsules(v: View, depth: Int = 0, hit: IntArray = IntArray(1)): Int {
        // hit is one shared counter passed down the recursion. It counts only views whose
        // visibility this call changed, so capsules that are already GONE add 0.
        if (depth > MAX_VIEW_DEPTH) return hit[0]
        val cn = v.javaClass.name
        if (isTopCapsuleClass(cn)) {
            if (v.visibility != View.GONE) {
                v.visibility = View.GONE
                hit[0]++
                Log.d(TAG, "顶部胶囊已隐藏: $cn")
            }
            // A matching view is not searched further, since hiding it also hides its children.
            return hit[0]  // 命中后不再深入其子树
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) hideAllTopCapsules(v.getChildAt(i), depth + 1, hit)
        }
        return hit[0]
    }

    private fun hideAllTopCapsules(activity: Activity) {
        try {
            val root = activity.window?.decorView ?: return
            // A new counter per scan, so n is this pass's count only.
            val n = hideAllTopCapsules(root, 0, IntArray(1))
            if (n > 0) {
                Log.d(TAG, "顶部胶囊已隐藏 count=$n")
                return
            }
            // 未找到：只一次扫整树输出候选类名
            if (!loggedTopCapsuleNotFound) {
                // The flag limits the candidate dump to once per attached page; detachTip resets
                // it.
                loggedTopCapsuleNotFound = true
                Log.d(TAG, "顶部胶囊未找到（类名未命中）→ 保持原样")
                dumpTopCandidateClasses(root)
            }
        } catch (e: Exception) {
            Log.w(TAG, "hideAllTopCapsules fail（已降级，广告不受影响）: ${e.message}")
        }
    }

    // 诊断：dump 广告页视图树，只打有文字或可点击的视图。
    private fun dumpViewTree(activity: Activity, mark: String) {
        // count is the number of lines printed; skipped counts leaf views with no text that are
        // not clickable.
        try {
            val root = activity.window?.decorView ?: return
            val count = IntArray(1)
            val skipped = IntArray(1)
            walkViewTree(root, 0, mark, count, skipped)
            // Reaching the line cap means walkViewTree stopped early, so the log marks the dump as
            // cut short.
            if (count[0] >= MAX_DUMP_LINES) {
                Log.d(TAG, "树$mark: (已截断，共 ${count[0]} 行，跳过 ${skipped[0]} 个无意义节点)")
            } else {
                Log.d(TAG, "树$mark: (共 ${count[0]} 行，跳过 ${skipped[0]} 个无意义节点)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "dumpViewTree fail: ${e.message}")
        }
    }

    // 树遍历递归体。行格式: 缩进 + 类名后两段 vis=.. clk=.. b=<left,top,right,bottom> txt=..
    private fun walkViewTree(v: View, depth: Int, mark: String, count: IntArray, skipped: IntArray) {
        // Stops at depth 24 or once 200 lines are printed.
        if (depth > MAX_VIEW_DEPTH || count[0] >= MAX_DUMP_LINES) return
        val txt = (v as? TextView)?.text?.toString()?.replace('\n', ' ')?.trim() ?: ""
        // 非 ViewGroup、无文字且不可点 = 跳过（不占行、不计入 count）
        val isGroup = v is ViewGroup
        // Groups are always printed, so the tree structure stays visible even without text.
        if (!isGroup && txt.isEmpty() && !v.isClickable) { skipped[0]++; return }
        val cn = v.javaClass.name
        // Keeps the last two name segments, e.g. "a.b.c.Foo" gives "c.Foo"; a name without dots is
        // kept whole.
        val id = cn.split('.').let { if (it.size >= 2) it.subList(it.size - 2, it.size).joinToString(".") else cn }
        val r = Rect()
        // "none" means the view has no visible area on screen.
        val bounds = if (v.getGlobalVisibleRect(r)) "${r.left},${r.top},${r.right},${r.bottom}" else "none"
        // 文字最多 12 字
        val t = if (txt.length > 12) txt.substring(0, 12) else txt
        Log.d(TAG, "树$mark: ${"  ".repeat(depth)}${id} vis=${v.visibility} clk=${if (v.isClickable) 1 else 0} b=$bounds txt=$t")
        // Counted only after printing, so the cap is on printed lines.
        count[0]++
        if (v is ViewGroup) for (i in 0 until v.childCount) walkViewTree(v.getChildAt(i), depth + 1, mark, count, skipped)
    }

    // 探测 SDK 关闭按钮：出现且反射剩余秒数为 0 或读不到时，放行上滑关闭。
    private fun probeSdkCloseButton(activity: Activity) {
        // Example on a 1080x2400 screen: a button must be narrower and shorter than 162 px and
        // have its top edge between 0 and 360 px from the top of the screen.
        try {
            val root = activity.window?.decorView ?: return
            val dm = activity.resources.displayMetrics
            val maxPx = dm.widthPixels * CLOSE_BUTTON_MAX_SIZE_RATIO   // 按钮尺寸上限
            val topPx = dm.heightPixels * CLOSE_BUTTON_MAX_SIZE_RATIO  // 关闭按钮在顶部区域内
            val hit = arrayOfNulls<String>(1)
            // Fills hit with the class name of the first match in pre-order, or leaves it null.
            findCloseButton(root, 0, maxPx, topPx, hit)
            if (hit[0] != null) {
                // 剩余秒数 > 0 时不放行
                val remain = try { reflectionRemainingSecs(activity) } catch (_: Exception) { null }
                // A null reading counts as finished, so when both reflection routes fail, the
                // button alone sets the flag.
                if (remain == null || remain <= 0) {
                    // Only ever sets the flag to true; nothing here sets it back.
                    PendingUnlockHolder.swipeCloseAllowed = true
                    if (!loggedCloseButtonFound) {
                        loggedCloseButtonFound = true
                        Log.d(TAG, "UI 态门禁：SDK 关闭按钮已出现 → 放行上滑关闭 hit=${hit[0]} remain=$remain")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "probeSdkCloseButton fail（已降级，不影响广告）: ${e.message}")
        }
    }

    // 找广告页关闭按钮：可点+可用+可见、尺寸小于 maxPx、位于 topPx 以内，且类名/文字/描述/id 含关键词。
    private fun findCloseButton(v: View, depth: Int, maxPx: Float, topPx: Float, out: Array<String?>) {
        // Returns at once after the first match anywhere in the tree, or past depth 24.
        if (out[0] != null || depth > MAX_VIEW_DEPTH) return
        try {
            // Candidates must be clickable, enabled, visible in a visible window and have alpha
            // above 0.1.
            if (v.isClickable && v.isEnabled && v.visibility == View.VISIBLE
                && v.windowVisibility == View.VISIBLE && v.alpha > 0.1f) {
                val w = v.width; val h = v.height
                // Both sides strictly below maxPx, and non-zero, so views not yet laid out are
                // skipped.
                if (w > 0 && h > 0 && w < maxPx && h < maxPx) {
                    val loc = IntArray(2); v.getLocationOnScreen(loc)
                    // Screen y of the view's top edge must be inside the top band.
                    if (loc[1] >= 0 && loc[1] <= topPx.toInt()) {
                        val cn = v.javaClass.name.lowercase()
                        val txt = ((v as? TextView)?.text?.toString() ?: "").lowercase()
                        // id（resourceEntryName）也纳入关键词比对
                        val idName = try { v.resources.getResourceEntryName(v.id).lowercase() } catch (_: Exception) { "" }
                        // Class name, text, content description and resource entry name are joined
                        // with "|" and matched as one lowercased string.
                        val hay = "$cn|$txt|${v.contentDescription?.toString()?.lowercase() ?: ""}|$idName"
                        // Any token found ends the search, with the class name recorded.
                        if (CLOSE_BUTTON_TOKENS.any { hay.contains(it) }) { out[0] = v.javaClass.name; return }
                    }
                }
            }
        } catch (_: Exception) {}
        // Children are searched even when this view's own checks threw.
        if (v is ViewGroup) for (i in 0 until v.childCount) findCloseButton(v.getChildAt(i), depth + 1, maxPx, topPx, out)
    }

    /** 未找到胶囊时：扫整树输出类名含 top/reward 的候选 */
    private fun dumpTopCandidateClasses(root: View) {
        // Called only after a scan that hid nothing; it lists candidate class names for the log.
        try {
            val list = ArrayList<String>()
            collectTopCandidates(root, 0, list)
            if (list.isEmpty()) {
                Log.d(TAG, "胶囊候选扫描: 树里没有任何含 top/reward 语义的类名")
                return
            }
            Log.d(TAG, "胶囊候选扫描: 共 ${list.size} 个候选 → ${list.joinToString(" | ")}")
        } catch (e: Exception) {
            Log.w(TAG, "dumpTopCandidateClasses fail: ${e.message}")
        }
    }

    // 候选扫描递归体：收类名含 top/reward 的，最多 20 个
    private fun collectTopCandidates(v: View, depth: Int, out: ArrayList<String>) {
        // Collects at most 20 names in pre-order, to depth 24.
        if (depth > MAX_VIEW_DEPTH || out.size >= 20) return
        try {
            val n = v.javaClass.name
            val l = n.lowercase()
            // Unlike isTopCapsuleClass, "reward" alone is enough here.
            if (l.contains("top") || l.contains("reward")) out.add(n)
        } catch (_: Exception) {}
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTopCandidates(v.getChildAt(i), depth + 1, out)
    }

    // 统计树中类名命中胶囊的视图数（不看可见性）。v 为 null 时返回 0。
    private fun countTopCapsules(v: View?, depth: Int = 0): Int {
        // Same matching rule and stop-at-match as hideAllTopCapsules, but it ignores visibility,
        // so capsules that are already hidden still count.
        if (v == null || depth > MAX_VIEW_DEPTH) return 0
        val cn = v.javaClass.name
        if (isTopCapsuleClass(cn)) return 1
        var n = 0
        if (v is ViewGroup) for (i in 0 until v.childCount) n += countTopCapsules(v.getChildAt(i), depth + 1)
        return n
    }

    // Walks up the superclass chain and returns the first class's declared field with that name;
    // null if no class has it.
    private fun findDeclaredField(clazz: Class<*>?, name: String): Field? {
        var c = clazz
        while (c != null) {
            try { return c.getDeclaredField(name) } catch (_: NoSuchFieldException) {}
            c = c.superclass
        }
        return null
    }

    /**
     * 首次探测反射路径（gb()/ec()/xl），探测一次永久缓存。
     * 两条路线都不通 → reflector=null，永久降级。
     */
    private fun ensureReflector(activity: Activity) {
        // Runs once per instance. The Method and Field objects come from the class of the first
        // activity passed in and are reused for any later activity.
        if (reflectorProbed) return
        reflectorProbed = true
        // 路线 1：gb() → ti()
        var gbM: Method? = null
        var getterM: Method? = null
        // getMethod finds only public methods, inherited ones included.
        try { gbM = activity.javaClass.getMethod("gb") } catch (_: Exception) {}
        if (gbM != null) {
            // ti is looked up on gb's declared return type, not on the runtime type of its result.
            try { getterM = gbM.returnType?.getMethod("ti") } catch (_: Exception) {}
        }
        // 路线 2：ec().l() 总 − xl 已累积 (gc+g)
        var ecM: Method? = null
        var totalM: Method? = null
        try { ecM = activity.javaClass.getMethod("ec") } catch (_: Exception) {}
        // l is looked up the same way on ec's declared return type.
        if (ecM != null) { try { totalM = ecM.returnType?.getMethod("l") } catch (_: Exception) {} }
        // xl 沿类层级查找，setAccessible 后可读
        val xlField: Field? = try { findDeclaredField(activity.javaClass, "xl")?.apply { isAccessible = true } } catch (_: Exception) { null }
        // gc and g are looked up on the field's declared type.
        var gcM: Method? = null
        var gM: Method? = null
        if (xlField != null) {
            try { gcM = xlField.type?.getMethod("gc") } catch (_: Exception) {}
            try { gM = xlField.type?.getMethod("g") } catch (_: Exception) {}
        }
        // Route 1 needs both methods; route 2 needs all five parts.
        val l1ok = gbM != null && getterM != null
        val l2ok = ecM != null && totalM != null && xlField != null && gcM != null && gM != null
        if (!l1ok && !l2ok) {
            reflector = null
            Log.w(TAG, "倒计时反射探测失败 → 永久降级固定文案")
        } else {
            // Keeps every part that was found, even for a route that is incomplete;
            // reflectionRemainingSecs checks each for null before use.
            reflector = Reflector(gbM, getterM, ecM, totalM, xlField, gcM, gM)
            Log.d(TAG, "倒计时反射探测成功: L1(gb/ti)=$l1ok L2(ec/l/xl/gc/g)=$l2ok")
        }
    }

    /**
     * 本地兜底：从首次调用起按 60 秒倒数，剩余 0..60 秒。
     */
    private fun localRemainingSecs(): Int {
        // The start time is set on the first call. Example: 12.9 s later, elapsed is 12 and the
        // result is 48; after 75 s the result is clamped to 0.
        if (tipAttachedAtMs == 0L) tipAttachedAtMs = System.currentTimeMillis()
        val elapsed = ((System.currentTimeMillis() - tipAttachedAtMs) / 1000L).toInt()
        return (MAX_FALLBACK_SECS - elapsed).coerceAtLeast(0)
    }

    /**
     * 反射读 SDK 剩余秒数：路线 1（gb().ti()）→ 路线 2（ec().l() 总 − xl 已累积）。
     * 都读不到返回 null。永不抛。
     */
    internal fun reflectionRemainingSecs(activity: Activity): Int? {
        // The first call probes, using this activity's class.
        ensureReflector(activity)
        // With no reflector, null is returned at once, so callers treat the time as unknown.
        val rf = reflector ?: return null
        // 路线 1：gb().ti()
        try {
            // Route 1 is tried first; a throw or a non-Int result falls through to route 2.
            val gbM = rf.timerStateGetter; val getterM = rf.remainingSecsGetter
            if (gbM != null && getterM != null) {
                val state = gbM.invoke(activity)
                // A null state skips route 1. A negative ti() result is raised to 0.
                if (state != null) (getterM.invoke(state) as? Int)?.let { return maxOf(0, it) }
            }
        } catch (_: Exception) {}
        // 路线 2：ec().l() 总 − xl 已累积 (gc+g)
        try {
            val ecM = rf.countdownHolderGetter; val totalM = rf.totalSecsGetter
            val xlF = rf.stateField; val gcM = rf.elapsedAGetter; val gM = rf.elapsedBGetter
            if (ecM != null && totalM != null && xlF != null && gcM != null && gM != null) {
                val holder = ecM.invoke(activity)
                if (holder != null) {
                    // If l() does not return a Double, the whole method returns null without
                    // trying anything more.
                    val totalSecs = (totalM.invoke(holder) as? Double) ?: return null
                    // Reads xl from this activity instance; a null value leads to the final return
                    // null.
                    val state = xlF.get(activity)
                    if (state != null) {
                        val elapsedA = (gcM.invoke(state) as? Int) ?: 0
                        val elapsedB = (gM.invoke(state) as? Int) ?: 0
                        // Route 2 result is ceil(total − (gc() + g())), floored at 0. For example,
                        // l() = 30.0, gc() = 12 and g() = 5 give ceil(13.0) = 13. If the elapsed
                        // sum exceeds the total, the result is 0. A null gc() or g() result counts as 0.
                        return maxOf(0, kotlin.math.ceil(totalSecs - (elapsedA + elapsedB)).toInt())
                    }
                }
            }
        } catch (_: Exception) {}
        // Reached when neither route produced a value.
        return null
    }

    // Holds the probed reflection handles: route 1 uses the first two, route 2 the remaining five.
    // Any of them may be null.
    private class Reflector(
        val timerStateGetter: Method?,   // gb()
        val remainingSecsGetter: Method?,// gb()->ti() 返回 Int
        val countdownHolderGetter: Method?,  // ec()
        val totalSecsGetter: Method?,    // ec()->l() 返回 Double 总
        val stateField: Field?,          // xl
        val elapsedAGetter: Method?,     // xl.gc() Int
        val elapsedBGetter: Method?,     // xl.g() Int
    )

    // Wraps the page's original callback. Touch events are observed and partly swallowed, the back
    // key is handled here, and every other method is forwarded unchanged to delegate.
    private class ObservingCallback(
        private val activity: Activity,
        private val delegate: Window.Callback,
        private val canClose: () -> Boolean,
        private val onClosed: () -> Unit,
        private val remainingSecs: (Activity) -> Int?,
        private val blockedText: () -> String,
    ) : Window.Callback {

        /**
         * Starts at 0, so the first blocked swipe always gets a toast.
         */
        private var lastHintMs = 0L

        /**
         * True from the MOVE that took over a gesture until its UP or CANCEL; while true, that
         * gesture's events are kept from delegate.
         */
        private var consumed = false        // 本手势是否已被我们接管
        private var downX = 0f
        private var downY = 0f
        // 上滑判定阈值 = 12dp，首次使用时按屏幕密度算出
        private var earlyThresholdPx = 0f

        /**
         * 12 dp, computed once, e.g. 30 px at density 2.5; a zero density falls back to 1.
         */
        private fun earlyThreshold(): Float {
            if (earlyThresholdPx <= 0f) {
                val dm = activity.resources.displayMetrics
                val density = if (dm.density > 0f) dm.density else 1f
                earlyThresholdPx = 12f * density
            }
            return earlyThresholdPx
        }

        // 向上滑动判定：
        //   dy = downY - ev.rawY  （手指向上移动量，向上为正）
        //   dx = abs(ev.rawX - downX)  （横向漂移）
        private fun isUpSwipeIntent(ev: MotionEvent): Boolean {
            // Raw screen coordinates. Example at density 2.5: DOWN at y = 1500, now y = 1460 and x
            // drift 15 give dy = 40, which is more than 30 and more than 15, so it counts as an
            // up-swipe.
            val dy = downY - ev.rawY
            val dx = Math.abs(ev.rawX - downX)
            // 向上移动量超阈值且大于横向漂移
            return dy > earlyThreshold() && dy > dx
        }

        // 给 delegate 发 CANCEL，结束其已收到的手势
        private fun sendCancelToDelegate(ev: MotionEvent) {
            // Built from the current event's down time and position, so delegate sees its gesture
            // end rather than a dangling press.
            try {
                val cancel = MotionEvent.obtain(
                    ev.downTime, ev.eventTime,
                    MotionEvent.ACTION_CANCEL,
                    ev.x, ev.y, ev.metaState,
                )
                delegate.dispatchTouchEvent(cancel)
                // The synthetic event is recycled right after dispatch.
                cancel.recycle()
            } catch (e: Exception) {
                Log.w(TAG, "sendCancelToDelegate fail: ${e.message}")
            }
        }

        // 上滑结算：canClose() 放行则关闭，否则提示
        private fun settle() {
            // canClose is read at release, so the decision uses the gate at the moment the finger
            // lifts.
            val gate = canClose()
            Log.d(TAG, "ad 上滑结算 gate=$gate")
            if (gate) close() else notifyBlocked()
        }

        /**
         * DOWN is recorded and forwarded. The first MOVE that looks like an up-swipe takes the
         * gesture: delegate gets a cancel, later moves are swallowed, and UP settles. A gesture
         * not taken on MOVE is checked once more on UP.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            try {
                when (ev.actionMasked) {
                    // consumed is reset on every DOWN, so a gesture that lost its UP cannot block
                    // the next one.
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.rawX
                        downY = ev.rawY
                        consumed = false
                        Log.d(TAG, "ad touch DOWN raw=(${ev.rawX.toInt()},${ev.rawY.toInt()}) threshold=${earlyThreshold().toInt()}px gate=${canClose()}")
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Swallowed, since delegate already got a cancel for this gesture.
                        if (consumed) return true
                        if (isUpSwipeIntent(ev)) {
                            consumed = true
                            val dy = downY - ev.rawY
                            Log.d(TAG, "ad 上滑接管 MOVE dy=${dy.toInt()}px gate=${canClose()}")
                            sendCancelToDelegate(ev)
                            return true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // The flag is cleared before settle, so a close that throws still leaves
                        // the next gesture clean.
                        if (consumed) {
                            consumed = false
                            settle()
                            return true
                        }
                        // MOVE 没截到时在 UP 再判一次；delegate 已收到 DOWN，先给它 CANCEL
                        if (isUpSwipeIntent(ev)) {
                            // A fast flick can reach UP without a qualifying MOVE; delegate still
                            // holds the DOWN, so it gets a cancel first.
                            sendCancelToDelegate(ev)
                            settle()
                            return true
                        }
                    }
                    // CANCEL resets the state and is still forwarded below.
                    MotionEvent.ACTION_CANCEL -> consumed = false
                }
            } catch (e: Exception) {
                Log.w(TAG, "dispatchTouchEvent observe error: ${e.message}")
            }
            // Reached for every event not swallowed above, including after an exception in the
            // observing code.
            return delegate.dispatchTouchEvent(ev)
        }

        // 返回键：DOWN/UP 都不交给 delegate，UP（未取消）时直接关闭广告页。其他键透传。
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Both DOWN and UP of the back key are kept from delegate. A non-cancelled UP calls
            // close without asking canClose.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) close()
                return true
            }
            return delegate.dispatchKeyEvent(event)
        }
        /**
         * These forward to the wrapped callback without change.
         */
        override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = delegate.dispatchKeyShortcutEvent(event)
        override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = delegate.dispatchTrackballEvent(event)
        override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = delegate.dispatchGenericMotionEvent(event)
        override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
            delegate.dispatchPopulateAccessibilityEvent(event)
        override fun onCreatePanelView(featureId: Int): View? = delegate.onCreatePanelView(featureId)
        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
            delegate.onCreatePanelMenu(featureId, menu)
        override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
            delegate.onPreparePanel(featureId, view, menu)
        override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
            delegate.onMenuOpened(featureId, menu)
        override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
            delegate.onMenuItemSelected(featureId, item)
        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
            delegate.onWindowAttributesChanged(attrs)
        override fun onContentChanged() = delegate.onContentChanged()
        override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
        override fun onAttachedToWindow() = delegate.onAttachedToWindow()
        override fun onDetachedFromWindow() = delegate.onDetachedFromWindow()
        override fun onPanelClosed(featureId: Int, menu: Menu) = delegate.onPanelClosed(featureId, menu)
        override fun onSearchRequested(): Boolean = delegate.onSearchRequested()
        override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = delegate.onSearchRequested(searchEvent)
        override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
            delegate.onWindowStartingActionMode(callback)
        override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
            delegate.onWindowStartingActionMode(callback, type)
        override fun onActionModeStarted(mode: ActionMode?) = delegate.onActionModeStarted(mode)
        override fun onActionModeFinished(mode: ActionMode?) = delegate.onActionModeFinished(mode)

        // 关闭广告页：回调 onClosed 后 finish
        private fun close() {
            // onClosed runs before finish; if it throws, the page is not finished and the error is
            // only logged.
            try {
                Log.d(TAG, "关闭广告页（上滑放行 / 系统返回键）→ activity.finish()")
                onClosed()
                activity.finish()
            } catch (e: Exception) { Log.w(TAG, "close fail: ${e.message}") }
        }

        // 未放行 → toast 提示 blockedText()，按 BLOCKED_HINT_INTERVAL_MS 节流
        private fun notifyBlocked() {
            // Throttled to one toast per 1500 ms, e.g. a second blocked swipe 900 ms after the
            // first shows nothing.
            val now = System.currentTimeMillis()
            if (now - lastHintMs < BLOCKED_HINT_INTERVAL_MS) return
            lastHintMs = now
            try {
                // The remaining seconds go only into the log line; the toast text comes from
                // blockedText.
                val sec = remainingSecs(activity)
                Toast.makeText(activity, blockedText(), Toast.LENGTH_SHORT).show()
                Log.d(TAG, "未播完 → 上滑被拦，已提示（remSecs=${sec}）")
            } catch (e: Exception) {
                Log.w(TAG, "notifyBlocked toast fail: ${e.message}")
            }
        }
    }
}
