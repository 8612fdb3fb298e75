// Stand-in for the short-drama SDK: what an unlock is paid with.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod {
    METHOD_AD
}
