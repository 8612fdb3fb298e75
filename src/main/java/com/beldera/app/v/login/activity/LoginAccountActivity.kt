/*
 * Runs the login screen, offering phone-and-password login and WeChat login, each allowed only
 * while its agreement checkbox is selected. Both paths send their request through LoginViewModel
 * and arrive at doGetLoginData. That step stores the tokens and asks for user info, and
 * doGetUserInfoData then stores the user and opens MainActivity. A loading dialog opens before the
 * login request and stays open until the user-info reply or a login error closes it. The channel
 * inviteCode comes from the install trace and goes into either login request.
 */
package com.beldera.app.v.login.activity

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.Gravity
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.data.login.LoginData
import com.beldera.app.data.login.YiBaoChengData
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.data.user.UserData
import com.beldera.app.databinding.ActivityLoginAccountBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.SuccessResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils.doClickDelay
import com.beldera.app.utils.loadImage
import com.beldera.app.utils.showPrivacyContent
import com.beldera.app.utils.toastShort
import com.beldera.app.utils.visible
import com.beldera.app.utils.WechatUtils
import com.beldera.app.v.main.activity.MainActivity
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 手机号账号登录页面
 */
class LoginAccountActivity : BaseActivity<ActivityLoginAccountBinding>(2) {

    private val loginViewModel by viewModels<LoginViewModel>()
    private val mainViewModel by viewModels<MainViewModel>()
    /**
     * Stays empty until the install trace reports. Requests send only the text after the last "=",
     * so "ch=abc" sends "abc", "a=b=c" sends "c", and a value with no "=" sends an empty string.
     */
    private var inviteCode: String = ""

    override fun initExtras() {
        // The callback is asynchronous, so a login started before it returns is sent with an empty
        // invite code.
        ShareTrace.getInstallTrace(object : ShareTraceInstallListener {
            override fun onInstall(appData: AppData) {
                LogUtils.e(appData.toString())
                //得到渠道参数
                inviteCode = appData.paramsData ?: ""
            }

            override fun onError(code: Int, msg: String) {
                LogUtils.e("Get install trace info error. code=$code,msg=$msg")
            }
        })
    }

    override fun initViews() {
        dataBinding.ivIcon.loadImage(R.mipmap.ic_launcher, 20)

        // A config already held in AppAdConfig.config is reused. Otherwise it is fetched, and the
        // reply reaches updateAppConfig through the appConfigLiveData observer.
        val cfg = AppAdConfig.config
        if (cfg == null) {
            mainViewModel.getAppConfig()
        } else {
            // Wrapping the cached config in SuccessResp lets it take the same success path as a
            // fetched reply.
            updateAppConfig(SuccessResp(cfg))
        }
    }

    override fun initObserve() {
        loginViewModel.loginResult.observe(this, Observer {
            doGetLoginData(it)
        })

        loginViewModel.userInfoLiveData.observe(this) {
            doGetUserInfoData(it)
        }

        mainViewModel.appConfigLiveData.observe(this, Observer {
            updateAppConfig(it)
        })

        // The WeChat auth code arrives on this bus key. The dialog opened when the WeChat button
        // was tapped is closed first, and an empty code stops here with nothing sent.
        LiveEventBus.get<String>("wxLogin").observe(this) {
            dismissLoadingDialog()
            val code = it!!
            if (code.isEmpty()) return@observe
            val paramsMap = HashMapNonNull().apply {
                this["code"] = code
                this["app_type"] = 1
                this["invite_code"] = if (!inviteCode.contains("=")) "" else inviteCode.split("=")
                    .last() //渠道信息
            }
            // The reply comes back on loginResult, the same stream as account login, so both paths
            // finish in doGetLoginData.
            showLoadingDialog()
            loginViewModel.wxLogin(paramsMap)
        }
    }

    private fun updateAppConfig(baseResp: BaseResp<ConfigurationInfo>) {
        // Only success is handled. On an error the cached config is not set and the reset-password
        // link keeps its layout visibility.
        baseResp.parseData {
            success {
                AppAdConfig.config = it
                dataBinding.tvPrivacy.showPrivacyContent()
                dataBinding.tvPrivacyWx.showPrivacyContent()
                // The reset-password link is shown only when smsStatus is exactly "1".
                dataBinding.tvResetPassword.visible(it.smsStatus == "1")
            }
        }
    }

    override fun initListener() {
        super.initListener()
        // There are two agreement states: ivSelect for account login and ivWxLogin, and ivSelectWx
        // for flWxLogin. Tapping either the icon or its row flips the same state.
        dataBinding.ivSelect.doClickDelay {
            dataBinding.ivSelect.isSelected = !dataBinding.ivSelect.isSelected
        }
        dataBinding.llSelect.doClickDelay {
            dataBinding.ivSelect.isSelected = !dataBinding.ivSelect.isSelected
        }
        dataBinding.ivSelectWx.doClickDelay {
            dataBinding.ivSelectWx.isSelected = !dataBinding.ivSelectWx.isSelected
        }
        dataBinding.llSelectWx.doClickDelay {
            dataBinding.ivSelectWx.isSelected = !dataBinding.ivSelectWx.isSelected
        }
        dataBinding.tvRegister.doClickDelay {
            RegisterActivity.start(this)
        }
        dataBinding.tvResetPassword.doClickDelay {
            ResetPasswordActivity.start(this)
        }
        // The selected state means the password is currently shown. The old state picks the new
        // input type before it is flipped, so selected switches back to hidden and unselected
        // switches to visible.
        dataBinding.ivPswVisibility.doClickDelay {
            dataBinding.etPsw.inputType = if (dataBinding.ivPswVisibility.isSelected)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            dataBinding.ivPswVisibility.isSelected = !dataBinding.ivPswVisibility.isSelected
        }
        dataBinding.tvLogin.doClickDelay {
            accountLogin()
        }
        // Uses a 2000 ms click delay. This button checks ivSelect, while flWxLogin below checks
        // ivSelectWx.
        dataBinding.ivWxLogin.doClickDelay(2000) {
            if (!dataBinding.ivSelect.isSelected) {
                val toast = Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.app_privacy_policy_info),
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return@doClickDelay
            }

            showLoadingDialog()
            // The loading dialog stays open until the wxLogin event arrives.
            WechatUtils(this).toLogin()
        }
        dataBinding.flWxLogin.doClickDelay(2000) {
            if (!dataBinding.ivSelectWx.isSelected) {
                val toast = Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.app_privacy_policy_info),
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return@doClickDelay
            }

            showLoadingDialog()
            WechatUtils(this).toLogin()
        }
    }

    /**
     * The checks run in order: agreement, then non-empty phone, then a password of 6 to 20
     * characters inclusive. For example, 5 characters is rejected and 20 is accepted. Each failure
     * shows a toast and returns before the dialog opens.
     */
    private fun accountLogin() {
        if (!dataBinding.ivSelect.isSelected) {
            toastShort(getString(R.string.app_privacy_policy_info))
            return
        }

        val phone = dataBinding.etPhone.text.toString()
        if (phone.isEmpty()) {
            toastShort(getString(R.string.login_input_phone))
            return
        }
        val psw = dataBinding.etPsw.text.toString()
        if (psw.length < 6 || psw.length > 20) {
            toastShort(getString(R.string.login_input_psw))
            return
        }

        showLoadingDialog()
        val paramsMap = HashMapNonNull().apply {
            this["loginname"] = phone
            this["password"] = psw
            this["invite_code"] = if (!inviteCode.contains("=")) "" else inviteCode.split("=")
                .last() //渠道信息
        }
        loginViewModel.login(paramsMap)
    }

    /**
     * On success the login token is stored, and the yibaocheng JSON string is parsed to store a
     * second token under shop_remote_token. On error the dialog is closed here, because no
     * user-info request follows.
     */
    private fun doGetLoginData(baseResp: BaseResp<LoginData>) {
        baseResp.parseData {
            success {
                SPUtils.getInstance().put("key_token", it.token)
                val yibaoData = Gson().fromJson(it.yibaocheng, YiBaoChengData::class.java)
                SPUtils.getInstance().put("shop_remote_token", yibaoData.token)

                // The loading dialog stays open through this request and is closed in
                // doGetUserInfoData.
                loginViewModel.getUserInfo()
            }
            error { status, msg ->
                dismissLoadingDialog()
                toastShort(msg)
            }
        }
    }

    /**
     * The dialog is closed before parsing, so it ends on both success and error.
     */
    private fun doGetUserInfoData(baseResp: BaseResp<UserData>) {
        dismissLoadingDialog()
        baseResp.parseData {
            success {
                AppApplication.userData = it
                SPUtils.getInstance().put("key_userId", it.uid)
                toastShort(getString(R.string.toast_login_success))
                startActivity(Intent(this@LoginAccountActivity, MainActivity::class.java))
                // Finishing removes the login screen, so Back from MainActivity does not return
                // here.
                finish()
            }
            error { status, msg ->
                toastShort(msg)
            }
        }
    }


    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Starts this screen from any Context with a plain intent that carries no extras.
            context.startActivity(Intent(context, LoginAccountActivity::class.java))
        }
    }
}
