package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.net.BaseResp

/**
 * 获取配置
 */
fun MainViewModel.getAppConfig(resp: BaseResp<ConfigurationInfo>) {
    // The response is stored as received, without checking it, so observers must handle error
    // results themselves.
    appConfigLiveData.value = resp
}
