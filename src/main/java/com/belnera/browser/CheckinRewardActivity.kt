/*
 * Runs one rewarded video from a single ad slot for a check-in and reports the outcome to Flutter
 * as a map with "rewarded" and "reason". A load waits for the cached callback before anything is
 * shown; each candidate goes through maybeShow, which may reload up to MAX_RESELECT times before
 * show attaches listeners and plays it. Load errors, show errors, the reward callbacks, close,
 * skip, the timer and onDestroy all end in a single report, guarded by finalized. The caller sets
 * the static pendingResult before starting; the report uses it once, then clears it along with
 * running.
 */
package com.belnera.browser

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import io.flutter.plugin.common.MethodChannel

class CheckinRewardActivity : Activity() {

    /**
     * Uses the main looper, so the timeout and the 800 ms delayed checks run on the main thread;
     * clearing all of this handler's messages cancels every pending decision at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once true, finishWith returns at once, show refuses to play, and close or skip schedule
     * nothing.
     */
    @Volatile
    private var finalized = false
    @Volatile
    private var rewardArrived = false
    /**
     * Stays 0 until onAdShow, so watchedLongEnough reports false for an ad that never appeared.
     */
    @Volatile
    private var adShowAt = 0L
    // 防重复展示：无参 cached 与 onRewardVideoCached(ad) 双回调只展示一次
    @Volatile private var adShown = false
    /**
     * load resets this to SLOT_PRIMARY every time, so it always equals that constant.
     */
    private var usedSlot = SLOT_PRIMARY

    companion object {
        private const val TAG = "CheckinAd"
        private const val TIMEOUT_MS = 45000L
        private const val MIN_WATCH_FOR_REWARD_MS = 35000L
        private const val SLOT_PRIMARY = "988511167"
        /**
         * Static so the caller can hand the result over before the activity starts; it is answered
         * at most once here and then set to null.
         */
        @Volatile var pendingResult: MethodChannel.Result? = null
        @Volatile var running = false
        /**
         * These keep the slot and the failure reason (empty on success) after the activity is
         * gone; only finishWith writes them.
         */
        @JvmStatic @Volatile var lastUsedSlot = ""
        @JvmStatic @Volatile var lastReason = ""
        // 「要求去体验」素材最多换条重拉的次数
        private const val MAX_RESELECT = 2
    }

    /**
     * Set by onRewardVideoAdLoad so the no-argument cached callback has an ad to show.
     */
    private var loadedAd: TTRewardVideoAd? = null
    /**
     * load never resets this, so the cap covers the whole activity: for types 1, 3, 1 the first
     * two trigger reloads and the third is shown anyway.
     */
    private var reselectCount = 0
    // 已换掉的「要求去体验」素材：它的另一个 cached 回调不再处理
    private var rejectedAd: TTRewardVideoAd? = null

    // The 45 s timer covers the first load and every reselect reload, and is re-armed when the ad
    // shows. A reward still counts if it arrived or the ad has been on screen for at least 35 s.
    private val timeout = Runnable {
        Log.w(TAG, "超时 ${TIMEOUT_MS}ms 未出结果 → arrived=$rewardArrived watched=${watchedLongEnough()}")
        val ok = rewardArrived || watchedLongEnough()
        finishWith(ok, if (ok) "" else "广告超时未加载（45s） slot=$SLOT_PRIMARY")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true

        // 仅正式位单点加载；超时时按是否已发奖或已看够时长判定
        Log.d(TAG, "onCreate → 先试正式位 $SLOT_PRIMARY")
        // The timer is armed before load, so a load that never calls back still ends the activity
        // after 45 s.
        handler.postDelayed(timeout, TIMEOUT_MS)
        load()
    }

    private fun load() {
        usedSlot = SLOT_PRIMARY

        try {
            val ttAdNative = TTAdSdk.getAdManager().createAdNative(this)
            val dm = resources.displayMetrics
            // A density of 1 avoids dividing by zero; the express size is in dp, e.g. 1080×2400 px
            // at density 2.75 gives about 392.7×872.7.
            val density = if (dm.density > 0f) dm.density else 1f
            val adSlot = AdSlot.Builder()
                .setCodeId(SLOT_PRIMARY)
                .setExpressViewAcceptedSize(dm.widthPixels / density, dm.heightPixels / density)
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build()

            Log.d(TAG, "loadRewardVideoAd slotId=$SLOT_PRIMARY")
            ttAdNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, msg: String) {
                    Log.w(TAG, "load fail slot=$SLOT_PRIMARY code=$code msg=$msg → 本次签到不可用")
                    finishWith(false, "广告加载失败 code=$code msg=$msg slot=$SLOT_PRIMARY")
                }
                // Showing waits for a cached callback, so nothing plays from this one.
                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                    Log.d(TAG, "load OK slot=$SLOT_PRIMARY（等缓存完成再展示，防黑屏）")
                    loadedAd = ad
                }
                override fun onRewardVideoCached() {
                    Log.d(TAG, "cached（无参）slot=$SLOT_PRIMARY")
                    // After a reselect loadedAd is null, so this does nothing until the new load
                    // delivers an ad.
                    loadedAd?.let { maybeShow(it) }
                }
                override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                    Log.d(TAG, "cached（ad）slot=$SLOT_PRIMARY → 候选素材")
                    // The check is by identity: only the exact rejected instance is ignored.
                    if (ad === rejectedAd) return
                    loadedAd = ad
                    maybeShow(ad)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "load error slot=$SLOT_PRIMARY: ${e.message}", e)
            finishWith(false, "广告加载异常 ${e.message} slot=$SLOT_PRIMARY")
        }
    }

    /**
     * 展示前校验素材类型：要求去体验的素材换一条重拉（最多2次），额度用完仍照常展示，由 35s 兜底发奖。
     */
    private fun maybeShow(ad: TTRewardVideoAd) {
        // A failed read yields -1, which is not 1, 3 or 4, so such an ad is shown without a
        // reload.
        val type = safeRewardType(ad)
        val requireExperience = isExperienceRequired(type)
        Log.d(TAG, "候选素材 rewardVideoAdType=$type 需体验=$requireExperience reselect=$reselectCount/$MAX_RESELECT")
        if (requireExperience && reselectCount < MAX_RESELECT) {
            reselectCount++
            Log.w(TAG, "素材类型=$type（要求去体验）→ 换一条，第 $reselectCount/$MAX_RESELECT 次重拉")
            // rejectedAd turns this ad's other cached callback into a no-op, and loadedAd is cleared
            // so the no-argument one cannot show it before the new load delivers one.
            rejectedAd = ad
            loadedAd = null
            load()  // 同一位重拉，指望下条类型合规
            return
        }
        if (requireExperience) {
            Log.w(TAG, "素材类型=$type（要求去体验），重拉额度已用完 → 照常展示，由 35s 兜底发奖")
        }
        show(ad)
    }

    private fun safeRewardType(ad: TTRewardVideoAd): Int {
        return try {
            ad.rewardVideoAdType
        } catch (e: Exception) {
            // 读不到类型：返回 -1 放行，仅打日志留痕
            Log.w(TAG, "读素材类型失败: ${e.message}")
            -1
        }
    }

    // 类型 1/3/4 视为要求去体验的素材
    private fun isExperienceRequired(type: Int): Boolean {
        return type == 1 || type == 3 || type == 4
    }

    private fun show(ad: TTRewardVideoAd) {
        // 同一 ad 只展示一次，避免两个 cached 回调重复展示；已结束（如超时）后不再展示
        if (adShown || finalized) {
            Log.d(TAG, "show: 已展示过，跳过")
            return
        }
        // This is set before playback and never reset, so later cached callbacks or reloads can't
        // start a second showing.
        adShown = true
        try {
            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() {
                    // watchedLongEnough measures from this moment.
                    adShowAt = System.currentTimeMillis()
                    // 45s 从开始播放重新计时
                    handler.removeCallbacks(timeout)
                    handler.postDelayed(timeout, TIMEOUT_MS)
                    Log.d(TAG, "onAdShow slot=$usedSlot")
                }
                override fun onAdVideoBarClick() {}
                override fun onAdClose() {
                    Log.d(TAG, "onAdClose finalized=$finalized arrived=$rewardArrived watched=${watchedLongEnough()}")
                    if (finalized) return
                    // 关闭 ≠ 未看满，回调可能晚到；延迟确认再判
                    handler.postDelayed({
                        val ok = rewardArrived || watchedLongEnough()
                        finishWith(ok, if (ok) "" else "未收到发奖回调（视频可能没看完）")
                    }, 800L)
                }
                override fun onVideoComplete() {}

                // rewardVerify 为真，或此前 onRewardArrived(valid=true)，才算发奖
                override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String, errorCode: Int, errorMsg: String) {
                    Log.d(TAG, "onRewardVerify verify=$rewardVerify amount=$rewardAmount name=$rewardName slot=$usedSlot code=$errorCode")
                    // Watch time plays no part here: a false verify without an earlier valid
                    // arrival ends as unrewarded, even after 35 s on screen.
                    finishWith(rewardVerify || rewardArrived, if (rewardVerify || rewardArrived) "" else "发奖校验未通过 code=$errorCode msg=$errorMsg")
                }
                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extra: Bundle) {
                    Log.d(TAG, "onRewardArrived valid=$isRewardValid type=$rewardType slot=$usedSlot extraKeys=${extra.keySet()}")
                    // An invalid arrival leaves the flag as it was, so it never undoes an earlier
                    // valid one.
                    if (isRewardValid) rewardArrived = true
                }
                override fun onSkippedVideo() {
                    Log.w(TAG, "onSkippedVideo arrived=$rewardArrived watched=${watchedLongEnough()}")
                    if (finalized) return
                    // Uses the same 800 ms wait and rule as close, so a skip after 35 s on screen
                    // still counts.
                    handler.postDelayed({
                        val ok = rewardArrived || watchedLongEnough()
                        finishWith(ok, if (ok) "" else "未收到发奖回调（视频可能没看完）")
                    }, 800L)
                }
                override fun onVideoError() {
                    Log.w(TAG, "onVideoError（忽略，等 onRewardVerify）")
                    // 不在这里结束，交给 onRewardVerify / onRewardArrived / 超时
                }
            })
            ad.showRewardVideoAd(this)
        } catch (e: Exception) {
            Log.w(TAG, "show error: ${e.message}", e)
            finishWith(false, "广告展示异常 ${e.message} slot=$usedSlot")
        }
    }

    private fun watchedLongEnough(): Boolean {
        if (adShowAt == 0L) return false
        // Example: shown at t, closed at t+36 000 ms gives 36 000 ≥ 35 000, so true; closed at
        // t+20 000 gives false.
        return System.currentTimeMillis() - adShowAt >= MIN_WATCH_FOR_REWARD_MS
    }

    // reason：发奖成功留空；失败写简短原因
    private fun finishWith(rewarded: Boolean, reason: String = "") {
        if (finalized) return
        finalized = true
        // Removes the timeout and any pending 800 ms checks so none of them can report again.
        handler.removeCallbacksAndMessages(null)
        lastUsedSlot = usedSlot
        lastReason = reason
        Log.d(TAG, "finishWith rewarded=$rewarded slot=$usedSlot reason=$reason")
        try { pendingResult?.success(mapOf("rewarded" to rewarded, "reason" to reason)) } catch (e: Exception) {
            Log.w(TAG, "result.success error: ${e.message}")
        }
        pendingResult = null
        running = false
        // finish leads to onDestroy, which sees finalized and does not report a second time.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // This handles an activity that is finishing without finishWith having run; it reports
        // rewardArrived only, ignores watch time, and leaves lastUsedSlot and lastReason
        // unchanged.
        if (isFinishing && !finalized) {
            finalized = true
            try { pendingResult?.success(mapOf("rewarded" to rewardArrived, "reason" to if (rewardArrived) "" else "广告页被提前关闭，且未收到发奖回调")) } catch (_: Exception) {}
            pendingResult = null
            running = false
        }
    }
}
