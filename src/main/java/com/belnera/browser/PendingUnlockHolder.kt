package com.belnera.browser

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

/**
 * 解锁广告共享状态：PlayerActivity 发起解锁，CustomAdActivity / LightFullscreenAdActivity 结算，
 * RewardAdSwipeCloser 读写上滑门禁。
 */
object PendingUnlockHolder {
    /** 本次广告已发奖/放行；PlayerActivity 每次起页与 unlockFlowEnd 时复位。 */
    @Volatile
    var adCompleted = false

    /** 上次广告结算时刻（System.currentTimeMillis），0 = 还没有过。 */
    @Volatile
    var lastAdFinishMs = 0L

    /** 等待广告结果的解锁回调，结算后置 null，保证只兑现一次。 */
    @Volatile
    var pendingCustomAdCallback: IDJXDramaUnlockListener.CustomAdCallback? = null

    /** 激励广告上滑关闭是否放行。 */
    @Volatile
    var swipeCloseAllowed = false

    /** 解锁广告计数：% 3 == 1 走激励视频，其余走轻量全屏。 */
    @Volatile
    var unlockAdCount = 0
}
