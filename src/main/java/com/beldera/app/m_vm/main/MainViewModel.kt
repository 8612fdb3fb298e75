/*
 * Exposes the main screens' requests as LiveData. Each public method builds a HashMapNonNull of
 * parameters and asks the shared mainManager for the matching Flow. It collects that flow in
 * viewModelScope and writes the one BaseResp it yields into a LiveData that fragments observe;
 * parsing is left to those observers. Repeated calls start separate requests, and the one that
 * finishes last sets the value.
 */
package com.beldera.app.m_vm.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldera.app.data.mine.AdOrderInfo
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.data.mine.NovelInfo
import com.beldera.app.data.mine.StoreADRewardData
import com.beldera.app.data.mine.VipLevelInfo
import com.beldera.app.data.mine.WithdrawData
import com.beldera.app.data.mine.WithdrawInfo
import com.beldera.app.data.mine.WithdrawSettingInfo
import com.beldera.app.data.mine.WxPayOrder
import com.beldera.app.data.user.UserData
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.ListData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File

/**
 * Keeps no state besides its LiveData fields; every request result reaches the UI only through
 * them.
 */
class MainViewModel : ViewModel() {

    val appConfigLiveData = MutableLiveData<BaseResp<ConfigurationInfo>>()
    val userInfoLiveData = MutableLiveData<BaseResp<UserData>>()
    val taskFragmentUserInfoLiveData = MutableLiveData<BaseResp<UserData>>()
    val mineFragmentUserInfoLiveData = MutableLiveData<BaseResp<UserData>>()
    val vipLevelInfoLiveData = MutableLiveData<BaseResp<VipLevelInfo>>()
    /**
     * Each createOrder call sets only one of createWxPayOrder and createAliPayOrder, chosen by
     * payWay.
     */
    val createWxPayOrder = MutableLiveData<BaseResp<WxPayOrder>>()
    val createAliPayOrder = MutableLiveData<BaseResp<String>>()
    val waitWithDrawLiveData = MutableLiveData<BaseResp<ListData<WithdrawData>>>()
    val successWithDraw = MutableLiveData<BaseResp<String>>()
    val withdrawListLiveData = MutableLiveData<BaseResp<WithdrawInfo>>()
    val applyWithdrawLiveData = MutableLiveData<BaseResp<Any>>()
    val withdrawSettingLiveData = MutableLiveData<BaseResp<WithdrawSettingInfo>>()
    /**
     * Set by both bindBankCard and bindAlipay, so an observer sees the result of whichever bind
     * finished last.
     */
    val updateWithdrawSettingResult = MutableLiveData<BaseResp<Any>>()
    val updateUserInfoLiveData = MutableLiveData<BaseResp<HashMapNonNull>>()
    val novelSettingLiveData = MutableLiveData<BaseResp<NovelInfo>>()
    val adOrderInfoLiveData = MutableLiveData<BaseResp<AdOrderInfo>>()
    val redPacketGet = MutableLiveData<BaseResp<StoreADRewardData>>()

    /** 在 viewModelScope 中收集请求结果（主线程） */
    private fun <T> Flow<T>.collectIn(block: (T) -> Unit) {
        // Launches a new coroutine per call, so each request runs independently and is cancelled
        // with viewModelScope when the view model is cleared.
        viewModelScope.launch { collect { block(it) } }
    }

    /**
     * 获取配置
     */
    fun getAppConfig() {
        // Every call fetches again; nothing is cached here.
        mainManager.getAppConfig().collectIn { resp ->
            // The response is stored as received, without checking it, so observers must handle error
            // results themselves.
            appConfigLiveData.value = resp
        }
    }

    /**
     * 获取个人信息
     */
    fun getUserInfo() {
        // Observers of all three fire on every call, even if only one screen asked for the
        // refresh.
        mainManager.getUserInfo().collectIn { resp ->
            // The same response goes to three holders so that the main screen and the task and mine
            // fragments each receive it from their own source.
            userInfoLiveData.value = resp
            taskFragmentUserInfoLiveData.value = resp
            mineFragmentUserInfoLiveData.value = resp
        }
    }

    /**
     * 获取小说配置
     */
    fun getNovel() {
        mainManager.getNovel().collectIn { resp ->
            // The full response is passed on unchanged, not just its data.
            novelSettingLiveData.value = resp
        }
    }

    /**
     * 获取会员等级列表
     */
    fun getVipLevelList() {
        mainManager.getVipLevelList().collectIn { resp ->
            // The response is stored as received, without checking it.
            vipLevelInfoLiveData.value = resp
        }
    }

    /**
     * 会员下单，payWay 为 "wxpay" 或 "alipay"
     */
    fun createOrder(payWay: String, levelId: String) {
        val map = HashMapNonNull()
        // Both keys are sent whichever order type is created.
        map["pay_way"] = payWay
        map["level_id"] = levelId
        // Only the exact string "wxpay" takes the WeChat path; any other value, such as "alipay"
        // or "", requests an Alipay order.
        if (payWay == "wxpay") {
            // Inside this lambda createWxPayOrder is the LiveData field, not the MainManager
            // method.
            mainManager.createWxPayOrder(map).collectIn { createWxPayOrder.value = it }
        } else {
            mainManager.createAliPayOrder(map).collectIn { createAliPayOrder.value = it }
        }
    }

    /**
     * 获取是否有待领取的提现红包
     */
    fun getWaitWithDraw() {
        mainManager.getWaitWithDraw().collectIn { resp ->
            // An empty list is passed on as is; observers decide whether anything is waiting.
            waitWithDrawLiveData.value = resp

        }
    }

    /**
     * 点击领取提现红包 并提现
     */
    fun successWithDraw(withdrawId: Int) {
        val map = HashMapNonNull()
        // Stored as an Int, so the JSON body carries a number rather than a string.
        map["id"] = withdrawId
        mainManager.successWithDraw(map).collectIn { resp ->
            // The result of the combined claim-and-withdraw call is stored as received.
            successWithDraw.value = resp
        }
    }

    /**
     * 获取可提现金额列表
     */
    fun getWithdrawList() {
        mainManager.getWithdrawList().collectIn { resp ->
            // The response is stored unchecked for the observers of the amount list.
            withdrawListLiveData.value = resp
        }
    }

    /**
     * 提现申请，type 为 bank / alipay / weixin
     */
    fun applyWithdraw(money: String?, type: String) {
        val map = HashMapNonNull()
        // A null amount is sent as an empty string, so the money key is always present in the
        // request.
        map["money"] = money ?: ""
        map["type"] = type
        // The result lands in applyWithdrawLiveData unparsed, whether it succeeded or failed.
        mainManager.applyWithdraw(map).collectIn { applyWithdrawLiveData.value = it }
    }

    /**
     * 获取提现参数
     */
    fun getWithdrawSetting() {
        mainManager.getWithdrawSetting().collectIn { resp ->
            // The response is stored as received; observers read the withdrawal parameters from it.
            withdrawSettingLiveData.value = resp
        }
    }

    /**
     * 绑定银行卡
     */
    fun bindBankCard(map: HashMapNonNull) {
        mainManager.bindBankCard(map).collectIn { updateWithdrawSettingResult.value = it }
    }

    /**
     * 绑定支付宝
     */
    fun bindAlipay(map: HashMapNonNull) {
        mainManager.bindAlipay(map).collectIn { updateWithdrawSettingResult.value = it }
    }

    /**
     * 修改昵称、手机号、密码或头像（头像以文件上传）
     */
    fun updateUserInfo(
        nickname: String? = null,
        avatarPath: String? = null,
        newPhoneCode: String? = null,
        oldPwd: String? = null,
        newPwd: String? = null
    ) {
        val map = HashMapNonNull()
        // Only non-null arguments become keys; for example, updateUserInfo(nickname = "A") sends
        // just nickname and no avatar part.
        nickname?.let { map["nickname"] = it }
        newPhoneCode?.let { map["mobile"] = it }
        oldPwd?.let { map["old_pwd"] = it }
        newPwd?.let { map["new_pwd"] = it }
        // A null avatarPath passes a null File, so no avatar part is sent.
        mainManager.updateUserInfo(map, avatarPath?.let { File(it) })
            .collectIn { updateUserInfoLiveData.value = it }
    }

    /**
     * 创建广告订单
     */
    fun createAdOrder(signType: String, taskId: String) {
        val map = HashMapNonNull()
        map["sign_type"] = signType
        // The reward request below sends the same two keys.
        map["task_id"] = taskId
        mainManager.createAdOrder(map).collectIn { adOrderInfoLiveData.value = it }
    }

    /**
     * 领取广告奖励金币
     */
    fun getStoreADReward(signType: String, taskId: String) {
        val map = HashMapNonNull()
        map["sign_type"] = signType
        map["task_id"] = taskId
        mainManager.getStoreADReward(map).collectIn { resp ->
            // The reward response is stored unchecked; observers decide whether the claim succeeded.
            redPacketGet.value = resp
        }
    }

    /**
     * 解锁章节单广告上报
     */
    fun updateAdOrder(orderNo: String?, sdkType: String, sdkName: String, oaid: String) {
        val map = HashMapNonNull()
        // A null order number is sent as an empty string, as applyWithdraw does with money.
        map["order_no"] = orderNo ?: ""
        map["sdk_type"] = sdkType
        map["sdk_name"] = sdkName
        map["oaid"] = oaid
        mainManager.updateAdOrder(map).collectIn {
            // 上报结果不做处理
        }
    }

    /**
     * 查询广告订单ecpm
     */
    fun getAdOrderEcpm(orderSn: String) {
        // Runs in viewModelScope, so the request is cancelled if the view model is cleared before it
        // completes.
        viewModelScope.launch {
            // Unlike the other methods, this one collects directly inside its own launch instead
            // of using collectIn; it still makes a single request.
            val map = HashMapNonNull()
            // Uses the key order_no, the same key updateAdOrder uses for its order number.
            map["order_no"] = orderSn

            // Every emitted value is ignored; the call is made only for the request itself.
            mainManager.getAdOrderEcpm(map).collectLatest {
            }

        }
    }
}

/**
 * Extension properties have no backing field, so this one top-level lazy is shared: every
 * MainViewModel gets the same MainManager, created on first access.
 */
val MainViewModel.mainManager: MainManager by lazy { MainManager() }
