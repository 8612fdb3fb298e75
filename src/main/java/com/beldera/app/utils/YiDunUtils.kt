/*
 * Initializes the YiDun SDK with the application context and the given product id.
 */
package com.beldera.app.utils

import android.content.Context
import com.netease.yidun.YiDun

/**
 * 网易易盾
 */
object YiDunUtils {
    fun initYiDun(context: Context, productId: String) {
        YiDun.init(context.applicationContext, productId)
    }
}
