/*
 * Hosts the drama SDK's draw-feed fragment inside a Flutter platform view. A black, full-size
 * FrameLayout is returned as the view, and the SDK widget's fragment is added into it through the
 * host FragmentActivity's fragment manager. Adding is tried both when the container attaches and
 * once from a posted runnable, and fragmentAdded makes the add happen at most once. It is skipped
 * until the SDK has started and a FragmentActivity is available. dispose removes the fragment and
 * destroys the widget.
 */
package com.belnera.browser

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import io.flutter.plugin.platform.PlatformView

class DramaDrawFeedView(context: Context) : PlatformView {

    private val container = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(0xFF000000.toInt())
        // A generated id is required because the fragment transaction targets the container by its
        // id.
        id = View.generateViewId()
    }

    private var sdkWidget: IDJXWidget? = null
    private var fragmentAdded = false
    /**
     * Remembered so dispose removes the fragment from the same manager it was added to.
     */
    private var hostFragments: FragmentManager? = null

    init {
        // 监听 container attach，attach 后再创建 SDK widget
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                tryAdd()
            }
            override fun onViewDetachedFromWindow(v: View) { }
        })
        // 也尝试一次占位，如果已经 attached 了
        container.post { tryAdd() }
    }

    private fun tryAdd() {
        if (fragmentAdded || !DJXSdk.isStartSuccess()) return
        val activity = DramaFeedPlugin.hostActivity() ?: return
        val fragmentActivity = activity as? FragmentActivity ?: return

        val params = DJXWidgetDrawParams.obtain()
            .adOffset(0)
            .drawContentType(1)
            .drawChannelType(2)
            .hideClose(true, null)
            .hideChannelName(true)
            .hideLikeButton(true)
            .hideFavorButton(true)
            .hideDramaInfo(true)
            .hideDramaEnter(true)
            .bottomOffset(0)

        sdkWidget = DJXSdk.factory()?.createDraw(params)
        // If the factory or widget yields no fragment, fragmentAdded stays false, so a later
        // attach retries.
        val fragment = sdkWidget?.fragment ?: return
        fragmentActivity.supportFragmentManager.beginTransaction()
            .add(container.id, fragment)
            .commitAllowingStateLoss()
        fragmentAdded = true
        hostFragments = fragmentActivity.supportFragmentManager
        Log.d("DramaFeed", "PlatformView fragment added")
    }

    override fun getView(): View = container

    override fun dispose() {
        // 从宿主 Activity 移除已添加的 fragment，再销毁 widget
        sdkWidget?.fragment?.let { f -> hostFragments?.beginTransaction()?.remove(f)?.commitAllowingStateLoss() }
        sdkWidget?.destroy()
    }
}
