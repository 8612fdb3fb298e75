/*
 * Holds the single ConfigurationInfo for the process and exposes its ad ids, switches and unlock
 * counts as read-only properties. Every property reads through cfg, so a new config set later
 * takes effect on the next read without any cache to refresh.
 */
package com.beldera.app

import com.beldera.app.data.mine.ConfigurationInfo

/**
 * 服务端下发的应用配置，广告 id、开关和次数都从中读取；未获取配置时取 ConfigurationInfo 的默认值。
 */
object AppAdConfig {
    /**
     * Java sees a plain mutable field that may be nulled directly, while setConfig accepts only
     * non-null values.
     */
    @JvmField
    var config: ConfigurationInfo? = null

    fun getConfig(): ConfigurationInfo? = config

    fun setConfig(config: ConfigurationInfo) {
        this.config = config
    }

    /**
     * While config is null, each access builds a fresh default instance, so every read gets the
     * defaults.
     */
    private val cfg: ConfigurationInfo get() = config ?: ConfigurationInfo()

    val adAppId: String get() = cfg.adAppId
    val adAppKey: String get() = cfg.adAppKey
    val splashAdId: String get() = cfg.splashAdId
    val bannerAdId: String get() = cfg.bannerAdId
    val nativeAdId: String get() = cfg.nativeAdId

    /**
     * Renaming the JVM getter avoids a signature clash with the explicit getInterstitialAdId
     * below; Java sees both interstitialAdId() and getInterstitialAdId().
     */
    @get:JvmName("interstitialAdId")
    val interstitialAdId: String get() = cfg.interstitialAdId

    fun getInterstitialAdId(): String = interstitialAdId

    fun getRewardAdId(): String = cfg.rewardAdId

    val adLoadTimeOutHint: String get() = cfg.adLoadTimeOutHint

    fun getAdLoadTimeoutDuration(): Long = cfg.adLoadTimeout

    //短剧免费集数、每次解锁集数
    fun getDramaFreeNum(): Int = cfg.dramaFreeNum

    fun getDramaUnlockNum(): Int = cfg.dramaUnlockNum

    //小说免费章数、每次解锁章数
    val novFreeNum: Int get() = cfg.novFreeNum
    val novUnlockNum: Int get() = cfg.novUnlockNum

    val shareType: String? get() = cfg.shareType

    /**
     * A switch is on only when its flag equals exactly 1; 0 or any other value counts as off.
     */
    val isMineInterstitialAdEnable: Boolean get() = cfg.mineInterstitialAd == 1
    val isTeamInterstitialAdEnable: Boolean get() = cfg.teamInterstitialAd == 1
    val isWithDrawInterstitialAdEnable: Boolean get() = cfg.withdrawInterstitialAd == 1

    fun isOpenInterstitialAdEnable(): Boolean = cfg.openInterstitialAd == 1

    fun isSignInInterstitialAdEnable(): Boolean = cfg.signInInterstitialAd == 1

    fun isRewardAdEnable(): Boolean = cfg.rewardAd == 1
}
