// Stand-in for the Douyin OpenSDK's image media: the image URIs (content:// strings) to share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;
}
