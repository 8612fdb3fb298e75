/*
 * Starts the short-video SDK unless it already reports success, then posts "dpSdkInitSuccess". It
 * also builds draw widgets from that SDK.
 */
package com.beldera.app.csj

import android.app.Application
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPWidget
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 短视频 SDK：启动一次，成功后发 "dpSdkInitSuccess"
 */
object VideoHolder {

    fun isStartSuccess() = DPSdk.isStartSuccess()

    fun init(app: Application) {
        if (isStartSuccess()) return
        DPSdk.start()
        LiveEventBus.get<Any>("dpSdkInitSuccess").post(true)
    }

    /**
     * The result is nullable, so callers must check for null before using the widget.
     */
    fun buildDrawWidget(params: DPWidgetDrawParams): IDPWidget? = DPSdk.createDraw(params)
}
