/*
 * Holds the SDK ad object and a shown flag that starts false and is set by subclasses in showAd.
 */
package com.beldera.app.ad.info

import android.app.Activity

/**
 * Description:插屏广告
 * isShow：是否已展示过（展示过需重新获取）
 */
abstract class InterstitialAd<AD>(val sdkAd: AD) {
    @JvmField
    var isShow = false

    fun isShow(): Boolean = isShow

    abstract fun showAd(activity: Activity)
}
