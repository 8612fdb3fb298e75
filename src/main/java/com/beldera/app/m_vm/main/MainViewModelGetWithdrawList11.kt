package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.WithdrawInfo
import com.beldera.app.net.BaseResp

/**
 * 获取可提现金额列表
 */
fun MainViewModel.getWithdrawList(resp: BaseResp<WithdrawInfo>) {
    // The response is stored unchecked for the observers of the amount list.
    withdrawListLiveData.value = resp
}
