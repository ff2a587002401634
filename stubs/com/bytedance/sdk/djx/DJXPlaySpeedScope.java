// Stand-in for the drama SDK's play speed scope: a speed set for the episode lasts until the page changes.
package com.bytedance.sdk.djx;

public enum DJXPlaySpeedScope {
    DJX_VIDEO_SPEED_SCOPE_EPISODE
}
