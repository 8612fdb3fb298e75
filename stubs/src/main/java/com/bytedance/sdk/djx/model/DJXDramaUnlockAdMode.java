// Stand-in for the short-drama SDK: how locked episodes are unlocked (by the host's own ad).
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode {
    MODE_SPECIFIC
}
