/*
 * Shows one full-screen video ad from the ad SDK, then releases the pending unlock callback held
 * in PendingUnlockHolder without granting points. onCreate either shows an ad taken from the
 * static preload cache or loads a fresh one, and an 8 s timer releases the unlock if nothing has
 * been shown by then. Close, completion, skip, load or show errors, the timeout, a swipe after 3 s
 * of exposure and an unfinished destroy all funnel into passAndFinish, which runs once. It sends
 * onShow then onRewardVerify, finishes, resumes feed playback after 500 ms and preloads the next
 * ad.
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
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd

/**
 * 轻量全屏广告 Activity（无积分 UI）。
 *
 *   - 不展示积分区，完成后直接放行解锁回调
 *   - 使用 layout R.layout.activity_custom_ad
 *
 * 复用 PendingUnlockHolder.pendingCustomAdCallback 接口契约：
 *   onShow("0") → onRewardVerify(DJXRewardAdResult(true)) → finish() + 恢复视频播放
 */
class LightFullscreenAdActivity : Activity() {

    /**
     * This handler only ever holds the load-timeout runnable, so clearing it in passAndFinish and
     * onDestroy cancels exactly that timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 加载阶段持有的广告对象（onFullScreenVideoAdLoad / onFullScreenVideoCached(ad) 中赋值，无参 cached 回调取用）
    private var fullAd: TTFullScreenVideoAd? = null

    /**
     * 标记当前 pendingCustomAdCallback 是否已被触发过 onShow("0")。
     * 防止 onAdShow 被 SDK 重复调用时回调落第二遍。
     */
    @Volatile
    private var onShowCalled = false
    /** 是否已经展示过一次视频（防止 cached 多次触发）。 */
    @Volatile
    private var adShown = false
    /** 是否已经终局（防止重复收尾）。 */
    @Volatile
    private var finalized = false

    /** 广告真正对用户可见的时刻。 */
    @Volatile
    private var adShownAtMs: Long = 0L

    /**
     * A swipe closes the ad only after the ad has been visible 3 s. While adShownAtMs is 0, none
     * does.
     */
    private val swipeCloser: RewardAdSwipeCloser = RewardAdSwipeCloser(
        canClose = {
            adShownAtMs > 0L &&
                (System.currentTimeMillis() - adShownAtMs) >= LIGHT_MIN_EXPOSURE_MS
        },
        onClosed = {
            // 轻量版不给积分，直接放行关闭
            passAndFinish()
        },
        lightMode = true,
        lightMinExposureMs = LIGHT_MIN_EXPOSURE_MS,
        lightShownAtMs = { adShownAtMs }
    )
    private var swipeLayerAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_ad)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true

        // start is requested here, again just before show and again in onAdShow, so the normal
        // path asks for the swipe layer three times; any failure is only logged and loading goes
        // on.
        try {
            swipeCloser.start(application)
        } catch (e: Exception) {
            Log.w(TAG, "swipeCloser.start(early) failed: ${e.message}")
        }

        // 防卡死：adCompleted 已为 true 时仍走 passAndFinish() 放行，避免回调悬空
        if (PendingUnlockHolder.adCompleted) {
            Log.d(TAG, "adCompleted 已 true → 仍走 passAndFinish 放行，避免回调悬空卡死")
            // Releasing here still sends onShow and onRewardVerify to any pending callback and
            // clears it, then finishes before any ad is loaded or the timer is posted.
            passAndFinish()
            return
        }

        // 加载超时兜底：8 秒内仍未展示时直接放行
        handler.postDelayed({
            // Fires 8 000 ms after onCreate. adShown is set at the top of showAd, so a slow
            // onAdShow after show was called does not trip this, while a load still waiting for
            // its cached callback does.
            if (!adShown && !finalized) {
                Log.w(TAG, "加载超时 ${LOAD_TIMEOUT_MS}ms 仍未展示 → 直接放行解锁")
                passAndFinish()
            }
        }, LOAD_TIMEOUT_MS)

        // 优先检查本地缓存，命中时立即展示；fallback 走现拉
        val preloaded = takeCached()
        // takeCached has already emptied the static cache whether it hit or had expired, so no two
        // Activity instances are handed the same ad object.
        if (preloaded != null) {
            showAd(preloaded)
        } else {
            loadFullScreenAd()
        }
    }

    /**
     * 现拉全屏广告：onFullScreenVideoAdLoad 只保存广告对象，
     * 等 onFullScreenVideoCached 缓存完成后再展示。
     */
    private fun loadFullScreenAd() {
        try {
            val adNative = TTAdSdk.getAdManager().createAdNative(this)
            // 现拉：TTAdLoadType.LOAD
            Log.d(TAG, "loadFullScreenVideoAd slot=$FULLSCREEN_AD_SLOT_ID（现拉）")
            // The slot differs from the preload slot only in being built from this Activity and in
            // using TTAdLoadType.LOAD.
            adNative.loadFullScreenVideoAd(buildAdSlot(this, TTAdLoadType.LOAD), object : TTAdNative.FullScreenVideoAdListener {
                // 广告加载失败回调
                override fun onError(code: Int, msg: String) {
                    Log.w(TAG, "load fail: code=$code msg=$msg → 放行解锁")
                    // An error releases the unlock at once instead of waiting for the 8 s timeout.
                    passAndFinish()
                }

                // 无参缓存回调：若 load 阶段已拿到广告对象则展示
                override fun onFullScreenVideoCached() {
                    Log.d(TAG, "cached（无参）")
                    // Shows only if onFullScreenVideoAdLoad already stored fullAd; when both
                    // cached callbacks fire, the adShown guard in showAd drops the second one.
                    fullAd?.let { showAd(it) }
                }

                // 加载成功只保存广告对象，等缓存完成再展示
                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                    Log.d(TAG, "load ok（等缓存完成再展示）")
                    fullAd = ad
                }

                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                    Log.d(TAG, "cached(ad) → 开始展示")
                    fullAd = ad
                    // If the no-arg cached callback already showed fullAd, this call returns at
                    // the adShown guard.
                    showAd(ad)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "load error: ${e.message}", e)
            passAndFinish()
        }
    }

    /**
     * 展示全屏广告。
     * 调用 ad.showFullScreenVideoAd(this)，由广告自己接管渲染。
     */
    private fun showAd(ad: TTFullScreenVideoAd) {
        // 防重入：cached 回调可能重复触发；已放行结束（如加载超时）后不再展示
        if (adShown || finalized) {
            Log.d(TAG, "showAd: 已展示过，跳过（防重入）")
            return
        }
        // Set before the listener and the show call, so repeated cached callbacks and the timeout
        // both treat the ad as taken even if show then throws; the catch then releases.
        adShown = true
        try {
            ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    Log.d(TAG, "onAdShow")
                    // Keeps the first stamp only: if the fallback after showFullScreenVideoAd ran
                    // first, the 3 s swipe window counts from the show call, not from this
                    // callback.
                    if (adShownAtMs == 0L) adShownAtMs = System.currentTimeMillis()
                    // 确保 onShow("0") 只回调一次
                    ensureOnShow()
                    try { swipeCloser.start(application) } catch (e: Exception) {
                        Log.w(TAG, "swipeCloser.start failed: ${e.message}")
                    }
                }
                override fun onAdClose() {
                    Log.d(TAG, "onAdClose → 放行解锁")
                    passAndFinish()
                }
                // A click neither ends the ad nor changes the exposure clock.
                override fun onAdVideoBarClick() {}
                // 观看完成 → 放行解锁
                override fun onVideoComplete() {
                    Log.d(TAG, "onVideoComplete → 放行解锁")
                    // If completion and close both arrive, the finalized guard makes the later
                    // passAndFinish return at once.
                    passAndFinish()
                }
                // 跳过视频 → 放行解锁
                override fun onSkippedVideo() {
                    Log.d(TAG, "onSkippedVideo → 放行解锁")
                    passAndFinish()
                }
            })
            // 展示前先激活滑屏遮罩
            try { swipeCloser.start(application) } catch (e: Exception) {
                Log.w(TAG, "swipeCloser.start(pre-show) failed: ${e.message}")
            }
            ad.showFullScreenVideoAd(this)
            // 兜底：若 SDK 最终未触发 onAdShow 但 show 已调用（极端场景），
            // 以此刻作为曝光起点，避免永远 0 导致无法结束广告
            if (adShownAtMs == 0L) {
                adShownAtMs = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.w(TAG, "show error: ${e.message}", e)
            passAndFinish()
        }
    }

    /**
     * 确保解锁回调链的 onShow("0") 至少调用一次。
     *
     * 触发场景：
     *   1. onAdShow 回调
     *   2. passAndFinish() 放行前补调
     *
     * 防重入：onShowCalled 由 volatile 标记，确保无论调用多少次只回调一次。
     */
    private fun ensureOnShow() {
        if (onShowCalled) return
        onShowCalled = true
        try {
            // When no callback is pending, nothing is sent, yet onShowCalled stays true, so onShow
            // is never attempted again for this instance.
            PendingUnlockHolder.pendingCustomAdCallback?.onShow("0")
            Log.d(TAG, "onShow(cpm=0) called")
        } catch (e: Exception) {
            Log.w(TAG, "onShow error: ${e.message}")
        }
    }

    /** 放行（无积分）→ finish → 恢复视频播放 */
    private fun passAndFinish() {
        // The first caller among SDK callbacks, the timeout, the swipe closer and onDestroy sets
        // finalized; every later call returns here.
        if (finalized) return
        finalized = true
        // A later onCreate that sees adCompleted true releases immediately without loading an ad.
        PendingUnlockHolder.adCompleted = true
        PendingUnlockHolder.lastAdFinishMs = System.currentTimeMillis()
        // Cancels the pending load timeout so it cannot run after release.
        handler.removeCallbacksAndMessages(null)

        try {
            val callback = PendingUnlockHolder.pendingCustomAdCallback
            // With no pending callback the Activity still finishes, resumes playback and preloads;
            // only the unlock notification is skipped.
            if (callback != null) {
                // 放行前确保 onShow 已回调
                ensureOnShow()
                // ensureOnShow runs first so the callback always sees onShow before
                // onRewardVerify, even when no ad became visible (timeout or load error).
                callback.onRewardVerify(
                    DJXRewardAdResult(true, null)   // 不带积分，直接放行
                )
                // Cleared only after onRewardVerify returns, so no later instance verifies the
                // same callback again; if onRewardVerify throws, the callback stays set.
                PendingUnlockHolder.pendingCustomAdCallback = null
                Log.d(TAG, "onRewardVerify(true) 放行解锁")
            }
        } catch (e: Exception) {
            Log.w(TAG, "onRewardVerify error: ${e.message}")
        }

        finish()
        // Playback resumes 500 ms later, and the following preload runs on any network, unlike
        // preloadIfWifi.
        resumePlaybackAfterAd()
        // finish() 后预加载下一条
        try { preload(applicationContext) } catch (e: Exception) {
            // 预加载失败不阻断
        }
    }

    /**
     * Uses its own main-looper Handler, so the removeCallbacksAndMessages on the Activity handler
     * does not cancel this delayed resume.
     */
    private fun resumePlaybackAfterAd() {
        // 延迟 500ms 后恢复视频播放
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                DramaFeedPlugin.pluginInstance?.resumePlayback()
                Log.d(TAG, "post-ad resumePlayback() called")
            } catch (e: Exception) {
                Log.w(TAG, "post-ad resumePlayback error: ${e.message}")
            }
        }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timeout so it cannot fire on a destroyed Activity.
        handler.removeCallbacksAndMessages(null)
        // 正在结束但尚未终局时，走兜底放行
        if (isFinishing && !finalized) {
            // Covers a finish that passAndFinish did not start, such as the system back action; a
            // destroy for recreation has isFinishing false and does not release.
            Log.d(TAG, "onDestroy 未收尾 → 兜底放行解锁")
            passAndFinish()
        }
        // 清理滑屏遮罩
        try { swipeCloser.stop() } catch (e: Exception) {
            Log.w(TAG, "swipeCloser.stop failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "LightFullAd"

        // 广告位配置：IS_MEDIATION_SLOT = false（非聚合位）
        private const val FULLSCREEN_AD_SLOT_ID = "988511141"
        private const val IS_MEDIATION_SLOT = false

        /** 最小曝光时长。 */
        private const val LIGHT_MIN_EXPOSURE_MS = 3_000L

        /** 加载阶段最大等待（避免 SDK 长时间无响应卡死 UI）。 */
        private const val LOAD_TIMEOUT_MS = 8_000L

        /** 预加载 TTL（毫秒）。超时重新拉取防止过期广告占用缓存。 */
        private const val PRELOAD_TTL_MS = 5L * 60 * 1000L

        /** 缓存的广告对象（onFullScreenVideoCached 回调赋值，showAd 取用）。 */
        @Volatile private var cachedAd: TTFullScreenVideoAd? = null
        /** cachedAd 创建时间戳，用于 PRELOAD_TTL_MS 判定。 */
        @Volatile private var cachedAt: Long = 0L

        /**
         * 预加载一条轻量全屏广告到内存缓存；已有未过期缓存时跳过。
         */
        fun preload(context: Context) {
            // Example: an ad cached 240 000 ms ago is under the 300 000 ms TTL, so this returns;
            // one cached 360 000 ms ago is fetched again.
            if (cachedAd != null && (System.currentTimeMillis() - cachedAt) < PRELOAD_TTL_MS) {
                Log.d(TAG, "preload: 已有缓存，跳过")
                return
            }
            try {
                val appCtx = context.applicationContext
                // Built from the application context because preload is also called from
                // passAndFinish after finish().
                val adNative = TTAdSdk.getAdManager().createAdNative(appCtx)
                Log.d(TAG, "preload: 开始拉取 slot=${FULLSCREEN_AD_SLOT_ID}")
                // 预加载：TTAdLoadType.PRELOAD
                adNative.loadFullScreenVideoAd(buildAdSlot(appCtx, TTAdLoadType.PRELOAD), object : TTAdNative.FullScreenVideoAdListener {
                    // 忽略无参版本（不缓存）：直至 onFullScreenVideoCached(ad) 版才取。
                    override fun onFullScreenVideoCached() {
                        Log.d(TAG, "preload cached（无参签名，跳过）")
                    }

                    // 仅记录日志，等 cached(ad) 再缓存
                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                        Log.d(TAG, "preload load ok（等缓存完成）")
                    }

                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                        // A later cached(ad) overwrites any earlier cached ad and restarts its TTL
                        // from now.
                        cachedAd = ad
                        cachedAt = System.currentTimeMillis()
                        Log.d(TAG, "preload OK（已缓存，下次可直接展示）")
                    }

                    override fun onError(code: Int, msg: String) {
                        // A failure leaves any existing cache entry as it was; the next preload
                        // call tries again.
                        Log.w(TAG, "preload fail: code=$code msg=$msg")
                    }
                })
            } catch (e: Exception) {
                Log.w(TAG, "preload error: ${e.message}")
            }
        }

        /**
         * 当前处于 Wi-Fi 时主动预加载；非 Wi-Fi 跳过（省流量）。
         */
        fun preloadIfWifi(context: Context) {
            if (isWifi(context)) {
                preload(context)
            } else {
                Log.d(TAG, "preloadIfWifi: 非 Wi-Fi，跳过（省流量）")
            }
        }

        /** 判断当前网络是否 Wi-Fi。 */
        private fun isWifi(context: Context): Boolean {
            return try {
                // A missing service, no active network or no capabilities all count as not Wi-Fi,
                // and so does any exception.
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return false
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } catch (_: Exception) {
                false
            }
        }

        /**
         * 取出并清空当前缓存（命中后调用一次即失效）。
         * 返回 null 表示无有效缓存（未预加载、已取用、超时）；调用方须走现拉分支。
         */
        private fun takeCached(): TTFullScreenVideoAd? {
            val ad = cachedAd ?: return null
            val age = System.currentTimeMillis() - cachedAt
            // 无论 TTL 是否过期都取走，保证单次取用语义
            cachedAd = null
            cachedAt = 0L
            // Example: age 301 000 ms exceeds 300 000, so null comes back and onCreate falls back
            // to loadFullScreenAd.
            if (age > PRELOAD_TTL_MS) {
                Log.d(TAG, "takeCached: 已过期 age=${age}ms，改走现拉")
                return null
            }
            Log.d(TAG, "takeCached: 命中 age=${age}ms")
            return ad
        }

        /**
         * 构造全屏广告 AdSlot，按屏幕尺寸适配。
         */
        private fun buildAdSlot(context: Context, loadType: TTAdLoadType): AdSlot {
            val metrics: DisplayMetrics = context.resources.displayMetrics
            // A zero density falls back to 1 so the dp division below cannot divide by zero; for
            // example, 1080×2400 px at density 2.75 gives about 392.7×872.7 dp.
            val density = if (metrics.density > 0f) metrics.density else 1f
            val widthDp = metrics.widthPixels / density
            val heightDp = metrics.heightPixels / density
            return AdSlot.Builder()
                .setCodeId(FULLSCREEN_AD_SLOT_ID)
                .setExpressViewAcceptedSize(widthDp, heightDp) // 屏幕尺寸（dp）
                .setImageAcceptedSize(
                    metrics.widthPixels, // 屏幕宽（px）
                    metrics.heightPixels, // 屏幕高（px）
                )
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // 竖屏
                .setAdLoadType(loadType) // LOAD=现拉，PRELOAD=预加载
                .build()
        }
    }
}
