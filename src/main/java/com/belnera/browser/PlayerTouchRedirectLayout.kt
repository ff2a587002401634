/*
 * A FrameLayout that overrides dispatchTouchEvent to choose one target child on ACTION_DOWN and
 * hand it every later event of that gesture, bypassing the usual hit testing by child bounds. Both
 * containers are looked up by id on each event. The panel sizes from the setters are in dp and are
 * turned into pixels with the display density in inPanel. When no target is chosen, events go
 * through FrameLayout's normal dispatch.
 */
package com.belnera.browser

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 播放页触摸分流层：按手势起点决定整段手势交给谁。
 *
 * | 状态 | 行为 |
 * |------|------|
 * | routingPaused | 全部交给 Flutter 浮层 |
 * | sdkActive = false | 按默认方式分发 |
 * | sdkActive = true | 顶部/底部面板、右侧栏 → Flutter 浮层；其余 → DJX 详情 |
 *
 * blockVerticalSwipe（房间成员）时，DJX 详情上的竖滑不再下发，并回调 onVerticalSwipeBlocked。
 */
class PlayerTouchRedirectLayout(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var topPanelDp = 0f
    private var bottomPanelDp = 0f
    private var rightPanelDp = 0f
    private var sdkActive = false
    private var routingPaused = false
    private var blockVerticalSwipe = false
    private var onVerticalSwipeBlocked: (() -> Unit)? = null

    /** 当前手势的目标容器（DOWN 时决定，UP/CANCEL 时清除） */
    private var target: View? = null
    private var downX = 0f
    private var downY = 0f
    private var swipeBlocked = false
    /**
     * System touch slop in pixels, compared with raw pixel distances below.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setTopPanelDp(dp: Float) { topPanelDp = dp }
    fun setBottomPanelDp(dp: Float) { bottomPanelDp = dp }
    fun setRightPanelDp(dp: Float) { rightPanelDp = dp }
    fun setSdkActive(active: Boolean) { sdkActive = active }
    fun setRoutingPaused(paused: Boolean) { routingPaused = paused }
    fun setBlockVerticalSwipe(block: Boolean) { blockVerticalSwipe = block }
    fun setOnVerticalSwipeBlocked(callback: (() -> Unit)?) { onVerticalSwipeBlocked = callback }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A missing id gives null here, and a null target falls back to default dispatch.
        val overlay = findViewById<View>(R.id.player_flutter_container)
        val drama = findViewById<View>(R.id.drama_container)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            swipeBlocked = false
            downX = ev.x
            downY = ev.y
            target = when {
                routingPaused -> overlay
                !sdkActive -> null
                inPanel(ev.x, ev.y) -> overlay
                else -> drama
            }
        }
        // t is taken before target is cleared, so the UP or CANCEL itself still reaches the
        // target.
        val t = target ?: return super.dispatchTouchEvent(ev)
        val end = ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
        if (end) target = null
        // After a block, the rest of the gesture, UP included, is consumed here and never reaches
        // the detail view; swipeBlocked resets on the next DOWN.
        if (swipeBlocked) return true

        // 房间成员：详情上的竖滑在越过 touchSlop 时截断，给详情补一个 CANCEL
        if (t === drama && blockVerticalSwipe && ev.actionMasked == MotionEvent.ACTION_MOVE) {
            val dx = abs(ev.x - downX)
            val dy = abs(ev.y - downY)
            // Example with a touch slop of 8: moving 10 px down and 3 px across blocks; 5 px down,
            // or 10 px down and 12 px across, does not.
            if (dy > touchSlop && dy > dx) {
                swipeBlocked = true
                val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                dispatchTo(t, cancel)
                cancel.recycle()
                onVerticalSwipeBlocked?.invoke()
                return true
            }
        }
        dispatchTo(t, ev)
        return true
    }

    private fun inPanel(x: Float, y: Float): Boolean {
        val density = resources.displayMetrics.density
        // Edges are inclusive. Example at density 3 on a 1920 px tall view with bottomPanelDp 100:
        // any y at or above 1620 counts as the bottom panel.
        return y <= topPanelDp * density ||
            y >= height - bottomPanelDp * density ||
            x >= width - rightPanelDp * density
    }

    /** 换算为子容器的本地坐标后分发（原事件坐标不变） */
    private fun dispatchTo(child: View, ev: MotionEvent) {
        val copy = MotionEvent.obtain(ev)
        // Child-local position is the parent position plus scroll minus the child's left and top;
        // the child's own transforms are not applied.
        copy.offsetLocation((scrollX - child.left).toFloat(), (scrollY - child.top).toFloat())
        child.dispatchTouchEvent(copy)
        copy.recycle()
    }
}
