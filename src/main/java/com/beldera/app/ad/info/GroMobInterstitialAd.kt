/*
 * Wraps a TTInterstitialAd; showAd sets the shown flag before asking the SDK to display it, so the
 * flag is true even if display then fails.
 */
package com.beldera.app.ad.info

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTInterstitialAd

/**
 * Description:穿山甲插屏广告
 */
class GroMobInterstitialAd(sdkAd: TTInterstitialAd) : InterstitialAd<TTInterstitialAd>(sdkAd) {
    override fun showAd(activity: Activity) {
        isShow = true
        sdkAd.showInterstitialAd(activity)
    }
}
