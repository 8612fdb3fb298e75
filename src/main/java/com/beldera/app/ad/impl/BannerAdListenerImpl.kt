/*
 * Empty open defaults for the banner callbacks, so a subclass overrides only the events it handles
 * and the rest do nothing.
 */
package com.beldera.app.ad.impl

import com.beldera.app.ad.BannerAdListener

/**
 * Description:横幅广告回调实现类
 * 按需重写回调接口
 */
open class BannerAdListenerImpl : BannerAdListener {
    override fun onAdLoadSuccess() {

    }

    override fun onAdLoadFail() {
    }

    override fun onAdShow() {
    }

    override fun onAdClick() {
    }

    override fun onAdClose() {
    }
}
