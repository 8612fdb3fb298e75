package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.NovelInfo
import com.beldera.app.net.BaseResp

/**
 * 获取小说配置
 */
fun MainViewModel.getNovel(resp: BaseResp<NovelInfo>) {
    // The full response is passed on unchanged, not just its data.
    novelSettingLiveData.value = resp
}
