package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.WithdrawData
import com.beldera.app.net.BaseResp
import com.beldera.app.net.ListData

/**
 * 获取是否有待领取的提现红包
 */
fun MainViewModel.getWaitWithDraw(resp: BaseResp<ListData<WithdrawData>>) {
    // An empty list is passed on as is; observers decide whether anything is waiting.
    waitWithDrawLiveData.value = resp

}
