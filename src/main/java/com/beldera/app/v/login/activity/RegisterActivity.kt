/*
 * Registration screen that collects a phone number, a password typed twice, an SMS code and an
 * invite code, checks them locally, then submits them through LoginViewModel. Whether the SMS code
 * row is shown and required depends on ConfigurationInfo.smsStatus, read from AppAdConfig or
 * fetched through MainViewModel when absent. LiveData observers close the loop: a successful code
 * send starts a countdown on the send button, and the register result either toasts success and
 * finishes or toasts the error message.
 */
package com.beldera.app.v.login.activity

import android.content.Context
import android.content.Intent
import android.text.InputType
import androidx.activity.viewModels
import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.R
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.databinding.ActivityRegisterBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.CodeCountDownTimer
import com.beldera.app.utils.gone
import com.beldera.app.utils.showPrivacyContent
import com.beldera.app.utils.toastShort

class RegisterActivity : BaseActivity<ActivityRegisterBinding>(2) {

    private val loginViewModel by viewModels<LoginViewModel>()
    private val mainViewModel by viewModels<MainViewModel>()
    /**
     * Stays null until AppAdConfig or appConfigLiveData supplies it; while null, doClickRegister
     * does not require an SMS code, because null?.smsStatus == "1" is false.
     */
    private var mConfigurationInfo: ConfigurationInfo? = null
    /**
     * Kept in a field so onDestroy can cancel it; each successful send assigns a new timer.
     */
    var countDownTimer: CodeCountDownTimer? = null
    /**
     * Overwritten from the invite field on each register attempt.
     */
    private var inviteCode: String = ""

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, RegisterActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun initExtras() {
        // The install trace result is only logged, on success and on error alike.
        ShareTrace.getInstallTrace(object : ShareTraceInstallListener {
            override fun onInstall(data: AppData) {
                LogUtils.e(data.toString())
            }

            override fun onError(code: Int, msg: String) {
                LogUtils.e("Get install trace info error. code=$code,msg=$msg")
            }
        })
    }

    override fun initViews() {
        mConfigurationInfo = AppAdConfig.getConfig()
        if (mConfigurationInfo == null) {
            // No cached config, so the appConfigLiveData observer applies the privacy text and the
            // code row visibility once the fetch answers.
            mainViewModel.getAppConfig()
        } else {
            dataBinding.tvPrivacy.showPrivacyContent()
            // The SMS code row is shown only when SMS verification is enabled
            dataBinding.rlCode.gone(mConfigurationInfo?.smsStatus != "1")
        }
        dataBinding.ivBack.setOnClickListener { finish() }
    }

    override fun initObserve() {
        loginViewModel.verificationCodeResponse.observe(this) { processSendPhoneCodeResult(it) }
        loginViewModel.registerLiveData.observe(this) {
            // Dismisses the dialog shown by doClickRegister before handling either outcome.
            dismissLoadingDialog()
            it.parseData {
                empty {
                    toastShort(this@RegisterActivity, getString(R.string.toast_register_success))
                    finish()
                }
                error { _, errorMsg ->
                    toastShort(this@RegisterActivity, errorMsg)
                }
            }
        }
        mainViewModel.appConfigLiveData.observe(this) {
            // If data is null, smsStatus != "1" holds, so the code row is hidden.
            mConfigurationInfo = it.data
            dataBinding.tvPrivacy.showPrivacyContent()
            dataBinding.rlCode.gone(mConfigurationInfo?.smsStatus != "1")
        }
    }

    override fun initListener() {
        super.initListener()

        with(ClickDelayUtils) {
            dataBinding.ivSelect.doClickDelay {
                // The checkbox and its row toggle the same selected state, which doClickRegister
                // requires before submitting.
                dataBinding.ivSelect.isSelected = !dataBinding.ivSelect.isSelected
            }
            dataBinding.llSelect.doClickDelay {
                dataBinding.ivSelect.isSelected = !dataBinding.ivSelect.isSelected
            }
            dataBinding.ivPswVisibility.doClickDelay {
                // Selected means the password is currently shown, so a click while selected
                // switches back to the masked type and then clears the flag; a click while
                // unselected shows plain text and sets it.
                dataBinding.etPsw.inputType =
                    if (dataBinding.ivPswVisibility.isSelected) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                dataBinding.ivPswVisibility.isSelected = !dataBinding.ivPswVisibility.isSelected
            }
            dataBinding.ivPswVisibility2.doClickDelay {
                dataBinding.etPsw2.inputType =
                    if (dataBinding.ivPswVisibility2.isSelected) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                dataBinding.ivPswVisibility2.isSelected = !dataBinding.ivPswVisibility2.isSelected
            }
            dataBinding.tvLogin.doClickDelay {
                doClickRegister()
            }
            dataBinding.tvSend.doClickDelay {
                // Rejects a malformed phone before any request; the loading dialog shown below is
                // dismissed in processSendPhoneCodeResult.
                if (!RegexUtils.isMobileSimple(
                        dataBinding.etPhone.text.toString()
                    )
                ) {
                    toastShort(this@RegisterActivity, getString(R.string.toast_phone_number_format_error))
                    return@doClickDelay
                }
                showLoadingDialog()
                loginViewModel.sendVerificationCode(dataBinding.etPhone.text.toString())
            }
        }
    }

    private fun doClickRegister() {
        if (!dataBinding.ivSelect.isSelected) {
            toastShort(this, resources.getString(R.string.app_privacy_policy_info))
            return
        }
        val phoneStr = dataBinding.etPhone.text.toString()
        if (phoneStr.isEmpty()) {
            toastShort(this, resources.getString(R.string.login_account_not_empty))
            return
        }
        val pswStr = dataBinding.etPsw.text.toString()
        // Accepts lengths 6 to 20 inclusive: 5 and 21 are both rejected.
        if (pswStr.length < 6 || pswStr.length >= 21) {
            toastShort(this, resources.getString(R.string.login_input_psw))
            return
        }
        val psw2Str = dataBinding.etPsw2.text.toString()
        if (psw2Str != pswStr) {
            toastShort(this, getString(R.string.toast_pwd_input_no_match))
            return
        }
        val codeStr = dataBinding.etCode.text.toString()
        // The code is only required when SMS verification is enabled; otherwise an empty code
        // passes.
        if (mConfigurationInfo?.smsStatus == "1" && codeStr.isEmpty()) {
            toastShort(this, resources.getString(R.string.login_input_code))
            return
        }
        inviteCode = dataBinding.aetInviteCode.text.toString()
        // The invite code is mandatory regardless of configuration.
        if (inviteCode.isEmpty()) {
            toastShort(this, resources.getString(R.string.login_input_invite_code_label_psw))
            return
        }

        showLoadingDialog()
        // The phone number is sent as both loginname and mobile, and code is sent even when empty.
        val hashMapNonNull = HashMapNonNull().apply {
            put("loginname", phoneStr)
            put("password", pswStr)
            put("pwd2", psw2Str)
            put("invite_code", inviteCode)
            put("code", codeStr)
            put("mobile", phoneStr)
        }
        loginViewModel.register(hashMapNonNull)
    }

    /**
     * Called by the verificationCodeResponse observer; an empty-data response counts as a
     * successful send.
     */
    fun processSendPhoneCodeResult(resp: BaseResp<Any>) {
        dismissLoadingDialog()
        resp.parseData {
            empty {
                // Runs 60000 ms in 1000 ms ticks, about 60 updates, driving tvSend so the send
                // button reflects the wait.
                countDownTimer = CodeCountDownTimer(60000, 1000, dataBinding.tvSend)
                countDownTimer?.start()
            }
            error { _, errorMsg ->
                toastShort(this@RegisterActivity, errorMsg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer ticks against this screen's views after destruction.
        countDownTimer?.cancel()
    }
}
