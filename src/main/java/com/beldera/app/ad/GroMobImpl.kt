/*
 * Adapts TTAdSdk to the app's listener interfaces. Each method starts one SDK load, and on success
 * either shows the ad directly or wraps it in an app info type before handing it to the listener.
 * Interaction listeners are attached before onAdLoadSuccess is called, so a receiver that shows
 * the ad at once still gets show and close events. Banner and plain native loads take no listener
 * and pass an empty failure callback.
 */
package com.beldera.app.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.beldera.app.ad.info.GroMobCustomAd
import com.beldera.app.ad.info.GroMobInterstitialAd
import com.beldera.app.ad.info.GroMobRewardAd
import com.bytedance.sdk.openadsdk.TTAdInteractionListener
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Description:穿山甲 GroMore 广告实现
 */
object GroMobImpl {
    // 随广告订单上报的渠道
    private const val SDK_TYPE = "gromore"
    private const val SDK_NAME = "csj"

    /**
     * Only success is forwarded to the listener; appKey defaults to empty and isDebug to false.
     */
    fun initSdk(context: Context, appId: String, appKey: String = "", isDebug: Boolean = false, listener: MobInitListener) {
        TTAdSdk.init(context, appId, appKey, isDebug) { listener.onSuccess() }
    }

    fun loadSplashAd(context: Context, adId: String, container: ViewGroup, listener: SplashAdListener) {
        TTAdSdk.loadSplashAd(context, adId, { ad ->
            listener.onAdLoadSuccess()
            // Load success is reported first, then the ad is shown in container, and onAdClose
            // follows when the SDK closes it.
            ad.show(container) { listener.onAdClose() }
        }, listener::onAdLoadFail)
    }

    fun loadBannerAd(activity: Activity, adId: String, container: ViewGroup) {
        TTAdSdk.loadBannerAd(activity, adId, { it.show(container) }, {})
    }

    fun getInterstitialAd(activity: Activity, adId: String, listener: InterstitialAdListener) {
        TTAdSdk.loadInterstitialAd(activity, adId, { ad ->
            ad.setAdInteractionListener(object : TTAdInteractionListener {
                override fun onShow() = listener.onAdPlaySuccess()

                override fun onClose() = listener.onAdClose()
            })
            // The wrapper is built after the interaction listener is attached.
            listener.onAdLoadSuccess(GroMobInterstitialAd(ad))
        }, listener::onAdLoadFail)
    }

    /**
     * @param orderNo 广告订单号，作为附加信息随广告请求
     */
    fun loadRewardAd(activity: Activity, adId: String, orderNo: String?, listener: RewardAdListener) {
        TTAdSdk.loadRewardVideoAd(activity, adId, orderNo, { ad ->
            val info = GroMobRewardAd(ad, SDK_TYPE, SDK_NAME)
            ad.setAdInteractionListener(object : TTAdInteractionListener {
                override fun onShow() = listener.onAdPlaySuccess(info)

                override fun onReward() = listener.onAdReward()

                override fun onClose() = listener.onAdClose()
            })
            listener.onAdLoadSuccess(info)
        }, listener::onAdLoadFail)
    }

    /**
     * 信息流广告：加载后放入 container 并渲染
     */
    fun loadCustomAd(activity: Activity, adId: String, container: ViewGroup) {
        TTAdSdk.loadNativeAd(activity, adId, { ad ->
            container.addView(ad.adView)
            ad.render()
        }, {})
    }

    /**
     * 短剧 Draw 广告：交给调用方放入视图并渲染
     */
    fun getDramaDrawAd(activity: Activity, adId: String, listener: CustomAdListener) {
        TTAdSdk.loadNativeAd(activity, adId, { listener.onAdLoadSuccess(GroMobCustomAd(it)) }, listener::onAdLoadFail)
    }
}
