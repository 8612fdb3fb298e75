package com.beldera.app.utils

import android.app.Activity
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.blankj.utilcode.util.ToastUtils
import com.just.agentweb.WebViewClient
import java.net.URISyntaxException

object OutLinkWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        try {
            val activity = view.context as Activity

            if (request.url.toString().startsWith("intent://")) {
                try {
                    val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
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
                    // Launch failures, such as no app handling the scheme, show a short toast, and
                    // the URL is still consumed.
                    ToastUtils.showShort("您所打开的App未安装！")
                }
                return true
            }
        } catch (e: Exception) {
            //防止crash
            e.printStackTrace()
        }

        // Reached for http or https URLs, or after the outer catch logged an error.
        return super.shouldOverrideUrlLoading(view, request)
    }


}
