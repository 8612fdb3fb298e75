/*
 * Callbacks for an interstitial ad. onAdLoadSuccess hands over the wrapped ad so the receiver
 * decides when to call showAd, and the other methods report playback, click, close and reward.
 */
package com.beldera.app.ad

import com.beldera.app.ad.info.InterstitialAd

/**
 * Description:插屏广告回调
 */
interface InterstitialAdListener {
    fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>)

    fun onAdLoadFail()

    fun onAdPlaySuccess()

    fun onAdPlayFail()

    fun onAdClose()

    fun onAdClick()

    fun onAdReward()
}
