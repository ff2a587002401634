/*
 * Shows one full-screen rewarded video and settles the pending unlock callback with either a
 * reward or an error, then finishes. onCreate takes a fresh ad from the companion's one-shot
 * preload cache or loads one live, and showRewardAd attaches the SDK listener. SDK callbacks, the
 * up-swipe gesture, the 12 s load timeout and the 1200 ms swipe fallback all end in
 * rewardAndFinish or failAndFinish. Those two share the finalized guard, cancel this handler's
 * pending tasks and preload the next ad. State that outlives one instance sits in
 * PendingUnlockHolder and in the companion cache.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

/**
 * 全屏激励视频承载 Activity。
 *
 * 流程：onCreate → 取预加载缓存或加载穿山甲激励视频 → 缓存完成后展示 → 按广告回调结算 →
 * 读 [PendingUnlockHolder.pendingCustomAdCallback] → 调 onRewardVerify/onError → finish。
 *
 * 所有结束路径（加载失败、展示失败、用户中途退出）都经 [finalized] 去重，
 * 保证 callback 有一次且仅一次兑现。
 */
class CustomAdActivity : Activity() {

    /**
     * Set only by the live-load listener. The no-argument onRewardVideoCached can show an ad only
     * if onRewardVideoAdLoad stored one here first. The preloaded-ad path never assigns it.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Runs the load timeout, the 45 s swipe gate and the swipe-close fallback. Each settlement
     * calls removeCallbacksAndMessages(null) on it, so none of those tasks fires after a result
     * has been delivered.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Becomes true on the first of rewardAndFinish, failAndFinish or the unsettled-destroy path.
     * Every later settle attempt returns early, and showRewardAd refuses to show once it is set.
     */
    @Volatile
    private var finalized = false

    /** 是否已调用过 showRewardVideoAd，防缓存就绪回调重复触发。 */
    @Volatile
    private var rewardAdShown = false

    /** 广告实际开始展示的时刻（onAdShow），用于计算实际展示时长 */
    private var adShowAt = 0L

    /** 上滑关闭广告的覆盖层控制，放行与否读取 [PendingUnlockHolder.swipeCloseAllowed]。 */
    private val swipeCloser = RewardAdSwipeCloser(
        { PendingUnlockHolder.swipeCloseAllowed },
        ::onAdClosedBySwipe,
    )

    /** 上滑关闭是否放行（onVideoComplete / 奖励有效 / 展示 45s 后置 true） */
    private var swipeAllowed: Boolean
        get() = PendingUnlockHolder.swipeCloseAllowed
        set(v) { PendingUnlockHolder.swipeCloseAllowed = v }

    /**
     * 上滑手势接管：穿山甲 SDK 自己也监听上滑手势，
     * 一旦判定为上滑（dy > 阈值且 dy > |dx|），后续 MOVE/UP 统一 consume，不再分发给 SDK。
     */
    private var swipeUpConsumed = false   // 已判定为上滑，后续 MOVE/UP 统一 consume
    /**
     * Raw screen coordinates of the last ACTION_DOWN; isUpSwipe measures every later MOVE or UP
     * from this point.
     */
    private var swipeDownX = 0f
    private var swipeDownY = 0f
    /**
     * Computed lazily on the first touch as max(80dp, 8% of screen height). For example, with
     * density 3 and a height of 2400px the threshold is max(240, 192) = 240px.
     */
    private var swipeThresholdPx = 0f

    /**
     * Order matters here: the re-entry check runs before any ad work, and the timeout is posted
     * last so it covers both the cached path and the live-load path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_ad)

        // 广告展示期间屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both the window flag and the view property are set, so the screen stays on while the ad
        // plays.
        window.decorView.keepScreenOn = true

        // 本次广告已发奖完成，直接 finish() 拦截重入
        if (PendingUnlockHolder.adCompleted) {
            // adCompleted stays true after a rewarded settlement until something resets it. While
            // it is true, a new instance closes here, before immersive mode, the swipe-gate reset
            // or any ad load.
            finish()
            return
        }

        // 沉浸模式隐藏系统栏
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )

        // 每次广告开始前重置上滑开关为「观看期」
        PendingUnlockHolder.swipeCloseAllowed = false

        // The closer's allow check reads the holder flag that was just reset, so swipe-close
        // starts blocked for this ad.
        if (SWIPE_CLOSE_ENABLED) swipeCloser.start(application)

        // takeCached empties the cache even when the entry has expired, so any preloaded ad is
        // offered to at most one activity.
        val cached = takeCached()
        if (cached != null) {
            showRewardAd(cached)
        } else {
            loadRewardVideoAd()
        }

        // 兜底超时：12 秒广告仍未展示（onRewardVideoCached 未到）→ 不发奖结束。
        // 已展示后的结算统一走广告回调或 settleWithoutRewardCallback（onAdClose/onSkippedVideo）。
        handler.postDelayed({
            // This only acts while nothing has been shown. Once showRewardAd has run,
            // rewardAdShown is true and settlement is left to the ad callbacks.
            if (!rewardAdShown && !finalized) {
                Log.w(TAG, "加载超时 ${LOAD_TIMEOUT_MS}ms：广告仍未展示（onRewardVideoCached 未到）→ failAndFinish")
                failAndFinish()
            }
        }, LOAD_TIMEOUT_MS)
    }

    /** 上滑关闭广告：若 1200ms 内 onAdClose 未到，兜底按观看时长结算 */
    private fun onAdClosedBySwipe() {
        // Gives onAdClose 1200ms to settle normally before this settles by watch time itself.
        handler.postDelayed({
            // If onAdClose settles first, the removeCallbacksAndMessages in the finish methods
            // cancels this task. The finalized check covers any remaining race.
            if (!finalized) {
                Log.d(TAG, "上滑关闭兜底：未收到 onAdClose → 按观看时长结算")
                settleWithoutRewardCallback("上滑关闭兜底")
            }
        }, 1200L)
    }

    /**
     * 上滑接管：在 Activity 层拦截 touch，阻止穿山甲 SDK 自己处理上滑手势。
     *
     * 判定为上滑：dy = downY - rawY > 阈值（max(80dp, 屏高 8%)）且 dy > |dx|（竖直主导）。
     * - ACTION_MOVE：若已判为上滑 → return true 消费。
     * - ACTION_UP：判为上滑时一律消费；swipeAllowed=true 时按观看时长结算并关闭广告（同关闭按钮）。
     * - 其他手势：透传给广告自身。
     *
     * 不拦截 DOWN：必须透传让子 View 初始化手势识别。
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The check is true only until the first touch, because the computed value is always at
        // least 80px.
        if (swipeThresholdPx <= 0f) {
            val dm = resources.displayMetrics
            val density = if (dm.density > 0) dm.density else 1f
            swipeThresholdPx = maxOf(80f * density, dm.heightPixels * 0.08f)
        }
        when (ev.actionMasked) {
            // A new gesture clears the previous up-swipe state. The DOWN still falls through to
            // super, so the ad view sees the start of every gesture.
            MotionEvent.ACTION_DOWN -> {
                // 记录不 consume，让子 View 初始化手势识别
                swipeDownX = ev.rawX
                swipeDownY = ev.rawY
                swipeUpConsumed = false
                Log.d(TAG, "reward touch DOWN raw=(${ev.rawX.toInt()},${ev.rawY.toInt()}) threshold=${swipeThresholdPx}px")
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a gesture is classified as an up-swipe, it stays swallowed until UP or
                // CANCEL.
                if (swipeUpConsumed) return true       // 已判为上滑 → 后续 MOVE 不再分发给 SDK
                // The first MOVE that passes the threshold and is mostly vertical takes over the
                // gesture, and the SDK never receives it.
                if (isUpSwipe(ev)) {
                    swipeUpConsumed = true
                    Log.d(TAG, "reward 上滑接管：MOVE 已消费（阻断 SDK 上滑下载手势）dy=${(swipeDownY - ev.rawY).toInt()}px")
                    return true                        // 阻止事件继续分发，SDK 收不到上滑
                }
            }
            MotionEvent.ACTION_UP -> {
                if (swipeUpConsumed) {                 // MOVE 已消费 → UP 也消费
                    // When the gate is still closed, the UP is swallowed anyway. A blocked swipe
                    // therefore neither settles nor reaches the SDK, and the ad keeps playing.
                    val allowed = swipeAllowed
                    swipeUpConsumed = false
                    Log.d(TAG, "reward 上滑 UP 结算 allowed=$allowed")
                    // The settlement goes by watch time. Before 35 s this settles as a failure
                    // even though the gate was opened.
                    if (allowed) settleWithoutRewardCallback("上滑关闭")
                    return true
                }
                // 未经 MOVE 判定（快滑直接 UP）→ 按当前 UP 坐标判定
                if (isUpSwipe(ev)) {
                    val allowed = swipeAllowed
                    Log.d(TAG, "reward 上滑 UP 直接命中 allowed=$allowed")
                    if (allowed) settleWithoutRewardCallback("上滑关闭")
                    return true
                }
            }
            // A cancelled gesture drops the takeover, and the event still reaches the SDK through
            // super.
            MotionEvent.ACTION_CANCEL -> swipeUpConsumed = false
        }
        // Every event not consumed above, including multi-pointer actions, goes through normal
        // dispatch.
        return super.dispatchTouchEvent(ev)
    }

    /** 诊断用：反射读取广告的 getMediaExtraInfo 并转成字符串。 */
    private fun dumpAdExtraInfo(ad: TTRewardVideoAd): String = try {
        // Any reflection failure yields "n/a". A Map result prints as [k=v, ...], and any other
        // result, including null, uses toString.
        val extra = ad.javaClass.getMethod("getMediaExtraInfo").invoke(ad)
        (extra as? Map<*, *>)?.entries?.joinToString(prefix = "[", postfix = "]") { "${it.key}=${it.value}" } ?: extra.toString()
    } catch (_: Exception) {
        "n/a"
    }

    /** 上滑判定：向上滑动距离（downY - rawY）> 阈值 且 > 水平漂移（竖直主导）。 */
    private fun isUpSwipe(ev: MotionEvent): Boolean {
        // rawY grows downward, so upward motion gives a positive dy. For example, DOWN at y=1800
        // and now at 1500 with 40px of x drift gives dy 300, which beats both 240 and 40, so it
        // counts as an up-swipe.
        val dy = swipeDownY - ev.rawY
        val dx = Math.abs(ev.rawX - swipeDownX)
        return dy > swipeThresholdPx && dy > dx
    }

    /**
     * If the SDK getter throws, this returns -1, which rewardTypeName labels UNKNOWN(-1).
     */
    private fun safeRewardType(ad: TTRewardVideoAd): Int = try {
        ad.rewardVideoAdType
    } catch (_: Exception) {
        -1
    }

    /**
     * These labels are used only in log lines.
     */
    private fun rewardTypeName(type: Int): String = when (type) {
        0 -> "DEFAULT(0·普通观看)"
        1 -> "INTERACT(1·互动需体验)"
        2 -> "VIDEO_COMPLETE(2·看完视频)"
        3 -> "PLAYABLE(3·试玩)"
        4 -> "CLICK_LANDING(4·点击落地页)"
        else -> "UNKNOWN($type)"
    }

    private fun loadRewardVideoAd() {
        try {
            val adNative = TTAdSdk.getAdManager().createAdNative(this)
            val dm = resources.displayMetrics
            val density = if (dm.density > 0) dm.density else 1f
            val widthDp = dm.widthPixels / density
            val heightDp = dm.heightPixels / density

            val adSlot = buildAdSlot(this, TTAdLoadType.LOAD)
            Log.d(TAG, "loadRewardVideoAd slotId=${REWARD_AD_SLOT_ID} size=${widthDp}x${heightDp}dp")

            // Both onRewardVideoCached overloads may fire for one load. showRewardAd's guard lets
            // only the first one show.
            adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, msg: String) {
                    Log.w(TAG, "reward video load fail: code=$code msg=$msg")
                    // A load error always comes before any show, so no watch time exists and the
                    // result is a failure.
                    failAndFinish()
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                    // load 完成 ≠ 素材缓存完成：等 onRewardVideoCached 再展示
                    Log.d(TAG, "reward video load success（等缓存完成再展示）")
                    rewardVideoAd = ad
                }

                override fun onRewardVideoCached() {
                    Log.d(TAG, "reward video cached（无参）")
                    // 缓存完成后展示
                    rewardVideoAd?.let { showRewardAd(it) }
                }

                override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                    Log.d(TAG, "reward video cached (ad) — 缓存完成，开始展示")
                    rewardVideoAd = ad
                    showRewardAd(ad)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "loadRewardVideoAd error: ${e.message}", e)
            // This catches synchronous exceptions from createAdNative, buildAdSlot or the load
            // request.
            failAndFinish()
        }
    }

    private fun showRewardAd(ad: TTRewardVideoAd) {
        // Both onRewardVideoCached overloads, or a cached ad plus a late load, can reach here;
        // only the first call shows, and none after the activity has settled (a load timeout).
        if (rewardAdShown || finalized) {
            Log.d(TAG, "showRewardAd: 已展示过，跳过")
            return
        }
        // The flag is set before the listener is registered and before show. Later calls then
        // skip, and the load timeout stops acting even if show fails.
        rewardAdShown = true
        // Read once and captured by the listener, so every callback logs the same material type.
        val type = safeRewardType(ad)
        Log.d(TAG, "showRewardAd 素材类型 rewardVideoAdType=$type (${rewardTypeName(type)})")
        try {
            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() {
                    Log.d(TAG, "onAdShow")
                    // This starts the watch clock for settleWithoutRewardCallback. If onAdShow
                    // never fires, adShowAt stays 0 and any fallback settlement counts as zero
                    // watch time.
                    adShowAt = System.currentTimeMillis()

                    // 通知 onShow 回调
                    try {
                        // The holder's callback gets a fixed "0" string. A throwing callback is
                        // logged and does not stop the timer below.
                        PendingUnlockHolder.pendingCustomAdCallback?.onShow("0")
                        Log.d(TAG, "onShow(cpm=0) called")
                    } catch (e: Exception) { Log.w(TAG, "onShow error: ${e.message}") }

                    // 上滑关闭门禁兜底：展示 45 秒后仍未放行则强制放行。
                    handler.postDelayed({
                        // If onVideoComplete or a valid reward already opened the gate, this task
                        // does nothing.
                        if (!swipeAllowed) {
                            swipeAllowed = true
                            Log.d(TAG, "reward 上滑门禁兜底放行（45s 超时）")
                        }
                    }, 45_000L)
                }

                override fun onAdClose() {
                    // -1 marks a close that happened without onAdShow.
                    val at = if (adShowAt > 0) System.currentTimeMillis() - adShowAt else -1L
                    Log.d(TAG, "onAdClose finalized=$finalized 实际展示=${at}ms 素材类型=$type type=${rewardTypeName(type)}")
                    // 尚未结算时按观看时长兜底结算
                    if (!finalized) settleWithoutRewardCallback("onAdClose")
                }

                override fun onVideoComplete() {
                    // 视频播完 → 放行上滑关闭
                    Log.d(TAG, "onVideoComplete → 允许上滑关闭（展示=${if (adShowAt > 0) System.currentTimeMillis() - adShowAt else -1L}ms）")
                    // Finishing the video opens the swipe gate but does not settle. The result
                    // still comes from onRewardVerify, onAdClose or a swipe.
                    swipeAllowed = true
                }

                override fun onVideoError() {
                    // 打全字段：slotId / extra / 关键状态
                    Log.w(TAG, "onVideoError: slotId=$REWARD_AD_SLOT_ID extra=${dumpAdExtraInfo(ad)} finalized=$finalized swipeAllowed=$swipeAllowed")
                }

                override fun onRewardVerify(
                    rewardVerify: Boolean,
                    rewardAmount: Int,
                    rewardName: String,
                    errorCode: Int,
                    errorMsg: String,
                ) {
                    Log.d(TAG, "onRewardVerify verify=$rewardVerify amount=$rewardAmount name=$rewardName code=$errorCode msg=$errorMsg 实际展示=${if (adShowAt > 0) System.currentTimeMillis() - adShowAt else -1L}ms 素材类型=${rewardTypeName(type)}")
                    // Only a passed verification rewards; a failed one settles without reward.
                    if (rewardVerify) {
                        // The gate is opened before settling. After rewardAndFinish, finalized
                        // makes any later onAdClose a no-op.
                        swipeAllowed = true
                        rewardAndFinish()
                    } else {
                        // A failed verification ends without reward even after 35 s of watching,
                        // because finalized then blocks the watch-time fallback in onAdClose.
                        failAndFinish()
                    }
                }

                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extra: Bundle) {
                    Log.d(TAG, "onRewardArrived valid=$isRewardValid type=$rewardType 实际展示=${if (adShowAt > 0) System.currentTimeMillis() - adShowAt else -1L}ms 素材类型=${rewardTypeName(type)}")
                    // 只放行上滑关闭，不在此处结算
                    if (isRewardValid) swipeAllowed = true
                }

                override fun onSkippedVideo() {
                    // 跳过后按观看时长兜底结算
                    Log.w(TAG, "onSkippedVideo 实际展示=${if (adShowAt > 0) System.currentTimeMillis() - adShowAt else -1L}ms 素材类型=${rewardTypeName(type)}")
                    // Skipping goes through the same watch-time rule as closing.
                    if (!finalized) settleWithoutRewardCallback("onSkippedVideo")
                }

                override fun onAdVideoBarClick() {
                    // 广告视频栏点击，不处理
                }
            })

            // If registering the listener or showing throws, the result is a failure. The load
            // timeout cannot cover this case because rewardAdShown is already true.
            ad.showRewardVideoAd(this)
        } catch (e: Exception) {
            Log.w(TAG, "showRewardVideoAd error: ${e.message}", e)
            failAndFinish()
        }
    }

    /**
     * 未收到奖励回调时的兜底结算：
     * - 已观看 ≥ [MIN_WATCH_FOR_REWARD_MS] → rewardAndFinish
     * - 否则 → failAndFinish，不发奖
     */
    private fun settleWithoutRewardCallback(source: String) {
        // For example, a show at t=0 and a close at 36,000ms gives 36,000 ≥ 35,000, which is
        // rewarded, while 20,000ms fails. If onAdShow never fired, played is 0 and the result is
        // always a failure.
        val played = if (adShowAt > 0) System.currentTimeMillis() - adShowAt else 0L
        if (played >= MIN_WATCH_FOR_REWARD_MS) {
            Log.d(TAG, "$source: 已观看 ${played}ms ≥ ${MIN_WATCH_FOR_REWARD_MS}ms → 兜底发奖")
            rewardAndFinish()
        } else {
            Log.d(TAG, "$source: 仅观看 ${played}ms < ${MIN_WATCH_FOR_REWARD_MS}ms → 不发奖")
            failAndFinish()
        }
    }

    /** 发奖 + 关闭广告。finalized 去重，只执行一次。 */
    private fun rewardAndFinish() {
        if (finalized) return
        finalized = true
        // While true, this blocks a re-entered CustomAdActivity in onCreate.
        PendingUnlockHolder.adCompleted = true
        // A finish time is stored only on the reward path; failAndFinish leaves it untouched.
        PendingUnlockHolder.lastAdFinishMs = System.currentTimeMillis()
        // Cancels the load timeout, the 45 s gate and the swipe fallback together.
        handler.removeCallbacksAndMessages(null)
        try {
            val callback = PendingUnlockHolder.pendingCustomAdCallback
            if (callback != null) {
                // After it is used, the callback is cleared so that onDestroy and any later settle
                // attempt find nothing to call.
                callback.onRewardVerify(DJXRewardAdResult(true, null))
                PendingUnlockHolder.pendingCustomAdCallback = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "onRewardVerify error: ${e.message}")
        }
        // The swipe closer is closed before finish, so onDestroy sees it detached and stops it
        // there.
        swipeCloser.forceClose()
        finish()
        // Playback resumes on its own delayed task after finish has been requested.
        resumePlaybackAfterAd()
        // 预加载下一个广告
        try { preload(applicationContext) } catch (_: Exception) {}
    }

    /** 不发奖 + 关闭广告，回调 onError。finalized 去重，只执行一次。 */
    private fun failAndFinish() {
        if (finalized) return
        finalized = true
        // Clearing this lets the next CustomAdActivity run instead of closing on entry.
        PendingUnlockHolder.adCompleted = false
        handler.removeCallbacksAndMessages(null)
        try {
            val callback = PendingUnlockHolder.pendingCustomAdCallback
            if (callback != null) {
                callback.onError()
                PendingUnlockHolder.pendingCustomAdCallback = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "onError error: ${e.message}")
        }
        // Unlike the reward path, this does not call swipeCloser.forceClose; onDestroy stops the
        // closer only if it is no longer attached.
        finish()
        resumePlaybackAfterAd()
        try { preload(applicationContext) } catch (_: Exception) {}
    }

    /**
     * 广告 finish 后延迟 500ms 通知短剧插件恢复播放。
     * 执行时才取 [DramaFeedPlugin] 当前实例，不持有旧引用。
     */
    private fun resumePlaybackAfterAd() {
        // A separate main-looper Handler is used, so onDestroy's removeCallbacksAndMessages on the
        // activity handler cannot cancel this 500ms task.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // The instance is read when the task runs, not when it is posted. If none exists
                // then, nothing happens.
                DramaFeedPlugin.pluginInstance?.resumePlayback()
                Log.d(TAG, "post-ad resumePlayback() called")
            } catch (e: Exception) {
                Log.w(TAG, "post-ad resumePlayback error: ${e.message}")
            }
        }, 500L)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // The closer is stopped only once it is no longer attached.
        if (!swipeCloser.isAttached()) swipeCloser.stop()
        // This handles an activity destroyed while finishing with no settlement yet, unless the
        // closer is still attached. It reports an error but, unlike failAndFinish, neither resumes
        // playback nor preloads.
        if (isFinishing && !finalized && !swipeCloser.isAttached()) {
            finalized = true
            // 未结算即销毁 → 按失败回调
            PendingUnlockHolder.adCompleted = false
            try {
                val callback = PendingUnlockHolder.pendingCustomAdCallback
                if (callback != null) {
                    callback.onError()
                    PendingUnlockHolder.pendingCustomAdCallback = null
                }
            } catch (_: Exception) { }
        }
    }

    companion object {
        private const val TAG = "CustomAd"

        /** 是否启用上滑关闭广告。 */
        private const val SWIPE_CLOSE_ENABLED = true

        /** 未收到奖励回调时（onAdClose/onSkippedVideo）兜底发奖所需的最小观看时长（ms）。 */
        private const val MIN_WATCH_FOR_REWARD_MS = 35_000L

        /** 加载超时：超时仍未展示则不发奖结束。 */
        private const val LOAD_TIMEOUT_MS = 12_000L

        /** 激励预加载复用窗口：有效期 5min，过期丢弃改走现拉。 */
        private const val PRELOAD_TTL_MS = 300_000L

        /** 激励视频广告位 codeId。 */
        private const val REWARD_AD_SLOT_ID = "YOUR_REWARD_AD_SLOT_ID"

        // 预加载缓存（onRewardVideoCached）只能消费一次
        @Volatile
        private var cachedAd: TTRewardVideoAd? = null

        /**
         * Stays 0 while the cache is empty. takeCached resets it together with cachedAd.
         */
        @Volatile
        private var cachedAt: Long = 0L

        /** 静默预加载：缓存广告供下次直接展示，用过即清不复用。 */
        fun preload(context: Context) {
            // A fresh entry skips the reload. For example, an ad cached 200,000ms ago is kept,
            // while at 310,000ms a new load starts and later overwrites it.
            if (cachedAd != null && System.currentTimeMillis() - cachedAt < PRELOAD_TTL_MS) {
                Log.d(TAG, "preload: 已有缓存，跳过")
                return
            }
            try {
                // createAdNative and the slot use the application context rather than the
                // caller's.
                val appCtx = context.applicationContext
                val adNative = TTAdSdk.getAdManager().createAdNative(appCtx)
                val slot = buildAdSlot(appCtx, TTAdLoadType.PRELOAD)
                Log.d(TAG, "preload: 开始拉取 slotId=${REWARD_AD_SLOT_ID}")
                // Only the ad-carrying cached overload fills the cache. Errors are only logged, so
                // the next onCreate falls back to a live load.
                adNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
                    override fun onError(code: Int, msg: String) {
                        Log.w(TAG, "preload fail: code=$code msg=$msg")
                    }

                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                        Log.d(TAG, "preload load ok（未缓存，等 onRewardVideoCached）")
                    }

                    override fun onRewardVideoCached() {
                        Log.d(TAG, "preload cached（无参签名，无 ad 对象，跳过）")
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                        // cachedAt is written right after the ad, and preload and takeCached read
                        // both fields together to judge freshness.
                        cachedAd = ad
                        cachedAt = System.currentTimeMillis()
                        Log.d(TAG, "preload OK (onRewardVideoCached 缓存完成)")
                    }
                })
            } catch (e: Exception) {
                Log.w(TAG, "preload error: ${e.message}")
            }
        }

        /** 仅当处于 Wi-Fi 时静默预加载（省流量）。 */
        fun preloadIfWifi(context: Context) {
            // A null ConnectivityManager, no active network, missing capabilities or any exception
            // counts as not Wi-Fi, so nothing is preloaded.
            if (isWifi(context)) preload(context) else
                Log.d(TAG, "preloadIfWifi: 非 Wi-Fi，跳过（省流量）")
        }

        /** 判断当前是否处于 Wi-Fi 网络。 */
        private fun isWifi(context: Context): Boolean {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return false
                val net = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(net) ?: return false
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } catch (_: Exception) { false }
        }

        /** 取预加载缓存并清空（用过即丢）；已过期返回 null（调用方走现拉）。 */
        private fun takeCached(): TTRewardVideoAd? {
            // An empty cache returns null before the clear, so a live load follows.
            val ad = cachedAd ?: return null
            val age = System.currentTimeMillis() - cachedAt
            cachedAd = null
            cachedAt = 0L
            // The comparison is strict, so an ad exactly 300,000ms old is still used. preload, by
            // contrast, treats that age as stale and would reload.
            if (age > PRELOAD_TTL_MS) {
                Log.d(TAG, "takeCached: 已过期 age=${age}ms，改走现拉")
                return null
            }
            Log.d(TAG, "takeCached: 命中 age=${age}ms")
            return ad
        }

        /** 构建激励视频 AdSlot（尺寸 + MediationAdSlot 关闭按钮，loadType 区分现拉/预加载）。 */
        private fun buildAdSlot(context: Context, loadType: TTAdLoadType): AdSlot {
            val dm = context.resources.displayMetrics
            val density = if (dm.density > 0) dm.density else 1f
            val widthDp = dm.widthPixels / density
            val heightDp = dm.heightPixels / density
            // Keeps the SDK's own close button, which leads to onAdClose and the watch-time
            // settlement.
            val mediationSlot = MediationAdSlot.Builder()
                .setAllowShowCloseBtn(true)   // 保留 SDK 关闭按钮
                .build()
            // The express size is in dp and the image size in raw pixels, both taken from the
            // current screen. Portrait is fixed, and loadType separates a live load from a
            // preload.
            return AdSlot.Builder()
                .setCodeId(REWARD_AD_SLOT_ID)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setAdLoadType(loadType)
                .setMediationAdSlot(mediationSlot)
                .build()
        }
    }
}
