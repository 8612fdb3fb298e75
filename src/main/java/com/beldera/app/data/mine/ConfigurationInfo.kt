package com.beldera.app.data.mine

/**
 * 应用配置（字段名即接口 JSON 的键）；广告相关的值由 AppAdConfig 读取。
 */
data class ConfigurationInfo(
    val versionName: String = "",
    val apkUrl: String = "",
    val payType: List<String>? = null,
    val game_qq_group: String? = null,
    val short_video_nav_url: String? = null,
    val short_video_nav_title: String? = null,
    val vipStatus: String = "",
    val smsStatus: String = "",
    val yidunStatus: Int = 0,
    val productId: String = "",
    val shareType: String? = null,
    // 广告
    val adAppId: String = "",
    val adAppKey: String = "",
    val splashAdId: String = "",
    val bannerAdId: String = "",
    val nativeAdId: String = "",
    val interstitialAdId: String = "",
    val rewardAdId: String = "",
    //广告加载超时（毫秒）
    val adLoadTimeout: Long = 10000,
    val adLoadTimeOutHint: String = "广告加载超时，请稍后再试",
    val dramaFreeNum: Int = 0,
    val dramaUnlockNum: Int = 1,
    val novFreeNum: Int = 0,
    val novUnlockNum: Int = 1,
    // 广告开关，1 为开启
    val mineInterstitialAd: Int = 0,
    val teamInterstitialAd: Int = 0,
    val withdrawInterstitialAd: Int = 0,
    val openInterstitialAd: Int = 0,
    val signInInterstitialAd: Int = 0,
    val rewardAd: Int = 0
)
