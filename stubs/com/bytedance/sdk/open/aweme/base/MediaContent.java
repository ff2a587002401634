// Stand-in for the Douyin OpenSDK's media wrapper: holds the media object of a share request.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public ImageObject mMediaObject;
}
