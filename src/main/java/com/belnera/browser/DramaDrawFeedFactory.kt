/*
 * Platform-view factory that ignores the view id and creation args and builds a new
 * DramaDrawFeedView on the given context for each instance.
 */
package com.belnera.browser

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class DramaDrawFeedFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return DramaDrawFeedView(context)
    }
}
