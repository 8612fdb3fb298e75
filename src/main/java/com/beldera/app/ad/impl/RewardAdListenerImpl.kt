/*
 * No-op defaults for the reward ad callbacks; a subclass overrides only the events it cares about,
 * such as load, play result or reward.
 */
package com.beldera.app.ad.impl

import com.beldera.app.ad.RewardAdListener
import com.beldera.app.ad.info.RewardAd

/**
 * Description:激励广告回调实现类
 * 按需重写回调接口
 */
open class RewardAdListenerImpl : RewardAdListener {
    override fun <AD> onAdLoadSuccess(info: RewardAd<AD>){
    }

    override fun onAdLoadFail() {
    }

    override fun <AD> onAdPlaySuccess(info: RewardAd<AD>){
    }

    override fun onAdPlayFail() {
    }

    override fun onAdClick() {
    }

    override fun onAdClose() {
    }

    override fun onAdReward() {
    }
}
