/*
 * Supplies do-nothing bodies for the custom ad callbacks, so subclasses override only those they
 * need.
 */
package com.beldera.app.ad.impl

import com.beldera.app.ad.CustomAdListener
import com.beldera.app.ad.info.CustomAd

/**
 * Description:自定义广告回调实现类
 * 按需重写回调接口
 */
open class CustomAdListenerImpl: CustomAdListener {
    /**
     * Receives the loaded ad wrapper, which is ignored here.
     */
    override fun <AD> onAdLoadSuccess(ad: CustomAd<AD>) {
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
