// Stand-in for the ad SDK's full-screen video page: the stand-in's ad page for TTFullScreenVideoAd.
package com.bytedance.sdk.openadsdk;

public final class FullScreenVideoActivity extends AdPageActivity {
}
