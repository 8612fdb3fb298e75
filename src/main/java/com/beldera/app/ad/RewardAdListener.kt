/*
 * Callbacks for a rewarded ad. Load success and show both pass the same RewardAd wrapper, and
 * onAdReward reports that the reward was earned.
 */
package com.beldera.app.ad

import com.beldera.app.ad.info.RewardAd

/**
 * Description:激励广告回调
 */
interface RewardAdListener {
    fun <AD> onAdLoadSuccess(info: RewardAd<AD>)

    fun onAdLoadFail()

    fun <AD> onAdPlaySuccess(info: RewardAd<AD>)

    fun onAdPlayFail()

    fun onAdClick()

    fun onAdClose()

    fun onAdReward()
}
