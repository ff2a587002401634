// Stand-in for the drama SDK's detail playback listener: page and video events of the drama detail.
// Every map carries "index", the 1-based episode.
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public interface IDJXDramaListener {
    /** position is 0-based. */
    void onDJXPageChange(int position, Map<String, Object> map);

    void onDJXVideoPlay(Map<String, Object> map);

    void onDJXVideoPause(Map<String, Object> map);

    void onDJXVideoOver(Map<String, Object> map);

    void onDJXVideoContinue(Map<String, Object> map);
}
