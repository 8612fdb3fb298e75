/*
 * Empty defaults for the splash ad callbacks, so subclasses override only those they use.
 */
package com.beldera.app.ad.impl

import com.beldera.app.ad.SplashAdListener

/**
 * Description:开屏广告回调实现类
 * 按需重写回调接口
 */
open class SplashAdListenerImpl :SplashAdListener{
    override fun onAdLoadSuccess() {
    }

    override fun onAdLoadFail() {
    }

    override fun onAdClick() {
    }

    override fun onAdClose() {
    }
}
