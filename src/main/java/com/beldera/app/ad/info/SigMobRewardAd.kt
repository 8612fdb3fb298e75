/*
 * Wraps a reward ad that is shown on the activity with the caller's options passed through, but
 * only once it reports ready; otherwise showAd does nothing.
 */
package com.beldera.app.ad.info

import android.app.Activity
import com.windmill.sdk.reward.WMRewardAd

/**
 * Description:Sigmob激励广告
 */
class SigMobRewardAd(sdkAd: WMRewardAd,sdkType: String = "", sdkName: String = ""):RewardAd<WMRewardAd>(sdkAd,sdkType, sdkName) {
    override fun showAd(
        activity: Activity,
        options: HashMap<String, String>?
    ) {
        if (sdkAd.isReady){
            sdkAd.show(activity,options)
        }
    }
}
