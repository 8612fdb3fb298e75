// Stand-in for the short-drama SDK: the scope a play speed applies to.
package com.bytedance.sdk.djx;

public enum DJXPlaySpeedScope {
    DJX_VIDEO_SPEED_SCOPE_DRAMA
}
