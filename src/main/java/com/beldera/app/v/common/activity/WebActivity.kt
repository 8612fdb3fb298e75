/*
 * Hosts a web page in an AgentWeb view and exposes this activity to the page's JavaScript under
 * the name client. initExtras reads the URL and title from the intent. initViews then builds the
 * AgentWeb, and loadData loads the URL, so the view must exist before loadData runs. The page
 * calls back through the @JavascriptInterface methods to open nested pages, copy links, save
 * images, reach withdrawal screens or hide the toolbar. The activity in turn calls the page's
 * refreshPage on every resume.
 */
package com.beldera.app.v.common.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.view.drawToBitmap

import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.ad.MobSdk
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.databinding.ActivityWebBinding
import com.beldera.app.utils.OutLinkWebViewClient
import com.beldera.app.utils.WechatUtils
import com.beldera.app.utils.gone
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.helps.AndroidBug5497Workaround
import com.beldera.app.v.mine.activity.WithdrawActivity
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.filechooser.FileCompressor

import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class WebActivity : BaseTitleActivity<ActivityWebBinding>(2), FileCompressor.FileCompressEngine {

    /**
     * When true, the page's own title replaces the intent title. It comes from the "type" extra,
     * and goWeb always sets it for nested pages.
     */
    private var isTitle = false

    //加载链接
    private var url = ""

    //加载标题
    private var titleString: String? = null

    /**
     * Stays null until initViews runs, so every use goes through safe calls.
     */
    internal var agentWeb: AgentWeb? = null

    override fun initExtras() {
        super.initExtras()
        this.titleString = intent.getStringExtra("title")
        this.url = intent.getStringExtra("url") ?: ""
        this.isTitle = intent.getBooleanExtra("type", false)
    }

    override fun initViews() {
        setTitleVisible(this.titleString)
        //解决软盘弹起
        AndroidBug5497Workaround.assistActivity(window.decorView.rootView)

        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
            .setAgentWebParent(
                dataBinding.web,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )//传入AgentWeb 的父控件。
            .useDefaultIndicator(getColor(R.color.main_color))// 使用默认进度条
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)//使用默认的错误页面
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK) //严格模式 Android 4.2.2 以下会放弃注入对象 ，使用AgentWebView没影响。
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)//不允许打开其他应用
            .setWebViewClient(OutLinkWebViewClient)
            .setWebChromeClient(TitleHandleWebChromeClient())
            .interceptUnkownUrl()
            .createAgentWeb()//创建AgentWeb。
            .ready().get()

        // The page reaches the @JavascriptInterface methods below as window.client; methods
        // without that annotation stay hidden from it.
        agentWeb?.jsInterfaceHolder?.addJavaObject("client", this)

        //预加载 团队 广告
        if (url.contains(BaseUrls.BASE_MY_TEAM) && AppAdConfig.isTeamInterstitialAdEnable) {
            MobSdk.instance.loadInterstitialAd(this, AppAdConfig.interstitialAdId)
        }

        //外链需要 选择照片功能
        FileCompressor.getInstance().registerFileCompressEngine(this)
    }

    override fun initObserve() {

    }

    override fun loadData() {
        Log.e("WebActivity", url)
        agentWeb?.urlLoader?.loadUrl(url)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, title: String, url: String, type: Boolean = false) {
            context.startActivity(
                Intent(context, WebActivity::class.java)
                    .putExtra("title", title)
                    .putExtra("url", url)
                    .putExtra("type", type)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        agentWeb?.webLifeCycle?.onResume()

        //网页端数据/方法刷新
        agentWeb?.jsAccessEntrace?.quickCallJs("refreshPage")
    }

    override fun onPause() {
        super.onPause()
        agentWeb?.webLifeCycle?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        agentWeb?.webLifeCycle?.onDestroy()
        FileCompressor.getInstance().unregisterFileCompressEngine(this)
    }

    @JavascriptInterface
    fun goWeb(url: String) {
        var webUrl = url
        // A value without "http", such as "team", is treated as a route and appended after "#" to
        // a fixed web base.
        if (!webUrl.contains("http")) {
            webUrl = "https://app.example/web/#$url"
        }
        start(this, "", webUrl, true)
    }

    @JavascriptInterface
    fun jsSaveUrl(url: String) {
        ClipboardUtils.copyText("message", url)
        toastShort(this, getString(R.string.toast_copy_url_success))
    }

    @JavascriptInterface
    fun jsClose() {
        finish()
    }

    @JavascriptInterface
    fun goWaitWithDraw(query: String) {
        LogUtils.e("goWaitWithDraw")
        WechatUtils(this).toWithdraw(query)
    }

    @JavascriptInterface
    fun goWithdraw() {
        WithdrawActivity.start(this)
    }

    @JavascriptInterface
    fun hideToolbar() {
        // JavaScript interface calls arrive off the main thread, so view changes are posted to the
        // UI thread.
        ThreadUtils.runOnUiThread {
            dataBinding.includeToolbar.toolbar.gone()
            setBar(3)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    @JavascriptInterface
    fun jsSaveImageBase64(base64: String) {
        // Decoding and saving run on a new thread to keep the WebView's bridge thread free.
        thread {
            var bitmap: Bitmap
            if (base64.isEmpty()) {
                // 无图片数据时保存当前网页截图，截图要在 UI 线程画
                val webView = agentWeb?.webCreator?.webView
                // drawToBitmap must run on the UI thread, so it is wrapped in a FutureTask posted
                // there, and get() blocks this worker until the bitmap is ready.
                bitmap = FutureTask { webView!!.drawToBitmap() }.also { ThreadUtils.runOnUiThread(it) }.get()
            } else {
                // Keeping only the text after the last comma strips a data-URL prefix, so
                // "data:image/png;base64,XYZ" decodes just "XYZ"; plain Base64 without a comma
                // passes through whole.
                val imageBytes = Base64.decode(base64.split(",").last())
                // If the bytes are not a decodable image, the thread ends without saving or
                // showing a toast.
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return@thread
            }
            ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.PNG)
            ToastUtils.showShort(getString(R.string.toast_save_image_success))
        }
    }

    @JavascriptInterface
    fun getBarHeight(): String {
        // The status bar height is converted from pixels to dp and returned as a string for the
        // page's layout.
        return SizeUtils.px2dp(ImmersionBar.getStatusBarHeight(this).toFloat()).toString()
    }

    override fun compressFile(
        eventKey: String?,
        uriArray: Array<Uri>?,
        callback: ValueCallback<Array<Uri>>?
    ) {
        // The chosen URIs are handed back to the page unchanged, without any compression.
        callback?.onReceiveValue(uriArray)
    }


    inner class TitleHandleWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String) {
            if (isTitle) {
                // An empty page title falls back to the title passed in the intent.
                val realTitle = if (title.isEmpty()) titleString else title
                setTitleVisible(realTitle)
            }
            super.onReceivedTitle(view, title)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When back() navigates the page's history, or there is no AgentWeb, the event is
            // reported as unhandled and super is skipped. Default back handling runs only when
            // back() returns false.
            if (agentWeb?.back() != false) {
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
