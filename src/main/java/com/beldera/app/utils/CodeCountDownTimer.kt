/*
 * Shows a rounded-up seconds countdown on a TextView, then restores its text and clickability when
 * the timer finishes.
 */
package com.beldera.app.utils

import android.os.CountDownTimer
import android.widget.TextView

/**
 * 验证码倒计时：textView 显示剩余秒数且不可点，结束后恢复原文字。
 */
class CodeCountDownTimer(millisInFuture: Long, interval: Long, private val textView: TextView) :
    CountDownTimer(millisInFuture, interval) {

    private val text = textView.text

    init {
        // The view is disabled as soon as the timer is built, even before start is called.
        textView.isEnabled = false
    }

    override fun onTick(millisUntilFinished: Long) {
        // Rounds up: 59001 ms left shows "60s", and 1 ms left shows "1s".
        textView.text = "${(millisUntilFinished + 999) / 1000}s"
    }

    override fun onFinish() {
        textView.text = text
        textView.isEnabled = true
    }
}
