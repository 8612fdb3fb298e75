package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.WithdrawSettingInfo
import com.beldera.app.net.BaseResp

/**
 * 获取提现参数
 */
fun MainViewModel.getWithdrawSetting(resp: BaseResp<WithdrawSettingInfo>) {
    // The response is stored as received; observers read the withdrawal parameters from it.
    withdrawSettingLiveData.value = resp
}
