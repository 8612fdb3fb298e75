/*
 * Small view helpers. They switch visibility between GONE and INVISIBLE, load images with Glide
 * with optional rounded corners or a circle crop, and build the agreement sentence for login and
 * sign-up in which each title opens its page in WebActivity.
 */
package com.beldera.app.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SpanUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.beldera.app.R
import com.beldera.app.v.common.activity.WebActivity

fun View.visible(show: Boolean = true) {
    // false gives GONE, so the view also stops taking up layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

fun visible(view: View) = view.visible()

fun invisible(view: View) {
    // INVISIBLE keeps the view's space in the layout, unlike visible(false).
    view.visibility = View.INVISIBLE
}

/** gone(false) 显示 */
fun View.gone(isGone: Boolean = true) = visible(!isGone)

/**
 * 加载网络图片或图片资源，radius 为圆角（px）。
 */
fun ImageView.loadImage(src: Any?, radius: Int = 0) {
    val request = Glide.with(this).load(src)
    // CenterCrop runs first so the image fills the view before its corners are rounded. A radius
    // of 0 or less loads the image untransformed.
    if (radius > 0) request.transform(CenterCrop(), RoundedCorners(radius)).into(this) else request.into(this)
}

fun ImageView.loadAvatar(url: String?) {
    Glide.with(this).load(url).circleCrop().into(this)
}

/**
 * 登录/注册页的协议文字，《用户协议》《隐私政策》可点击打开。
 */
fun TextView.showPrivacyContent() {
    fun link(title: String, key: String) = object : ClickableSpan() {
        override fun onClick(widget: View) {
            // The key picks which agreement page to open, and the title is passed on as the web
            // screen's title.
            WebActivity.start(context, title, "https://app.example/agreement/?key=$key")
        }

        // The override does not call super, so the default link color and underline are dropped
        // and the link shows only the main color.
        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(context, R.color.main_color)
        }
    }
    val user = context.getString(R.string.app_user_agreement_title)
    val privacy = context.getString(R.string.app_privacy_agreement_title)
    SpanUtils.with(this)
        .append("我已阅读并同意")
        .append("《$user》").setClickSpan(link(user, "user_agreement"))
        .append("和")
        .append("《$privacy》").setClickSpan(link(privacy, "privacy_agreement"))
        .create()
}
