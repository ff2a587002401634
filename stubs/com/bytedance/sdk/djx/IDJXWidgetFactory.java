// Stand-in for the drama SDK's widget factory (IDJXWidgetFactory): the draw feed and the drama detail.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

public interface IDJXWidgetFactory {
    IDJXWidget createDraw(DJXWidgetDrawParams params);

    IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params);
}
