/*
 * Acts as a privacy-consent gate before the ad screen. If the stored agree flag is false or
 * missing, PrivacyPolicyDialog is shown. Agreeing launches the app, and declining ends the
 * process. Once consent is stored, later starts skip the dialog and launch directly. launch
 * initializes the tracking and device-id libraries and then hands off to AdvertisingActivity.
 */
package com.beldera.app.v.splash.activity

import android.content.Intent
import cn.net.shoot.sharetracesdk.ShareTrace
import com.blankj.utilcode.util.SPUtils
import com.beldera.app.AppApplication
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivitySplashBinding
import com.beldera.app.v.splash.dialog.PrivacyPolicyDialog
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.gyf.immersionbar.ImmersionBar

class SplashActivity : BaseActivity<ActivitySplashBinding>(immersionBarFlag = 3) {
    override fun initViews() {
        // 导航栏背景颜色
        ImmersionBar.with(this).navigationBarColor(android.R.color.transparent).init()
    }

    override fun initObserve() {
    }

    override fun loadData() {
        super.loadData()
        //处理隐私
        if (!SPUtils.getInstance().getBoolean("key_agree_service_data", false)) {
            PrivacyPolicyDialog(this).setOnAgreeListener(object :
                PrivacyPolicyDialog.OnAgreeListener {
                override fun onAgree(isAgree: Boolean) {
                    // The answer is stored before acting on it, so a decline saves false and the
                    // dialog appears again on the next start.
                    SPUtils.getInstance().put("key_agree_service_data", isAgree)
                    if (!isAgree) {
                        System.exit(0)
                    } else {
                        launch()
                    }
                }
            }).show()
        } else {
            launch()
        }
    }

    private fun launch() {
        // These libraries are only initialized here, after consent has been given.
        ShareTrace.init(AppApplication.instance)
        DeviceIdentifier.register(application)

        startActivity(Intent(this@SplashActivity, AdvertisingActivity::class.java))
        finish()
    }
}
