package com.beldera.app.ad.info

import com.kwad.sdk.api.KsNativeAd

/**
 * Description:快手自定义广告
 */
class KsMobCustomAd(adInfo: KsNativeAd) : CustomAd<KsNativeAd>(adInfo)
