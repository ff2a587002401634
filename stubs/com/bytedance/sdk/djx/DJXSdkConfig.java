// Stand-in for the drama SDK's start configuration (DJXSdkConfig): keeps what its builder is given.
package com.bytedance.sdk.djx;

public final class DJXSdkConfig {
    private final boolean debug;

    private DJXSdkConfig(Builder b) {
        this.debug = b.debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public static final class Builder {
        private boolean debug;

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public DJXSdkConfig build() {
            return new DJXSdkConfig(this);
        }
    }
}
