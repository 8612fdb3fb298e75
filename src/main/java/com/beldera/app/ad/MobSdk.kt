/*
 * Provides the process-wide ad entry point: one instance created eagerly in the companion, whose
 * methods delegate one-to-one to GroMobImpl. isInit turns true only once the SDK reports
 * successful initialization, and a failure records nothing.
 */
package com.beldera.app.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.beldera.app.ad.impl.InterstitialAdListenerImpl
import com.beldera.app.ad.info.InterstitialAd

/**
 * Description:广告入口，全部经 GroMobImpl（GroMore）加载
 */
class MobSdk private constructor() {

    /**
     * Readable by anyone but written only by the initialization success callback.
     */
    var isInit = false
        private set

    fun initSdk(application: Context, appId: String, appKey: String, isDebug: Boolean) {
        GroMobImpl.initSdk(application, appId, appKey, isDebug, object : MobInitListener {
            override fun onSuccess() {
                isInit = true
            }

            override fun onFail(code: Int, msg: String?) {
            }
        })
    }

    fun loadSplashAd(context: Context, splashAdId: String, splashContainer: ViewGroup, adListener: SplashAdListener) =
        GroMobImpl.loadSplashAd(context, splashAdId, splashContainer, adListener)

    fun loadBannerAd(activity: Activity, bannerAdId: String, container: ViewGroup) =
        GroMobImpl.loadBannerAd(activity, bannerAdId, container)

    /**
     * 加载插屏广告，加载成功立即展示
     */
    fun loadInterstitialAd(activity: Activity, adId: String) =
        getInterstitialAd(activity, adId, object : InterstitialAdListenerImpl() {
            // Showing from inside the load callback displays the ad as soon as it loads; every
            // other event keeps the empty defaults of InterstitialAdListenerImpl.
            override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
                interstitialAd.showAd(activity)
            }
        })

    /**
     * 加载插屏广告，加载成功交给 listener（由调用方决定何时展示）
     */
    fun getInterstitialAd(activity: Activity, adId: String, listener: InterstitialAdListener) =
        GroMobImpl.getInterstitialAd(activity, adId, listener)

    fun loadRewardAd(activity: Activity, adId: String, orderNo: String?, listener: RewardAdListener) =
        GroMobImpl.loadRewardAd(activity, adId, orderNo, listener)

    fun loadCustomAd(activity: Activity, adId: String, container: ViewGroup) =
        GroMobImpl.loadCustomAd(activity, adId, container)

    /**
     * JvmField and JvmStatic let Java reach the same object as either MobSdk.instance or
     * MobSdk.getInstance().
     */
    companion object {
        @JvmField
        val instance = MobSdk()

        @JvmStatic
        fun getInstance(): MobSdk = instance
    }
}
