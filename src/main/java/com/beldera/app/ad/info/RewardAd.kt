/*
 * Holds a rewarded SDK ad with its channel type and name; subclasses implement showAd, whose
 * options default to null.
 */
package com.beldera.app.ad.info

import android.app.Activity

/**
 * Description:激励广告
 * sdkType、sdkName 随广告订单上报
 */
abstract class RewardAd<AD>(val sdkAd: AD, val sdkType: String, val sdkName: String) {
    abstract fun showAd(activity: Activity, options: HashMap<String, String>? = null)
}
