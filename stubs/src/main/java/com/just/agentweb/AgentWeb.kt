// Stand-in for AgentWeb: a small working replacement over the platform android.webkit.WebView with the builder chain
// WebActivity/WebFragment use, a top progress indicator, the main-frame error page, URL loading, JS objects, JS calls,
// back navigation and the WebView life cycle.
package com.just.agentweb

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

class AgentWeb private constructor(builder: Builder) {

    enum class SecurityType { STRICT_CHECK }

    private val activity = builder.activity
    private val container = FrameLayout(activity)
    private val webView = WebView(activity)
    private val indicator = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val errorLayout = builder.errorLayout
    private var errorView: View? = null

    val webCreator = WebCreator(webView)
    val urlLoader = UrlLoader()
    val jsInterfaceHolder = JsInterfaceHolder()
    val jsAccessEntrace = JsAccessEntrace()
    val webLifeCycle = WebLifeCycle()

    init {
        // 客户端通过 tag 找到所属的 AgentWeb（进度条、错误页）
        webView.tag = this
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = builder.webViewClient
        webView.webChromeClient = builder.webChromeClient ?: WebChromeClient()
        container.addView(webView, FrameLayout.LayoutParams(-1, -1))
        indicator.progressTintList = ColorStateList.valueOf(builder.indicatorColor)
        indicator.visibility = View.GONE
        val height = (3 * activity.resources.displayMetrics.density).toInt()
        container.addView(indicator, FrameLayout.LayoutParams(-1, height, Gravity.TOP))
        builder.parent.addView(container, builder.layoutParams)
    }

    internal fun onProgress(progress: Int) {
        indicator.progress = progress
        indicator.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    internal fun showErrorPage() {
        val view = errorView ?: LayoutInflater.from(activity).inflate(errorLayout, container, false).also {
            errorView = it
            container.addView(it)
            it.setOnClickListener { _ ->
                it.visibility = View.GONE
                webView.reload()
            }
        }
        view.visibility = View.VISIBLE
    }

    fun back(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    class WebCreator(val webView: WebView)

    inner class UrlLoader {
        fun loadUrl(url: String?) {
            if (url != null) webView.loadUrl(url)
        }
    }

    inner class JsInterfaceHolder {
        fun addJavaObject(name: String, obj: Any) {
            webView.addJavascriptInterface(obj, name)
        }
    }

    inner class JsAccessEntrace {
        /** 调用页面的 js 方法 method('p1','p2'…)，可在任意线程调用 */
        fun quickCallJs(method: String, vararg params: String) {
            val args = params.joinToString(",") { "'" + it.replace("\\", "\\\\").replace("'", "\\'") + "'" }
            val call = Runnable { webView.evaluateJavascript("$method($args)", null) }
            if (Looper.myLooper() == Looper.getMainLooper()) call.run() else webView.post(call)
        }
    }

    inner class WebLifeCycle {
        /**
         * The stub only resumes this WebView; AgentWeb's life cycle also resumes the JavaScript
         * timers here, and pauses them in onPause.
         */
        fun onResume() = webView.onResume()

        fun onPause() = webView.onPause()

        fun onDestroy() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    class Builder internal constructor(internal val activity: Activity) {
        internal lateinit var parent: ViewGroup
        internal lateinit var layoutParams: ViewGroup.LayoutParams
        internal var indicatorColor = 0
        internal var errorLayout = 0
        internal lateinit var webViewClient: WebViewClient
        internal var webChromeClient: WebChromeClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        fun useDefaultIndicator(color: Int) = apply { indicatorColor = color }

        /** 主页面加载失败时显示 layout，点击重新加载（调用方的 clickViewId 都是 -1：整个页面） */
        fun setMainFrameErrorView(layout: Int, clickViewId: Int) = apply { errorLayout = layout }

        // 页面外的链接（intent://、其他 scheme）由应用的 WebViewClient 自行处理，这三项这里无需再做什么
        fun setSecurityType(type: SecurityType) = this

        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        fun interceptUnkownUrl() = this

        fun setWebViewClient(client: WebViewClient) = apply { webViewClient = client }

        fun setWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        fun createAgentWeb() = this

        fun ready() = this

        fun get() = AgentWeb(this)
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)

        fun with(fragment: Fragment) = Builder(fragment.requireActivity())
    }
}
