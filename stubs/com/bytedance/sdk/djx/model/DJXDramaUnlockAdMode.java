// Stand-in for the drama SDK's unlock ad mode: MODE_SPECIFIC = the app shows the unlock ad itself.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode {
    MODE_SPECIFIC
}
