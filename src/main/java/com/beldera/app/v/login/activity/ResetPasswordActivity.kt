/*
 * Password reset screen where the user first requests an SMS code for a phone number, then submits
 * the phone, a new password typed twice and the code. Each click goes through
 * ClickDelayUtils.doClickDelay, and each request goes through LoginViewModel. A loading dialog is
 * shown before each request and dismissed in the observer of verificationCodeResponse or
 * resetPasswordResult. A successfully sent code starts a 60-second countdown on the send button,
 * which onDestroy cancels, and a successful reset shows a toast and closes the screen.
 */
package com.beldera.app.v.login.activity

import android.content.Context
import android.content.Intent
import android.text.InputType
import androidx.activity.viewModels
import com.blankj.utilcode.util.RegexUtils
import com.beldera.app.R
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivityResetPasswordBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.CodeCountDownTimer
import com.beldera.app.utils.toastShort
import com.gyf.immersionbar.ImmersionBar

//重置密码
class ResetPasswordActivity : BaseActivity<ActivityResetPasswordBinding>(2) {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ResetPasswordActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val loginViewModel: LoginViewModel by viewModels()
    /**
     * Null until the first successfully sent code; a later success assigns a new timer.
     */
    var countDownTimer: CodeCountDownTimer? = null

    override fun initViews() {
        ImmersionBar.with(this).titleBarMarginTop(dataBinding.includeToolbar.toolbar).init()
        dataBinding.includeToolbar.publicIvBack.setOnClickListener {
            finish()
        }
        dataBinding.includeToolbar.publicTvTitle.text = getString(R.string.login_reset_pwd)
    }

    override fun initObserve() {
        // Both observers assert the emitted response with !!, so a null value throws.
        loginViewModel.verificationCodeResponse.observe(this) { response ->
            doGetSendPhoneCodeData(response!!)
        }
        loginViewModel.resetPasswordResult.observe(this) { response ->
            dismissLoadingDialog()
            // The reset counts as successful in the empty branch; the error branch only toasts the
            // server message and keeps the screen open.
            response!!.parseData {   // 扩展函数
                empty {
                    toastShort(getString(R.string.toast_reset_pwd_success))
                    finish()
                }
                error { code, msg ->
                    toastShort(msg)
                }
            }
        }
    }

    override fun initListener() {
        super.initListener()
        //是否显示密码
        ClickDelayUtils.doClickDelay(dataBinding.ivPswVisibility) {
            //是否选中，选中的时候为明文显示，否则反之
            dataBinding.etPsw.inputType =
                if (dataBinding.ivPswVisibility.isSelected) InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            dataBinding.ivPswVisibility.isSelected = !dataBinding.ivPswVisibility.isSelected
        }
        ClickDelayUtils.doClickDelay(dataBinding.ivPswVisibility2) {
            //是否选中，选中的时候为明文显示，否则反之
            dataBinding.etPsw2.inputType =
                if (dataBinding.ivPswVisibility2.isSelected) InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            dataBinding.ivPswVisibility2.isSelected = !dataBinding.ivPswVisibility2.isSelected
        }

        //确认重置按钮
        ClickDelayUtils.doClickDelay(dataBinding.tvLogin) {
            doClickResetPassword()
        }
        //发送短信
        ClickDelayUtils.doClickDelay(dataBinding.tvSend) {
            // Sending a code uses RegexUtils.isMobileSimple, while the reset submit checks only
            // that the phone has 11 characters.
            if (!RegexUtils.isMobileSimple(dataBinding.etPhone.text)) {
                toastShort(getString(R.string.toast_phone_number_format_error))
            } else {
                showLoadingDialog()
                loginViewModel.sendVerificationCode(dataBinding.etPhone.text.toString())
            }
        }
    }

    //重置密码
    private fun doClickResetPassword() {
        val phone = dataBinding.etPhone.text.toString()
        // The checks run in order and stop at the first failure with a toast; for example, an
        // 11-character phone with a 5-character password stops at the password toast and sends no
        // request.
        if (phone.length != 11) {
            toastShort(resources.getString(R.string.login_input_phone))
            return
        }
        val pwd: String = dataBinding.etPsw.text.toString()
        // The allowed password length is 6 to 20 characters inclusive.
        if (pwd.length < 6 || pwd.length > 20) {
            toastShort(resources.getString(R.string.login_input_psw))
            return
        }
        val pwd2: String = dataBinding.etPsw2.text.toString()
        if (pwd2 != pwd) {
            toastShort(getString(R.string.toast_pwd_input_no_match))
            return
        }
        val code = dataBinding.etCode.text.toString()
        if (code.isEmpty()) {
            toastShort(resources.getString(R.string.login_input_code))
            return
        }
        // This dialog is dismissed by the resetPasswordResult observer.
        showLoadingDialog()
        //重置密码接口
        val map = HashMapNonNull()
        // By this point new_pwd2 always equals new_pwd, because the match check above passed.
        map["mobile"] = phone
        map["new_pwd"] = pwd
        map["new_pwd2"] = pwd2
        map["code"] = code
        loginViewModel.resetPwd(map)
    }

    // 获取短信验证码
    private fun doGetSendPhoneCodeData(response: BaseResp<*>) {
        dismissLoadingDialog()
        response.parseData {   // 扩展函数
            empty {
                // Counts down 60000 ms in 1000 ms ticks, with tvSend as the view the timer
                // receives.
                countDownTimer = CodeCountDownTimer(
                    60000, 1000, dataBinding.tvSend
                )
                countDownTimer?.start()
            }
            error { code, msg ->
                toastShort(msg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown when the screen is destroyed, if a code was ever sent
        // successfully.
        countDownTimer?.cancel()
    }

    /**
     * Nothing is read from the intent, since start passes no extras.
     */
    override fun initExtras() {
    }

}
