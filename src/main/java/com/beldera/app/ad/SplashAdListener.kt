/*
 * Callbacks for a splash ad: load success or failure, click and close.
 */
package com.beldera.app.ad

/**
 * Description:开屏广告回调
 */
interface SplashAdListener {
    fun onAdLoadSuccess()

    fun onAdLoadFail()

    fun onAdClick()

    fun onAdClose()
}
