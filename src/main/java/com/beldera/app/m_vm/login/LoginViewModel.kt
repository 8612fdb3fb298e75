/*
 * Holds one LiveData per login-related request and fills it from ApiClient.request. Each public
 * method builds or forwards a parameter map and starts the request flow in viewModelScope. It then
 * writes the single BaseResp that flow yields, success or failure, to the matching LiveData. Calls
 * are independent: repeating one launches another request, and whichever finishes last sets the
 * value.
 */
package com.beldera.app.m_vm.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldera.app.data.login.LoginData
import com.beldera.app.data.user.UserData
import com.beldera.app.net.ApiClient.request
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * 登录、注册、验证码、重置密码、绑定微信和邀请人
 */
class LoginViewModel : ViewModel() {

    /**
     * Shared by login and wxLogin, so observers cannot tell which of the two produced a result.
     */
    val loginResult = MutableLiveData<BaseResp<LoginData>>()
    val userInfoLiveData = MutableLiveData<BaseResp<UserData>>()
    val registerLiveData = MutableLiveData<BaseResp<Any>>()
    val verificationCodeResponse = MutableLiveData<BaseResp<Any>>()
    val resetPasswordResult = MutableLiveData<BaseResp<Any>>()
    val wechatBindingResult = MutableLiveData<BaseResp<Any>>()
    val bindAgentData = MutableLiveData<BaseResp<Any>>()

    /** 在 viewModelScope 中收集请求结果，交给对应的 LiveData（主线程） */
    private fun <T> Flow<T>.collectInto(liveData: MutableLiveData<T>) {
        // Each call launches its own coroutine; if the view model is cleared first, the coroutine
        // is cancelled and the LiveData receives nothing.
        viewModelScope.launch { collect { liveData.value = it } }
    }

    /** 账号登录：loginname、password、invite_code */
    fun login(map: HashMapNonNull) = request { login(map) }.collectInto(loginResult)

    /** 微信登录：code、app_type、invite_code */
    fun wxLogin(map: HashMapNonNull) = request { wxLogin(map) }.collectInto(loginResult)

    fun getUserInfo() = request { getUserInfo() }.collectInto(userInfoLiveData)

    fun register(map: HashMapNonNull) = request { register(map) }.collectInto(registerLiveData)

    fun sendVerificationCode(phone: String) {
        val map = HashMapNonNull()
        map["mobile"] = phone
        request { sendVerificationCode(map) }.collectInto(verificationCodeResponse)
    }

    fun resetPwd(map: HashMapNonNull) = request { resetPwd(map) }.collectInto(resetPasswordResult)

    fun bindWechat(map: HashMapNonNull) = request { bindWechat(map) }.collectInto(wechatBindingResult)

    fun bindAgent(inviteCode: String) {
        val map = HashMapNonNull()
        map["invite_code"] = inviteCode
        request { bindAgent(map) }.collectInto(bindAgentData)
    }
}
