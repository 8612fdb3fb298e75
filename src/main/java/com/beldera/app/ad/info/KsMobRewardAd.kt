/*
 * Wraps a non-null reward video ad and shows it on the given activity only when the ad reports
 * itself enabled.
 */
package com.beldera.app.ad.info

import android.app.Activity
import com.kwad.sdk.api.KsRewardVideoAd

/**
 * Description:快手激励广告
 */
class KsMobRewardAd(sdkAd: KsRewardVideoAd, sdkType: String = "", sdkName: String = ""):RewardAd<KsRewardVideoAd>(sdkAd,sdkType,sdkName) {
    override fun showAd(
        activity: Activity,
        options: HashMap<String, String>?
    ) {
        if (sdkAd.isAdEnable){
            sdkAd.showRewardVideoAd(activity, null)
        }
    }
}
