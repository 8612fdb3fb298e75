// Stand-in for the short-drama SDK: the unlock mode of an unlock answer.
package com.bytedance.sdk.djx.model;

public enum DJXUnlockModeType {
    UNLOCKTYPE_DEFAULT
}
