// Stand-in for the short-drama SDK: the host's answer whether the unlock ad's reward was earned.
package com.bytedance.sdk.djx;

public class DJXRewardAdResult {
    public final boolean verified;

    public DJXRewardAdResult(boolean verified) {
        this.verified = verified;
    }
}
