/*
 * Chapter lock view that lets any supplied view act as its unlock button, calling the inherited
 * unlock() on click.
 */
package com.beldera.app.v.main.view

import android.content.Context
import android.view.View
import com.bytedance.sdk.nov.api.widget.AbsNovLockerView

/**
 * 小说章节锁：点击解锁按钮开始解锁（看广告）
 */
class NovLockerView(context: Context) : AbsNovLockerView(context) {

    fun setUnlockButton(view: View) {
        view.setOnClickListener { unlock() }
    }
}
