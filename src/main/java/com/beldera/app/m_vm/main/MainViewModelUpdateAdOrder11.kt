package com.beldera.app.m_vm.main

import com.beldera.app.net.BaseResp

/**
 * 解锁章节单广告上报
 */
fun MainViewModel.updateAdOrder(resp: BaseResp<String>) {
    // 上报结果不做处理
}
