/*
 * Starts an Alipay payment for an order string and reports its status. The SDK call runs on the IO
 * dispatcher, and PayResult reads the map it returns. A toast is shown for three known statuses,
 * and the status is then passed to the handler.
 */
package com.beldera.app.utils

import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.LogUtils
import com.beldera.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ComponentActivity.startAliPay(
    payOrder: String,
    payResultHandler: (String) -> Unit
) {
    lifecycleScope.launch {
        val payMap = withContext(Dispatchers.IO) {
            // A null result becomes an empty map, so PayResult always gets a map.
            PayTask(this@startAliPay).payV2(payOrder, true) ?: emptyMap()
        }
        val result = PayResult(payMap)
        LogUtils.e(result.toString())
        val payStatus = result.payStatus()
        // Any other status shows no toast but still reaches payResultHandler.
        when(payStatus){
            "success" -> toastShort(getString(R.string.toast_pay_success))
            "cancel" -> toastShort(getString(R.string.toast_pay_cancel))
            "fail" -> toastShort(getString(R.string.toast_pay_fail))
        }
        payResultHandler(payStatus)
    }
}
