/*
 * Throttles clicks by wrapping a block in a click listener that remembers when the last accepted
 * click happened.
 */
package com.beldera.app.utils

import android.os.SystemClock
import android.view.View

/**
 * 防重复点击：距上次有效点击不足 delay 毫秒的点击被忽略。
 */
object ClickDelayUtils {
    private const val DEFAULT_DELAY = 500L

    fun doClickDelay(view: View, block: () -> Unit) = view.doClickDelay(DEFAULT_DELAY, block)

    /**
     * Replaces any existing click listener. For example, with delay 500, clicks at 1000, 1300 and
     * 1600 ms run the block at 1000 and 1600 only.
     */
    fun View.doClickDelay(delay: Long = DEFAULT_DELAY, block: () -> Unit) {
        // 初值保证第一次点击一定有效
        var lastTime = -delay
        setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastTime >= delay) {
                lastTime = now
                block()
            }
        }
    }
}
