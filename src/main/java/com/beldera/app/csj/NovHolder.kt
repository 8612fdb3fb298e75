/*
 * Starts the novel SDK unless it already reports success, then posts "novelSdkInitSuccess". On
 * login it forwards the user id to the SDK.
 */
package com.beldera.app.csj

import android.content.Context
import com.bytedance.sdk.nov.api.NovSdk
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 小说 SDK：启动一次，成功后发 "novelSdkInitSuccess"
 */
object NovHolder {

    fun isStartSuccess() = NovSdk.isStartSuccess()

    fun init(context: Context) {
        if (isStartSuccess()) return
        NovSdk.init(context)
        LiveEventBus.get<Any>("novelSdkInitSuccess").post(true)
    }

    /** 阅读记录、收藏按用户区分 */
    fun login(userId: String) = NovSdk.login(userId)
}
