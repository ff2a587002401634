// Stand-in for the drama SDK's unlock method: METHOD_AD = unlocked by watching an ad.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod {
    METHOD_AD
}
