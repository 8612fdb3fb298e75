package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.VipLevelInfo
import com.beldera.app.net.BaseResp

/**
 * 获取会员等级列表
 */
fun MainViewModel.getVipLevelList(resp: BaseResp<VipLevelInfo>) {
    // The response is stored as received, without checking it.
    vipLevelInfoLiveData.value = resp
}
