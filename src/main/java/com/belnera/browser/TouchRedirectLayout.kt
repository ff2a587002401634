package com.belnera.browser

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 触摸拦截层：根据 sdkActive 标志决定事件走向。
 *
 * | 标志 | 行为 |
 * |------|------|
 * | false | 按默认方式分发 |
 * | true | 顶部/底部面板区域 → Flutter；右侧保留区 → DJX；其余按默认方式分发 |
 *
 * 分发方式：
 *  - Flutter：原事件直接分发给 Flutter 子 View
 *  - DJX：手动计算 rawX/rawY 与 djxView 屏幕位置的差值，用 setLocation 转换
 */
class TouchRedirectLayout(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var flutterContainer: ViewGroup? = null
    private var dramaContainer: ViewGroup? = null

    /** 缓存容器的第一个子 View，避免每次 dispatch 都 getChildAt。 */
    private var flutterSurfaceView: View? = null
    private var djxView: View? = null

    /** 为 true 时才按区域拦截分流。 */
    var sdkActive = false

    /** 分流区域：顶部、底部面板高度与右侧保留宽度（dp）。 */
    var topPanelDp = 0f
    var bottomPanelDp = 200f
    var rightReserveDp = 0f

    private var isRoutingToFlutter = false
    private var isRoutingToDrama = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        flutterContainer = findViewById(R.id.flutter_container)
        dramaContainer = findViewById(R.id.drama_container)

        // 缓存真正的子 View，而非容器本身
        flutterSurfaceView = flutterContainer?.getChildAt(0)
        djxView = dramaContainer?.getChildAt(0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!sdkActive) return super.dispatchTouchEvent(ev)

        val density = resources.displayMetrics.density
        val topCutoff = topPanelDp * density
        // Example: height 2000 px, density 3 and bottomPanelDp 200 give 2000 - 600 = 1400, so a
        // DOWN at y ≥ 1400 routes to Flutter.
        val bottomCutoff = height - bottomPanelDp * density
        val rightCutoff = width - rightReserveDp * density

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 顶部/底部面板区域（topCutoff 以上或 bottomCutoff 以下）→ 交给 Flutter
                isRoutingToFlutter = ev.y <= topCutoff || ev.y >= bottomCutoff
                // 右侧保留区按 DOWN 锁定，整个手势都交给 DJX
                isRoutingToDrama = !isRoutingToFlutter && ev.x >= rightCutoff
                if (isRoutingToFlutter) {
                    Log.d(
                        "TouchRedirect",
                        "ROUTE→Flutter DOWN y=${ev.y} x=${ev.x} topCutoff=$topCutoff bottomCutoff=$bottomCutoff"
                    )
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isRoutingToFlutter) {
                    dispatchToFlutter(ev)
                    isRoutingToFlutter = false
                    Log.d("TouchRedirect", "ROUTE→Flutter ${if (ev.actionMasked == MotionEvent.ACTION_UP) "UP" else "CANCEL"}")
                    return true
                } else {
                    if (isRoutingToDrama) {
                        dispatchToDrama(ev)
                        isRoutingToDrama = false
                        Log.d("TouchRedirect", "ROUTE→DJX ${if (ev.actionMasked == MotionEvent.ACTION_UP) "UP" else "CANCEL"}")
                        return true
                    }
                    val result = super.dispatchTouchEvent(ev)
                    isRoutingToFlutter = false
                    return result
                }
            }
        }

        if (isRoutingToFlutter) {
            dispatchToFlutter(ev)
            return true
        }

        // The right rail is latched on DOWN, which is strictly between the two panels; with
        // rightReserveDp 0 it matches only x ≥ width.
        if (isRoutingToDrama) {
            dispatchToDrama(ev)
            return true
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * 把原事件直接分发给 Flutter 子 View。
     *
     * flutterSurfaceView 为 null 时兜底直接分发给 flutterContainer 自身。
     */
    private fun dispatchToFlutter(ev: MotionEvent) {
        val target = flutterSurfaceView ?: flutterContainer ?: return
        target.dispatchTouchEvent(ev)
    }

    /**
     * 用 setLocation 把坐标换算为 DJX 本地坐标后分发：
     * 用屏幕绝对坐标 rawX/rawY 减去目标 View 在屏幕上的位置。
     * djxView 为 null 时兜底退回 dramaContainer。
     */
    private fun dispatchToDrama(ev: MotionEvent) {
        val target = djxView ?: dramaContainer ?: return
        val loc = IntArray(2)
        target.getLocationOnScreen(loc)
        // Example: rawX 900 with the target's left edge at 600 on screen gives local x 300.
        val targetX = ev.rawX - loc[0]
        val targetY = ev.rawY - loc[1]
        // Works on a copy so the original event keeps its coordinates; the copy is recycled after
        // dispatch.
        val copy = MotionEvent.obtain(ev)
        copy.setLocation(targetX, targetY)
        target.dispatchTouchEvent(copy)
        copy.recycle()
    }
}
