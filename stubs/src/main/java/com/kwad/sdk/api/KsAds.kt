// Stand-in for the Kuaishou ad SDK: only the types and members KsMobRewardAd/KsMobCustomAd use (nothing loads them).
package com.kwad.sdk.api

import android.app.Activity

interface KsRewardVideoAd {
    val isAdEnable: Boolean

    fun showRewardVideoAd(activity: Activity, config: KsVideoPlayConfig?)
}

class KsVideoPlayConfig

interface KsNativeAd
