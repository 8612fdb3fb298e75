/*
 * Callbacks for a native ad; on success the receiver gets the loaded ad wrapped in a CustomAd and
 * places it itself.
 */
package com.beldera.app.ad

import com.beldera.app.ad.info.CustomAd

/**
 * Description:自定义（信息流/Draw）广告回调
 */
interface CustomAdListener {
    fun <AD> onAdLoadSuccess(ad: CustomAd<AD>)

    fun onAdLoadFail()

    fun onAdShow()

    fun onAdClick()

    fun onAdClose()
}
