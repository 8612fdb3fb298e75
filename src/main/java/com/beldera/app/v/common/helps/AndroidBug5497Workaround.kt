/*
 * Keeps a view's layout height equal to the window's visible area, so content shrinks when
 * something such as the soft keyboard covers part of the screen. assistActivity builds an instance
 * that registers a global-layout listener on the view. On each layout pass where the visible
 * height has changed, it sets the view's height and requests a new layout.
 */
package com.beldera.app.v.common.helps

import android.graphics.Rect
import android.view.View

class AndroidBug5497Workaround private constructor(private val contentView: View) {
    private var usableHeightPrevious = 0

    init {
        this.contentView.viewTreeObserver.addOnGlobalLayoutListener { this.possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeight = this.computeUsableHeight()
        if (usableHeight != this.usableHeightPrevious) {
            val usableHeightSansKeyboard = this.contentView.rootView.height
            // A drop of more than a quarter of the root height counts as covered: with a root of
            // 2000 and a visible height of 1200, the drop is 800 > 500, so the height becomes
            // 1200; with a visible height of 1900 it is restored to 2000.
            if ((usableHeightSansKeyboard - usableHeight) > (usableHeightSansKeyboard / 4)) {
                this.contentView.layoutParams.height = usableHeight
            } else {
                this.contentView.layoutParams.height = usableHeightSansKeyboard
            }
            this.contentView.requestLayout()
            this.usableHeightPrevious = usableHeight
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        this.contentView.getWindowVisibleDisplayFrame(r)
        return (r.bottom - r.top)
    }

    companion object {
        fun assistActivity(view: View) {
            AndroidBug5497Workaround(view)
        }
    }

}
