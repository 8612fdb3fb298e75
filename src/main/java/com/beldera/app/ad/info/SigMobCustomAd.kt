package com.beldera.app.ad.info

import com.windmill.sdk.natives.WMNativeAdData

/**
 * Description:Sigmob自定义广告
 */
class SigMobCustomAd(adInfo: WMNativeAdData) : CustomAd<WMNativeAdData>(adInfo)
