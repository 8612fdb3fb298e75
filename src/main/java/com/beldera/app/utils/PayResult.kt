/*
 * Wraps an Alipay result map into code, message and memo, and maps the code to a success, cancel
 * or fail label.
 */
package com.beldera.app.utils

data class PayResult(
    val code: String,
    val msg: String,
    val memo: String
) {
    constructor(alipayMap: Map<String, String>) : this(alipayMap["resultStatus"] ?: "0", alipayMap["result"] ?: "", alipayMap["memo"] ?: "")

    val isSuccess: Boolean
        get() = code == "9000"

    fun payStatus(): String =
        if (code == "9000") "success" else if (code == "6001") "cancel" else "fail"
}
