/*
 * Gives every InterstitialAdListener callback an empty body, so a subclass, often an anonymous
 * object, overrides only the events it needs, such as onAdLoadSuccess alone to show the ad at
 * once.
 */
package com.beldera.app.ad.impl

import com.beldera.app.ad.InterstitialAdListener
import com.beldera.app.ad.info.InterstitialAd

/**
 * Description:插屏广告回调实现类
 * 按需重写回调接口
 */
open class InterstitialAdListenerImpl : InterstitialAdListener {
    override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
    }

    override fun onAdLoadFail() {
    }

    override fun onAdPlaySuccess() {
    }

    override fun onAdPlayFail() {
    }

    override fun onAdClose() {
    }

    override fun onAdClick() {
    }

    override fun onAdReward() {
    }
}
