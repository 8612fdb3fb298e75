/*
 * Adds shared title-bar handling on top of BaseActivity by looking up fixed view ids in the
 * inflated layout. Every lookup is null-safe, so a layout lacking one of them skips that step.
 * initTitle runs from BaseActivity.onCreate after the bar style is applied, shifting the toolbar
 * below the status bar and making back finish the activity.
 */
package com.beldera.app.base.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.viewbinding.ViewBinding
import com.beldera.app.R
import com.gyf.immersionbar.ImmersionBar

/**
 * 带公共标题栏（toolbar、public_iv_back、public_tv_title）的页面。
 */
abstract class BaseTitleActivity<VB : ViewBinding>(immersionBarFlag: Int = 2) : BaseActivity<VB>(immersionBarFlag) {

    override fun initTitle() {
        // setTitleBarMarginTop adds the status-bar height to the toolbar's top margin so it is not
        // drawn underneath.
        findViewById<View>(R.id.toolbar)?.let { ImmersionBar.setTitleBarMarginTop(this, it) }
        findViewById<View>(R.id.public_iv_back)?.setOnClickListener { finish() }
    }

    fun setTitleVisible(title: String?) {
        // Visibility is forced on after the text is set, even when title is null and the text is
        // cleared.
        findViewById<TextView>(R.id.public_tv_title)?.apply {
            text = title
            visibility = View.VISIBLE
        }
    }

    fun setBackDrawable(@DrawableRes resId: Int) {
        findViewById<ImageView>(R.id.public_iv_back)?.setImageResource(resId)
    }
}
