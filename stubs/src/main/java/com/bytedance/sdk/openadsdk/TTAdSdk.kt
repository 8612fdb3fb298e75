// Stand-in for the GroMore (Pangle) ad SDK's entry point, written from GroMobImpl's calls: init reports success;
// a load with a non-empty ad id hands back an ad, an empty id fails. Every callback runs on the main thread.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object TTAdSdk {
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The stub ignores appId, appKey and isDebug and always posts success; the real SDK can fail
     * to start.
     */
    fun init(context: Context, appId: String, appKey: String, isDebug: Boolean, onSuccess: () -> Unit) {
        mainHandler.post(onSuccess)
    }

    fun loadSplashAd(context: Context, adId: String, onLoad: (TTSplashAd) -> Unit, onFail: () -> Unit) =
        load(adId, onLoad, onFail) { TTSplashAd(context) }

    fun loadBannerAd(context: Context, adId: String, onLoad: (TTBannerAd) -> Unit, onFail: () -> Unit) =
        load(adId, onLoad, onFail) { TTBannerAd(context) }

    fun loadInterstitialAd(context: Context, adId: String, onLoad: (TTInterstitialAd) -> Unit, onFail: () -> Unit) =
        load(adId, onLoad, onFail) { TTInterstitialAd() }

    /** [extra] would travel with the ad request to the ad server; there is none here. */
    fun loadRewardVideoAd(context: Context, adId: String, extra: String?, onLoad: (TTRewardVideoAd) -> Unit, onFail: () -> Unit) =
        load(adId, onLoad, onFail) { TTRewardVideoAd() }

    fun loadNativeAd(context: Context, adId: String, onLoad: (TTNativeAd) -> Unit, onFail: () -> Unit) =
        load(adId, onLoad, onFail) { TTNativeAd(context) }

    private fun <T> load(adId: String, onLoad: (T) -> Unit, onFail: () -> Unit, create: () -> T) {
        mainHandler.post { if (adId.isEmpty()) onFail() else onLoad(create()) }
    }
}

/** Callbacks of a shown full-screen ad: show, then (rewarded ads only) reward, then close. */
interface TTAdInteractionListener {
    fun onShow()

    fun onReward() {}

    fun onClose()
}
