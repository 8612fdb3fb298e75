/*
 * Shows a rewarded ad for the position id passed in the launching intent, then closes itself.
 * loadData shows a loading dialog and requests the app config. The observer stores the config in
 * AppAdConfig and only then loads the ad, so an ad never loads before config arrives. A config
 * error, a failed load, a failed play and the ad closing all end in adFinish, which sets the
 * result and finishes. initExtras must fill posId before the config reply triggers the load.
 */
package com.beldera.app.v.main.activity

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.blankj.utilcode.util.LogUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.RewardAdListener
import com.beldera.app.ad.info.RewardAd
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivityShowAdBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.parseData
import com.beldera.app.utils.toastShort

class ShowSignAdActivity : BaseActivity<ActivityShowAdBinding>() {

    companion object {

        const val INTENT_KEY_POS_ID = "posId"
        /**
         * Result code that adFinish passes to setResult on every exit path.
         */
        const val RESULT_CODE = 1002

        @JvmStatic
        fun start(context: Context, adId: String) {
            val intent = Intent(context, ShowSignAdActivity::class.java)
                .putExtra(INTENT_KEY_POS_ID, adId)
            context.startActivity(intent)
        }

    }

    private val mainViewModel: MainViewModel by viewModels<MainViewModel>()

    /**
     * Stays empty when the extra is missing, and is passed to the ad SDK as it is.
     */
    private var posId: String = ""

    override fun initExtras() {
        super.initExtras()
        posId = intent.getStringExtra(INTENT_KEY_POS_ID) ?: ""
    }

    override fun initObserve() {
        mainViewModel.appConfigLiveData.observe(this) {
            it.parseData {
                success { data ->
                    AppAdConfig.setConfig(data)
                    // The config is saved before loading so the SDK load runs with the new
                    // settings in place.
                    loadRewardAD()
                }
                error { code, message ->
                    toastShort(message)
                    // A config failure shows the server message and leaves without trying to load
                    // any ad.
                    adFinish()
                }
            }
        }
    }

    private fun adFinish() {
        val intent = Intent()
        intent.setClass(this@ShowSignAdActivity, MainActivity::class.java)
        setResult(RESULT_CODE, intent)
        finish()
    }

    private fun loadRewardAD() {
        LogUtils.e("loadRewardAD")
        MobSdk.getInstance().loadRewardAd(this, posId, "", object : RewardAdListener {
            override fun <AD> onAdLoadSuccess(info: RewardAd<AD>) {
                // The load callback can arrive after the screen is gone; showing is then skipped,
                // and nothing else finishes the activity on this path.
                if (isDestroyed) {
                    return
                }
                info.showAd(this@ShowSignAdActivity)
            }

            override fun onAdLoadFail() {
                adFinish()
            }

            override fun onAdPlayFail() {
                adFinish()
            }

            override fun onAdClose() {
                adFinish()
            }

            // Click, play success and reward do nothing here, so the screen stays open until the
            // ad is closed or fails.
            override fun onAdClick() {
            }

            override fun <AD> onAdPlaySuccess(info: RewardAd<AD>) {
            }

            override fun onAdReward() {
            }
        })
    }

    override fun loadData() {
        showLoadingDialog()
        mainViewModel.getAppConfig()
    }

    override fun initViews() {

    }

}
