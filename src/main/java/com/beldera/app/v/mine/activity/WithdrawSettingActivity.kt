/*
 * Shows and edits the payout accounts a user can withdraw to: bank card, Alipay and WeChat.
 * loadData asks MainViewModel for the current settings. Their observer fills the Alipay fields and
 * shows or hides sections by the open flags. The save buttons check their inputs, show a loading
 * dialog and send a parameter map to MainViewModel. WeChat binding first gets an authorization
 * code through the "wxLogin" event bus key, then sends it to LoginViewModel.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.activity.viewModels
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.R
import com.beldera.app.data.mine.WithdrawSettingInfo
import com.beldera.app.databinding.ActivityWhithdrawSettingBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils.doClickDelay
import com.beldera.app.utils.gone
import com.beldera.app.utils.toastShort
import com.beldera.app.utils.WechatUtils
import com.jeremyliao.liveeventbus.LiveEventBus

class WithdrawSettingActivity: BaseTitleActivity<ActivityWhithdrawSettingBinding>() {

    companion object{
        /**
         * Static so Java callers can launch the screen; it takes no extras, matching the empty
         * initExtras.
         */
        @JvmStatic
        fun start(context: Context){
            context.startActivity(Intent(context,WithdrawSettingActivity::class.java))
        }
    }

    private val mainViewModel:MainViewModel by viewModels()

    private val loginViewModel:LoginViewModel by viewModels()

    override fun initTitle() {
        super.initTitle()
        setTitleVisible(getString(R.string.withdraw_bind_account))
    }

    override fun initExtras() {

    }

    override fun initViews() {
    }

    override fun initObserve() {
        mainViewModel.withdrawSettingLiveData.observe(this,::doGetWithdrawSettingData)
        mainViewModel.updateWithdrawSettingResult.observe(this,::doGetUpdateWithdrawSettingData)

        // Any emitted value is treated as success; the payload is not inspected before toasting
        // and finishing.
        loginViewModel.wechatBindingResult.observe(this){
            toastShort(getString(R.string.toast_bind_success))
            finish()
        }
    }

    override fun initListener() {
        super.initListener()

        // Fields are checked in the order name, card number, bank, branch, and only the first
        // empty one is reported, so one click shows at most one toast.
        dataBinding.tvSaveBank.doClickDelay{
            val userName = dataBinding.etBankUserName.text.toString()

            val account = dataBinding.etBankAccount.text.toString()

            val bank = dataBinding.etBankName.text.toString()

            val subBank = dataBinding.etBankSubName.text.toString()

            if(TextUtils.isEmpty(userName)){
                toastShort("请输入持卡人姓名")
                return@doClickDelay
            }
            if(TextUtils.isEmpty(account)){
                toastShort("请输入银行卡卡号")
                return@doClickDelay
            }

            if(TextUtils.isEmpty(bank)){
                toastShort("请输入银行名称")
                return@doClickDelay
            }
            if(TextUtils.isEmpty(subBank)){
                toastShort("请输入银行支行名称")
                return@doClickDelay
            }
            // The dialog stays up until an observer calls dismissLoadingDialog.
            showLoadingDialog()
            mainViewModel.bindBankCard(HashMapNonNull().apply {
                put("bank", bank)
                put("sub_branch", subBank)
                put("card_number", account)
                put("realname", userName)
            })
     }

        dataBinding.tvSaveZfb.doClickDelay{
            val name = dataBinding.etZfbName.text.toString()
            if(TextUtils.isEmpty(name)){
                toastShort(getString(R.string.withdraw_zfb_name_input_label))
                return@doClickDelay
            }

            val account = dataBinding.etZfbAccount.text.toString()

            if(account.isEmpty()){
                toastShort(getString(R.string.withdraw_zfb_account_input_label))
                return@doClickDelay
            }

            showLoadingDialog()

            mainViewModel.bindAlipay(HashMapNonNull().apply {
                put("account", account)
                put("account_name", name)
            })
        }

        // Only starts authorization; the code arrives later through the wxLogin listener below.
        dataBinding.tvWX.doClickDelay{
            //微信登录授权
            WechatUtils(this).toLogin()
        }

        LiveEventBus.get<String>("wxLogin").observe(this){
            // An empty code is taken as the user cancelling authorization, so no bind request is
            // sent.
            if(it.isEmpty()){
                toastShort(getString(R.string.toast_bind_cancel))
                return@observe
            }
            loginViewModel.bindWechat(HashMapNonNull().apply {
                put("code", it)
            })
        }
    }

    override fun loadData() {
        super.loadData()
        // The response is delivered to doGetWithdrawSettingData.
        mainViewModel.getWithdrawSetting()
    }

    /**
     * No error branch is given, so only a success result changes the views.
     */
    private fun doGetWithdrawSettingData(resp : BaseResp<WithdrawSettingInfo>){
        dismissLoadingDialog()

        parseData(resp){
            success {
                dataBinding.etZfbName.setText(it.alipay.name)
                dataBinding.etZfbAccount.setText(it.alipay.account)
                // A flag of 1 means the channel is open; any other value, e.g. 0, passes true to
                // gone for that section.
                dataBinding.clBindAlipayCount.gone(it.is_open_alipay!=1)
                dataBinding.clBindWX.gone(it.is_open_weixin!=1)
            }
        }
    }

    private fun doGetUpdateWithdrawSettingData(resp : BaseResp<Any>){
            // Dismissed before parsing so the dialog closes whichever branch parseData takes.
            dismissLoadingDialog()
        parseData(resp){
                // The server message is shown and the screen stays open so the user can retry.
                error { code,msg ->
                   toastShort(msg)
                }

                // A successful bind carries no body, so it is handled under empty rather than
                // success.
                empty {
                    toastShort(getString(R.string.toast_bind_success))
                    finish()
                }
            }
    }
}
