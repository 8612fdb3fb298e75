/*
 * Starts the short-drama SDK, remembers in isStartSuccess whether it started, and posts
 * "djxSdkInitSuccess" on LiveEventBus after each attempt.
 */
package com.beldera.app.csj

import android.app.Application
import com.bytedance.sdk.djx.DJXSdk
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 短剧 SDK：启动一次，成功后发 "djxSdkInitSuccess"
 */
object DramaHolder {

    @JvmField
    var isStartSuccess = false

    fun isStartSuccess() = isStartSuccess

    fun init(app: Application) {
        // After a successful start, later calls skip both the restart and the event.
        if (isStartSuccess) return
        DJXSdk.start()
        isStartSuccess = DJXSdk.isStartSuccess()
        LiveEventBus.get<Any>("djxSdkInitSuccess").post(true)
    }
}
