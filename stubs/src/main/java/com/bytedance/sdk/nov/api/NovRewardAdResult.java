// Stand-in for the short-story SDK: the host's answer whether the unlock ad's reward was earned.
package com.bytedance.sdk.nov.api;

public class NovRewardAdResult {
    public final boolean verified;

    public NovRewardAdResult(boolean verified) {
        this.verified = verified;
    }
}
