package com.beldera.app.utils

import android.app.Activity
import android.content.Intent
import com.blankj.utilcode.util.ToastUtils
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.net.URISyntaxException

/**
 * 外部链接处理
 */
object OutLinkTbsApWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        try {
            // A non-Activity context makes this cast throw; the outer catch logs it and default
            // handling follows.
            val activity = view.context as Activity

            if (request.url.toString().startsWith("intent://")) {
                try {
                    // A malformed URI falls through to the ACTION_VIEW branch below.
                    val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector leaves only the URI's action, data and
                    // categories to choose the target activity.
                    intent.component = null
                    intent.selector = null
                    val resolves = activity.packageManager.queryIntentActivities(intent, 0)
                    if (resolves.isNotEmpty()) {
                        activity.startActivityIfNeeded(intent, -1)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }

            if (!request.url.toString().startsWith("http")) {
                try {
                    // Otherwise allow the OS to handle things like tel, mailto, etc.
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showShort("您所打开的App未安装！")
                }
                return true
            }
        } catch (e: Exception) {
            //防止crash
            e.printStackTrace()
        }

        return super.shouldOverrideUrlLoading(view, request)
    }

}
