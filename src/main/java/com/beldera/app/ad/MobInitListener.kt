/*
 * Reports the result of ad SDK initialization, with a code and optional message on failure.
 */
package com.beldera.app.ad

/**
 * Description:广告SDK初始化回调
 */
interface MobInitListener {
    fun onSuccess()

    fun onFail(code: Int, msg: String?)
}
