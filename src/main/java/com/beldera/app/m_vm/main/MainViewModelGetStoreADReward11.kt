package com.beldera.app.m_vm.main

import com.beldera.app.data.mine.StoreADRewardData
import com.beldera.app.net.BaseResp

/**
 * 领取广告奖励金币
 */
fun MainViewModel.getStoreADReward(resp: BaseResp<StoreADRewardData>) {
    // The reward response is stored unchecked; observers decide whether the claim succeeded.
    redPacketGet.value = resp
}
