/*
 * Shows a full-screen splash ad, but only after the app configuration has been fetched, and then
 * routes the user onward. loadData asks MainViewModel for the configuration. The observer stores
 * the result in AppAdConfig.config and only then initializes the ad SDK and loads the ad into
 * splashContainer, because both calls read their ids from AppAdConfig. If the fetch fails, a
 * dialog lets the user retry, which feeds the same observer, or close the screen. When the ad
 * fails or is closed, jumpNextPage sends the user to login or to the main screen based on stored
 * tokens.
 */
package com.beldera.app.v.splash.activity

import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.blankj.utilcode.util.SPUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.SplashAdListener
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivityAdvertisingBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.parseData
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.dialog.InfoDialog
import com.beldera.app.v.login.activity.LoginAccountActivity
import com.beldera.app.v.main.activity.MainActivity
import com.gyf.immersionbar.ImmersionBar
import android.content.Intent

class AdvertisingActivity : BaseActivity<ActivityAdvertisingBinding>() {
    override fun initViews() {
        // The immersion bar is reset before the window flags below are changed.
        ImmersionBar.with(this).reset().init()
        // Android 9.0 适配刘海屏
        val lp = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, SHORT_EDGES lets the content draw into the display cutout area,
            // and the constant does not exist on older versions.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Changing lp alone does not update the window, so the params are assigned back to apply
        // the cutout mode.
        window.attributes = lp
        // 隐藏系统栏
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Hides both the status bar and the navigation bar.
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun loadData() {
        super.loadData()
        mViewModel.getAppConfig()
    }

    /**
     * The activity-scoped ViewModel is created on first access, which happens in loadData, and it
     * survives configuration changes.
     */
    private val mViewModel by viewModels<MainViewModel>()

    override fun initObserve() {
        // A retry from the dialog posts into the same LiveData, so each new result runs this
        // handler again.
        mViewModel.appConfigLiveData.observe(this) { result ->
            result.parseData {
                success {
                    // This must be set before loadSplashAd, which reads the ad ids from
                    // AppAdConfig.
                    AppAdConfig.config = it
                    // 加载配置完成后再请求广告
                    loadSplashAd()
                }
                error { _, _ ->
                    toastShort("获取配置失败")
                    InfoDialog(this@AdvertisingActivity)
                        .setContent("获取应用配置失败，是否重新获取？", Gravity.CENTER)
                        .setCancelListener {
                            // Declining the retry closes the screen without going to login or
                            // main.
                            finish()
                        }
                        .setConfirmListener {
                            mViewModel.getAppConfig()
                        }
                        .show()
                }
            }
        }
    }

    private fun jumpNextPage() {
        //是否需要登录
        val token = SPUtils.getInstance().getString("key_token")
        val adminToken = SPUtils.getInstance().getString("shop_remote_token")
        // Both tokens are required. If either is missing or empty, the user goes to login. Either
        // way this screen closes.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(adminToken)) {
            LoginAccountActivity.start(this)
            finish()
        } else {
            startActivity(Intent(this@AdvertisingActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Navigation only happens from the ad callbacks, so a listener that never fires leaves the
     * user on this screen.
     */
    private fun loadSplashAd() {
        //初始化配置
        MobSdk.instance.initSdk(
            application = this,
            appId = AppAdConfig.adAppId,
            appKey = AppAdConfig.adAppKey,
            isDebug = false
        )
        //加载开屏广告
        MobSdk.instance.loadSplashAd(context = this
            , splashAdId = AppAdConfig.splashAdId
            , splashContainer = dataBinding.splashContainer
            , adListener = object : SplashAdListener {
                // A successful load does not navigate; the user moves on when the ad is closed.
                override fun onAdLoadSuccess() {
                }

                override fun onAdLoadFail() {
                    // A failed load routes onward straight away so the user is not stuck on a
                    // blank container.
                    jumpNextPage()
                }

                override fun onAdClose() {
                    jumpNextPage()
                }

                // Clicks do not navigate; only close or failure leave this screen.
                override fun onAdClick() {

                }
            })
    }
}
