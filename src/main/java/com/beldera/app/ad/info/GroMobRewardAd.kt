/*
 * Shows the wrapped reward video ad, which may be null, on an activity, but only when it exists
 * and is ready.
 */
package com.beldera.app.ad.info

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * Description:穿山甲激励广告
 */
class GroMobRewardAd(sdkAd: TTRewardVideoAd?, sdkType: String = "", sdkName: String = ""):RewardAd<TTRewardVideoAd?>(sdkAd,sdkType,sdkName) {
    override fun showAd(
        activity: Activity,
        options: HashMap<String, String>?,
    ) {
        // A null mediation manager makes the comparison false, so it counts as not ready.
        if (sdkAd != null && sdkAd.mediationManager?.isReady == true){
            sdkAd.showRewardVideoAd(activity)
        }
    }
}
