package com.beldera.app.m_vm.main

import androidx.lifecycle.viewModelScope
import com.beldera.app.net.HashMapNonNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 查询广告订单ecpm
 */
fun MainViewModel.getAdOrderEcpm(orderSn: String) {
    // Runs in viewModelScope, so the request is cancelled if the view model is cleared before it
    // completes.
    viewModelScope.launch {
        val map = HashMapNonNull()
        map["order_no"] = orderSn

        // Every emitted value is ignored; the call is made only for the request itself.
        mainManager.getAdOrderEcpm(map).collectLatest {
        }

    }
}
