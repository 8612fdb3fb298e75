// Stand-in for the Alipay SDK's PayTask: there is no Alipay app here, so payV2 answers unpaid (resultStatus 6001,
// user cancelled); only a test's own call may make it answer paid (9000).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to if (answersPaid) "9000" else "6001", "result" to "", "memo" to "")

    companion object {
        /** Test hook, never set by the app: makes payV2 answer paid. */
        @JvmField
        var answersPaid = false
    }
}
