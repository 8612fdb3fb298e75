// Stand-in for the short-drama SDK: the host's unlock answer; the player unlocks lockSet episodes from the
// one asked for.
package com.bytedance.sdk.djx.model;

public class DJXDramaUnlockInfo {
    public final int lockSet;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean batch, String extra,
                              boolean cancelable, DJXUnlockModeType modeType) {
        this.lockSet = lockSet;
    }
}
