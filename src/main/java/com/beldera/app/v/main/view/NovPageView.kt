/*
 * Reader page view whose getView returns the view itself, so callers can place ad content in it.
 */
package com.beldera.app.v.main.view

import android.content.Context
import android.view.ViewGroup
import com.bytedance.sdk.nov.api.widget.AbsNovPageView

/**
 * 小说阅读器中间页：整页作为信息流广告的容器
 */
class NovPageView(context: Context) : AbsNovPageView(context) {

    fun getView(): ViewGroup = this
}
