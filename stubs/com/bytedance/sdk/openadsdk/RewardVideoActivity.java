// Stand-in for the ad SDK's reward video page: the stand-in's ad page for TTRewardVideoAd.
package com.bytedance.sdk.openadsdk;

public final class RewardVideoActivity extends AdPageActivity {
}
