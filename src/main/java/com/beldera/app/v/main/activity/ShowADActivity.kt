/*
 * Shows a full-screen rewarded ad linked to an ad order from the server, then hands the outcome
 * back to the caller. initExtras reads the launch extras, and loadData asks the view model to
 * create an order. The order observer loads the ad, retrying once if loading fails, and starts a
 * timeout timer. The ad callbacks then report playback, request the reward or finish directly.
 * adFinish cancels the timer, sets the result, finishes and posts ecpm on the event-bus key
 * `from`; timer, isTimeOut and isRewardArrived are shared between these steps.
 */
package com.beldera.app.v.main.activity

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.impl.RewardAdListenerImpl
import com.beldera.app.ad.info.RewardAd
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.data.mine.AdOrderInfo
import com.beldera.app.databinding.ActivityShowAdBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.parseData
import com.beldera.app.utils.toastShort
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.Timer
import java.util.TimerTask

/**
 * 全屏播放广告
 */

class ShowADActivity : BaseActivity<ActivityShowAdBinding>() {


    companion object {
        const val RESULT_CODE = 1001
        const val EXTRA_ECPM = "ecpm"
        const val EXTRA_GUE = "gue"
        const val EXTRA_FROM = "from"
        const val EXTRA_SIGN_TYPE = "signType"
        const val EXTRA_TASK_ID = "taskId"
        const val EXTRA_AD_LOAD_STATUS = "ad_load_status"
        const val EXTRA_FROM_TYPE = "from_type"
        const val EXTRA_TASK_TYPE = "task_type"
        /**
         * Never sets EXTRA_FROM, so `from` stays empty and adFinish posts nothing on the event
         * bus.
         */
        fun createIntent(
            context: Context,
            signType: String = "2",
            taskId: String = "",
            fromType: String = "1",
            taskType: Int = 0,
        ): Intent {
            return Intent(context, ShowADActivity::class.java).apply {
                putExtra(EXTRA_SIGN_TYPE, signType)
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_FROM_TYPE, fromType)
                putExtra(EXTRA_TASK_TYPE, taskType)
            }
        }

        /**
         * @param signType 签到广告，默认 2
         */
        @JvmStatic
        fun start(
            context: Context,
            signType: String = "2",
            taskId: String = "",
            from: String,
            fromType: String = "1",
        ) {
            // Never sets EXTRA_TASK_TYPE, so adTaskType stays 0 and a load failure shows the
            // toast.
            val intent = Intent(context, ShowADActivity::class.java)
                .putExtra(EXTRA_SIGN_TYPE, signType)
                .putExtra(EXTRA_TASK_ID, taskId)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_FROM_TYPE, fromType)
            context.startActivity(intent)
        }
    }

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Set by onAdReward and read then cleared in onAdClose; it decides whether closing the ad
     * leads to a reward.
     */
    private var isRewardArrived: Boolean = false//是否触发广告回调

    private var rewardAdId: String = AppAdConfig.getRewardAdId()

    private var adTaskType: Int = 0//任务类型

    private var signType: String = ""
    private var taskId: String = ""
    var ecpm: String? = ""
    private var from: String = ""
    var gue: String? = ""
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the order observer replaces it
     * before each schedule.
     */
    private var timer = Timer()
    var isTimeOut = false//广告加载是否超时

    private var fromType = ""
    private var oaid: String = ""
    var orderInfo: AdOrderInfo? = null
    override fun initExtras() {
        // Reset on every launch; load failure later sets it to -1, and a reward with fromType
        // other than "1" sets it to 1.
        AppApplication.loadAdStatus = 0
        oaid = DeviceIdentifier.getOAID(this)
        intent.getIntExtra(EXTRA_TASK_TYPE, 0).let {
            adTaskType = it
        }
        intent.getStringExtra(EXTRA_SIGN_TYPE).let {
            signType = it ?: ""
        }
        intent.getStringExtra(EXTRA_TASK_ID).let {
            taskId = it ?: ""
        }
        intent.getStringExtra(EXTRA_FROM).let {
            from = it ?: ""
        }
        intent.getStringExtra(EXTRA_FROM_TYPE).let {
            // A missing extra defaults to "1", which sends the reward through getStoreADReward.
            fromType = it ?: "1"
        }
    }

    /******初始化View******/
    override fun initViews() {

    }

    override fun loadData() {
        // Task type 3 loads without the loading dialog.
        if (adTaskType != 3) {
            this.showLoadingDialog()
        }
        mainViewModel.createAdOrder(signType, taskId)
    }

    override fun initObserve() {
        mainViewModel.adOrderInfoLiveData.observe(this) {
            // If the order fails, orderInfo stays null and the ad still loads, with a null order
            // number.
            it.parseData {
                success {
                    orderInfo = it
                }
            }
            // First attempt; isReserve false lets onAdLoadFail retry once.
            loadRewardAD(false)
            timer.cancel()
            timer = Timer()
            // When it fires, the timer thread marks the timeout, shows the toast on the UI thread
            // and calls adFinish.
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        isTimeOut = true
                        runOnUiThread {
                            toastShort(this@ShowADActivity, AppAdConfig.adLoadTimeOutHint)
                        }

                        adFinish()
                    }
                },
                AppAdConfig.getAdLoadTimeoutDuration()
            )
            // Cleared after scheduling so an earlier timeout does not stop the new ad from being
            // shown.
            isTimeOut = false
        }

        mainViewModel.redPacketGet.observe(this) {
            it.parseData {
                success {
                    // Only a successful reward response fills ecpm and gue; on error they keep
                    // their earlier values.
                    ecpm = it.data?.jindou
                    gue = it.data?.gue
                }
                error { _, errorMsg ->
                    toastShort(this@ShowADActivity, errorMsg)
                }
            }
            // Runs on success and on error, so the screen always closes after the reward reply.
            adFinish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * 广告完成返回处理
     */
    private fun adFinish(adLoadStatus: Int = 0) {
        timer.cancel()
        // The result carries ecpm, gue and the load status: 0 by default, -1 after both load
        // attempts fail.
        setResult(RESULT_CODE, Intent().apply {
            setClass(this@ShowADActivity, MainActivity::class.java)
            putExtra(EXTRA_ECPM, ecpm)
            putExtra(EXTRA_GUE, gue)
            putExtra(EXTRA_AD_LOAD_STATUS, adLoadStatus)
        })
        finish()
        // ecpm is still "" here if no reward response arrived, for example after a timeout or a
        // close without reward.
        if (from.isNotEmpty()) {
            LiveEventBus.get<String?>(from).post(ecpm)

        }
    }

    /**
     * 加载激励广告
     */
    private fun loadRewardAD(isReserve: Boolean) {
        MobSdk.instance.loadRewardAd(
            this@ShowADActivity,
            rewardAdId,
            orderInfo?.orderNo,
            object : RewardAdListenerImpl() {

                override fun <T> onAdLoadSuccess(info: RewardAd<T>) {
                    // If the activity is gone before loading ends, the timer is cancelled and
                    // nothing is shown.
                    if (isDestroyed) {
                        timer.cancel()
                        return
                    }
                    dismissLoadingDialog()
                    // After a timeout the loaded ad is not shown, because adFinish has already
                    // closed the screen.
                    if (!isTimeOut) {
                        timer.cancel()
                        info.showAd(this@ShowADActivity)
                    }
                }

                override fun onAdLoadFail() {
                    // Trace: the first failure calls loadRewardAD(true); a second failure shows a
                    // toast only for task type 0, sets status -1, posts "0" after 50 ms and
                    // finishes with -1.
                    if (isReserve) {
                        if (adTaskType == 0) {
                            toastShort(this@ShowADActivity, "广告加载失败")//任务类型时不提示
                        }
                        AppApplication.loadAdStatus = -1
                        LiveEventBus.get<String>("loadAdStatus").postDelay(
                            "0",
                            50
                        )
                        adFinish(-1)//广告加载失败处理
                    } else {
                        loadRewardAD(true)
                    }
                }

                override fun <AD> onAdPlaySuccess(info: RewardAd<AD>) {
                    // Reports playback for the order with the SDK type, SDK name and OAID.
                    mainViewModel.updateAdOrder(
                        orderInfo?.orderNo,
                        info.sdkType,
                        info.sdkName,
                        oaid
                    )
                }

                override fun onAdClose() {
                    // Closing without onAdReward finishes at once, with no reward request.
                    if (isRewardArrived) {//奖励到账的才可能完成
                        isRewardArrived = false
                        if (fromType == "1") {
                            // The reply comes back through redPacketGet, whose observer calls
                            // adFinish.
                            mainViewModel.getStoreADReward("0", "0")
                        } else {
                            AppApplication.loadAdStatus = 1
                            LiveEventBus.get<String>("loadAdStatus").postDelay(
                                "1",
                                50
                            )
                            adFinish()
                        }
                    } else {
                        adFinish()
                    }
                }

                override fun onAdReward() {
                    isRewardArrived = true//广告奖励到帐
                }
            })
    }
}
