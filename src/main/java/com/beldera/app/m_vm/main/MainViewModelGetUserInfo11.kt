package com.beldera.app.m_vm.main

import com.beldera.app.data.user.UserData
import com.beldera.app.net.BaseResp

/**
 * 获取个人信息
 */
fun MainViewModel.getUserInfo(resp: BaseResp<UserData>) {
    // The same response goes to three holders so that the main screen and the task and mine
    // fragments each receive it from their own source.
    userInfoLiveData.value = resp
    taskFragmentUserInfoLiveData.value = resp
    mineFragmentUserInfoLiveData.value = resp
}
