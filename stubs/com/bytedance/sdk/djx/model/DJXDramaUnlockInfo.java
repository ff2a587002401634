// Stand-in for the drama SDK's unlock confirmation: which drama, how many episodes one unlock
// opens (lockSet), the method, and whether the app cancels the unlock.
package com.bytedance.sdk.djx.model;

public final class DJXDramaUnlockInfo {
    private final long dramaId;
    private final int lockSet;
    private final DJXDramaUnlockMethod method;
    private final boolean cancel;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean cancel) {
        this.dramaId = dramaId;
        this.lockSet = lockSet;
        this.method = method;
        this.cancel = cancel;
    }

    public long getDramaId() {
        return dramaId;
    }

    public int getLockSet() {
        return lockSet;
    }

    public DJXDramaUnlockMethod getMethod() {
        return method;
    }

    public boolean isCancel() {
        return cancel;
    }
}
