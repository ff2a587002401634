// Stand-in for the drama SDK's drama model: the drama id.
package com.bytedance.sdk.djx.model;

public final class DJXDrama {
    private final long id;

    public DJXDrama(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
