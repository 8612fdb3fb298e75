/*
 * Callbacks for a banner ad through load, display, click and close.
 */
package com.beldera.app.ad

/**
 * Description:横幅广告回调
 */
interface BannerAdListener {
    fun onAdLoadSuccess()

    fun onAdLoadFail()

    fun onAdShow()

    fun onAdClick()

    fun onAdClose()
}
