package com.beldera.app.ad.info

import com.bytedance.sdk.openadsdk.TTNativeAd

/**
 * Description:穿山甲自定义广告
 */
class GroMobCustomAd(adInfo: TTNativeAd) : CustomAd<TTNativeAd>(adInfo)
