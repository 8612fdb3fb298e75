package com.beldera.app.m_vm.main

import com.beldera.app.net.BaseResp

/**
 * 点击领取提现红包 并提现
 */
fun MainViewModel.successWithDraw(resp: BaseResp<String>) {
    // The result of the combined claim-and-withdraw call is stored as received.
    successWithDraw.value = resp
}
