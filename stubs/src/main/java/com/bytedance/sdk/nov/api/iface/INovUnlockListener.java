// Stand-in for the short-story SDK: the host's side of unlocking a locked page. The reader calls
// onUnlockStart and onShowCustomAd; the host reports the ad through CustomAdCallback; the reader ends with
// onUnlockEnd.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.NovRewardAdResult;
import com.bytedance.sdk.nov.api.model.NovPage;
import com.bytedance.sdk.nov.api.model.NovStory;

public interface INovUnlockListener {
    void onUnlockStart(NovStory storyInfo, NovPage pageInfo);

    void onUnlockEnd(boolean isSuccess, UnlockErrorStatus status, NovStory storyInfo, NovPage pageInfo);

    void onShowCustomAd(CustomAdCallback callback);

    enum UnlockErrorStatus {
        REWARD_NOT_VERIFIED
    }

    interface CustomAdCallback {
        void onShow(String adId);

        void onRewardVerify(NovRewardAdResult result);
    }
}
