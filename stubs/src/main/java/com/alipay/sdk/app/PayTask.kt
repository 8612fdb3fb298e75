// Stand-in for the Alipay SDK's PayTask: there is no Alipay app here, so payV2 answers unpaid (resultStatus 6001,
// user cancelled).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * Ignores orderInfo and showLoading; the real call pays the given order.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf("resultStatus" to "6001")
}
