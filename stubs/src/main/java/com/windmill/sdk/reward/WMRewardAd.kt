// Stand-in for the Sigmob (WindMill) ad SDK's rewarded ad: only the members SigMobRewardAd uses (nothing loads it).
package com.windmill.sdk.reward

import android.app.Activity

interface WMRewardAd {
    val isReady: Boolean

    fun show(activity: Activity, options: HashMap<String, String>?)
}
