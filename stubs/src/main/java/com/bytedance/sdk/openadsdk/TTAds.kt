// Stand-in for the GroMore (Pangle) ad SDK's loaded ads, written from the callers (GroMobImpl, GroMobRewardAd,
// GroMobInterstitialAd, GroMobCustomAd, DramaDetailActivity): plain views built in code, callbacks on the main thread.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

private fun adLabel(context: Context, text: String) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    // White on dark grey: readable on the app's light pages and on the black video pages.
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.DKGRAY)
}

/** Splash ad: shows its view in the container, then closes. */
class TTSplashAd internal constructor(context: Context) {
    private val view: View = adLabel(context, "开屏广告")

    fun show(container: ViewGroup, onClose: () -> Unit) {
        container.addView(view)
        // The stub removes the view at once; a real splash ad stays until its countdown ends or
        // the user skips it.
        TTAdSdk.mainHandler.post {
            container.removeView(view)
            onClose()
        }
    }
}

/** Banner ad: puts its view in the container (in place of an earlier banner). */
class TTBannerAd internal constructor(context: Context) {
    private val view: View = adLabel(context, "横幅广告")

    fun show(container: ViewGroup) {
        container.removeAllViews()
        container.addView(view)
    }
}

/** Full-screen ad: showing runs the listener's show, (reward,) close. */
abstract class TTFullScreenAd internal constructor(private val rewarded: Boolean) {
    private var listener: TTAdInteractionListener? = null

    fun setAdInteractionListener(listener: TTAdInteractionListener) {
        this.listener = listener
    }

    /**
     * The stub ignores the activity and plays nothing: show, reward and close run back to back.
     */
    protected fun play() {
        TTAdSdk.mainHandler.post {
            listener?.run {
                onShow()
                if (rewarded) onReward()
                onClose()
            }
        }
    }
}

class TTInterstitialAd internal constructor() : TTFullScreenAd(false) {
    fun showInterstitialAd(activity: Activity) = play()
}

class TTRewardVideoAd internal constructor() : TTFullScreenAd(true) {
    val mediationManager = MediationManager()

    fun showRewardVideoAd(activity: Activity) = play()

    class MediationManager {
        // This is fixed in the stub; the real check reports whether the ad can still be shown.
        val isReady = true
    }
}

/** Native (feed/draw) ad: a view that render() fills; tapping "关闭" dismisses it through the dislike callback. */
class TTNativeAd internal constructor(private val context: Context) {
    private var dislikeCallback: TTAdDislike.DislikeInteractionCallback? = null

    val adView = FrameLayout(context)

    fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback) {
        dislikeCallback = callback
    }

    fun render() {
        adView.addView(adLabel(context, "信息流广告"))
        adView.addView(adLabel(context, "关闭").apply {
            setOnClickListener { dislikeCallback?.onSelected(0, "关闭", false) }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun destroy() = adView.removeAllViews()
}

interface TTAdDislike {
    interface DislikeInteractionCallback {
        fun onSelected(position: Int, value: String?, enforce: Boolean)

        fun onCancel()

        fun onShow()
    }
}
