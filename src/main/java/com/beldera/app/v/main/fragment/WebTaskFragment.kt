/*
 * Hosts a web page in a WebView on the main screen and exposes this fragment to the page's
 * JavaScript as the object "client". Through it the page can start ads, payments, dialogs, tab
 * switches, withdrawal and update screens, and can read the login token. Results go back to the
 * page through evaluateJavascript calls to named page functions, either directly, through the
 * activity-result launcher, or through LiveEventBus events. Shared state is the starting url, the
 * current pageUrl, the adTaskType the page last set, and a cached interstitial ad that is
 * refreshed on resume and after each close.
 */
package com.beldera.app.v.main.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.drawToBitmap
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.impl.InterstitialAdListenerImpl
import com.beldera.app.ad.info.InterstitialAd
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.FragmentTaskWebBinding
import com.beldera.app.enums.MainTab
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.utils.WechatUtils
import com.beldera.app.utils.appendMultiShopToken
import com.beldera.app.utils.startAliPay
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.activity.WebActivity
import com.beldera.app.v.common.dialog.UpdateVersionDialog
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.v.main.activity.ShowADActivity
import com.beldera.app.v.main.activity.ShowSignAdActivity
import com.beldera.app.v.main.dialog.RedPacketDialog
import com.beldera.app.v.mine.activity.WithdrawActivity
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.net.URISyntaxException
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Prefix for every log line written by this fragment.
 */
private const val TAG = "WebFragment"

class WebTaskFragment : BaseFragment<FragmentTaskWebBinding>() {

    val mainViewModel: MainViewModel by activityViewModels()


    /**
     * Stays null until initView registers it, so a launch before then is skipped by the safe call;
     * every screen started from this fragment reports back through it.
     */
    private var launcher: ActivityResultLauncher<Intent>? = null

    /**
     * Comes from the arguments and is replaced by later LoadUrlData calls; getToken compares page
     * hosts against it.
     */
    private var url = ""
    //当前网页地址，onPageStarted 记下，JS 线程读取
    @Volatile
    private var pageUrl = ""
    /**
     * The first LoadUrlData call is ignored, because lazyLoadData already loads the url from the
     * arguments.
     */
    private var isFirstLoad = true
    /**
     * Zero or below makes onAdPlaySuccess do nothing; it keeps its value until the page calls
     * onlySetupTaskId again.
     */
    private var adTaskType = 0//决定onAdPlaySuccess回调的js函数

    companion object {
        /**
         * The url is kept in the arguments bundle under "url", which initView reads back, so it is
         * still there when the system recreates the fragment.
         */
        fun newInstance(url: String): WebTaskFragment {
            return WebTaskFragment().apply {
                arguments = bundleOf("url" to url)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(view: View) {
        // Falls back to an empty string when the argument is missing.
        url = requireArguments().getString("url", "")
        LogUtils.i("$TAG initView url: $url")

        ImmersionBar.setTitleBarMarginTop(requireActivity(), dataBinding.webWebview)

        //获取WebSettings
        val webSettings = dataBinding.webWebview.settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        //支持javascript
        webSettings.javaScriptEnabled = true
        //支持通过JS打开新窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //支持多窗口
        webSettings.setSupportMultipleWindows(true)
        //设置可以访问文件
        webSettings.allowFileAccess = true
        // 30 * 1024 * 1024 is 31,457,280 bytes, written as a Long.
        webSettings.setAppCacheMaxSize(30 * 1024 * 1024L)
        //开启应用程序缓存
        webSettings.setAppCacheEnabled(true)
        //加载网络图片（如果页面中有图片加载出来的话需要加上）
        webSettings.blockNetworkImage = false
        //JS打开新窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //使用localStorage则必须打开
        webSettings.domStorageEnabled = true
        // The page reaches the methods below as window.client.name(...); only members annotated
        // @JavascriptInterface are callable.
        dataBinding.webWebview.addJavascriptInterface(this, "client") //安卓与js交互

        // Records each page address as it starts and sends non-web URLs to other apps instead of
        // loading them.
        dataBinding.webWebview.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, startedUrl: String, favicon: Bitmap?) {
                pageUrl = startedUrl
                super.onPageStarted(view, startedUrl, favicon)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The outer try also covers the cast of the view's context to Activity; any
                // failure falls through to the default handling at the end.
                try {
                    val activity = view.context as Activity
                    if (request.url.toString().startsWith("intent://")) {
                        try {
                            val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                            intent.addCategory("android.intent.category.BROWSABLE")
                            intent.component = null
                            intent.selector = null
                            val list = activity.packageManager.queryIntentActivities(intent, 0)
                            if (list.isNotEmpty()) {
                                // The request code -1 means no result is expected back.
                                activity.startActivityIfNeeded(intent, -1)
                            }
                            return true
                        } catch (e: URISyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    // Reached also after a URISyntaxException above. Any scheme not starting with
                    // "http" (for example tel: or mailto:) goes to ACTION_VIEW; when no app can
                    // take it, a toast says the app is not installed, and true is returned either
                    // way.
                    if (!request.url.toString().startsWith("http")) {
                        try {
                            //非http或https跳转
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
                    e.printStackTrace()
                }
                // http and https links return the default, so the WebView loads them in place.
                return super.shouldOverrideUrlLoading(view, request)
            }
        })

        // Registered in initView because result launchers must be registered before the fragment
        // starts. Every result, including those from ShowADActivity, dismisses the loading dialog,
        // but only ShowSignAdActivity.RESULT_CODE calls signSucces in the page.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            dismissLoadingDialog()
            if (it.resultCode == ShowSignAdActivity.RESULT_CODE) {
                dataBinding.webWebview.evaluateJavascript("javascript:signSucces()", null)
            }
        }
    }

    /**
     * Loads the url from the arguments.
     */
    override fun lazyLoadData() {
        dataBinding.webWebview.loadUrl(url)
    }

    /**
     * From the second call on, this replaces url, which getToken uses for its host check, and
     * loads the new address.
     */
    override fun LoadUrlData(webUrl: String) {
        if (isFirstLoad) {
            isFirstLoad = false
            return
        }
        url = webUrl
        dataBinding.webWebview.loadUrl(webUrl)
    }

    override fun initObserve() {
        // The payment result posted under "wxPay" is placed inside single quotes in a call to the
        // page's wxPay function. Delivery is tied to this fragment's lifecycle.
        LiveEventBus.get("wxPay", String::class.java)
            .observe(this@WebTaskFragment) { paySuccess ->
                //回调js
                dataBinding.webWebview.evaluateJavascript("javascript:wxPay('$paySuccess')", null)
            }

        // Only an instance whose url equals the shop home address when this runs subscribes to
        // jumpShopDiscover. The navigation address from the config is loaded with
        // appendMultiShopToken applied, and only if it is non-empty.
        if (url == BaseUrls.SHOP_HOME_URL) {
            //商城首页，接收跳转到短视频导航页
            LiveEventBus.get("jumpShopDiscover", Any::class.java)
                .observe(this@WebTaskFragment) {
                    if (!AppAdConfig.config?.short_video_nav_url.isNullOrEmpty()) {
                        dataBinding.webWebview.loadUrl(AppAdConfig.config?.short_video_nav_url?.appendMultiShopToken())
                    }
                }
        }
    }

    /**
     * 按adTaskType回调js：1:看广告 ，2：看视频 3:抽奖
     */
    fun onAdPlaySuccess(adResult: String) {
        LogUtils.i("$TAG LiveEventBus    adTaskTyp $adTaskType")
        // Types other than 1, 2 and 3 also call nothing. adResult is joined into the call as raw
        // script, so it must already be a valid JavaScript expression: with type 2 and a result of
        // {"ok":1}, the page runs sjmJSAdSdkCallBack({"ok":1}).
        if (adTaskType <= 0) return
        ThreadUtils.runOnUiThread {
            if (adTaskType == 1) {
                dataBinding.webWebview.evaluateJavascript(
                    "javascript:sjmJSAdSdkCallBackAd(" + adResult + ")",
                    null
                )
            } else if (adTaskType == 2) {
                dataBinding.webWebview.evaluateJavascript(
                    "javascript:sjmJSAdSdkCallBack(" + adResult + ")",
                    null
                )
            } else if (adTaskType == 3) {
                dataBinding.webWebview.evaluateJavascript(
                    "javascript:sjmJSAdSdkCallBackLuck(" + adResult + ")",
                    null
                )
            }
        }
    }

    /**
     * Preloaded interstitial ad, filled only by getInterstitialAd when showNow is false.
     */
    var mInterstitialAd: InterstitialAd<*>? = null

    override fun onResume() {
        super.onResume()
        // A new ad is requested when none is cached or the cached one has already been shown, so
        // the next show has a fresh ad.
        if (mInterstitialAd == null || mInterstitialAd?.isShow == true) {
            getInterstitialAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dataBinding.webWebview.destroy()
    }

    /**
     * With showNow true, the ad is shown as soon as it loads and is neither cached nor replaced
     * when closed. With false, it is cached, and each close starts another request, which keeps
     * the cache refilled.
     */
    private fun getInterstitialAd(showNow: Boolean = false) {
        MobSdk.getInstance().getInterstitialAd(requireActivity(), AppAdConfig.getInterstitialAdId(),
            object : InterstitialAdListenerImpl() {
                override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
                    if (showNow) {
                        interstitialAd.showAd(requireActivity())
                    } else {
                        mInterstitialAd = interstitialAd
                    }
                }

                override fun onAdClose() {
                    if (showNow) return
                    //每次关闭，有需要重新请求广告
                    getInterstitialAd()
                }
            })
    }

    /**
     * Same flow as showInterstitialAd, but gated by the open-interstitial switch instead of the
     * sign-in one.
     */
    private fun showOpenAd() {
        if (!AppAdConfig.isOpenInterstitialAdEnable()) return
        if (mInterstitialAd == null) {
            getInterstitialAd(true)
        } else {
            if (mInterstitialAd?.isShow == true) return
            mInterstitialAd?.showAd(requireActivity())
        }
    }

    @JavascriptInterface
    fun showInterstitialAd() {
        if (!AppAdConfig.isSignInInterstitialAdEnable()) return
        if (mInterstitialAd == null) {
            getInterstitialAd(true)
        } else {
            if (mInterstitialAd?.isShow == true) return
            mInterstitialAd?.showAd(requireActivity())
        }
    }

    @JavascriptInterface
    fun jsSaveUrl(url: String) {
        // Copies the given text to the clipboard and confirms with a toast.
        ThreadUtils.runOnUiThread {
            ClipboardUtils.copyText(url)
            toastShort(getString(R.string.toast_copy_url_success))
        }
    }

    /**
     * 去视频
     */
    @JavascriptInterface
    fun gotoDrama() {
        LogUtils.i("$TAG gotoDrama")
        // Assumes the host activity is MainActivity and switches its bottom tab to DRAMA.
        ThreadUtils.runOnUiThread {
            (activity as MainActivity).showBottomTab(MainTab.DRAMA)
        }
    }

    /**
     * 去提现
     */
    @JavascriptInterface
    fun gotoCash() {
        LogUtils.i("$TAG gotoCash")
        WithdrawActivity.start(requireActivity())
    }

    /**
     *签到广告
     */
    @JavascriptInterface
    fun showSignAd(adId: String) {
        LogUtils.i("$TAG showSignAd")
        ThreadUtils.runOnUiThread {
            // The ad position id travels as the "posId" extra; the outcome comes back through
            // launcher, which calls signSucces on RESULT_CODE.
            val intent = Intent().apply {
                setClass(activity as MainActivity,ShowSignAdActivity::class.java)
                putExtra("posId", adId)
            }
            launcher?.launch(intent)
        }
    }

    /**
     *adId看广告,和获取金币
     */
    @JavascriptInterface
    fun gotoSeeTaskAd(id: String) {
        // showOpenAd at the end runs right away on the calling thread, without waiting for the
        // dialog to be dismissed.
        LogUtils.i("$TAG gotoSeeTaskAd: $id")
        ThreadUtils.runOnUiThread {
            // Both the main button and close first call backAD in the page; the main button then
            // opens ShowADActivity with "2" and the task id, but only when rewarded ads are
            // enabled.
            RedPacketDialog(requireActivity()).setTop("奖励红包")
                .setTitleSize(20f)
                .setTitle("看广告领金币")
                .setMainBtn(true) {
                    //调用关闭激励视频
                    dataBinding.webWebview.evaluateJavascript("javascript:backAD()", null)
                    if (!AppAdConfig.isRewardAdEnable()) {
                        toastShort(getString(R.string.toast_ads_no_turned_on))
                        return@setMainBtn
                    }
                    launcher?.launch(
                        ShowADActivity.createIntent(
                            requireActivity(),
                            "2",
                            id
                        )
                    )
                }.setCloseListener {
                    //调用关闭激励视频
                    dataBinding.webWebview.evaluateJavascript("javascript:backAD()", null)
                }.show()
        }
        showOpenAd()
    }

    /**
     * 设置任务类型
     */
    @JavascriptInterface
    fun onlySetupTaskId(adTaskTypeTemp: Int) {
        LogUtils.i("$TAG onlySetupTaskId: $adTaskTypeTemp")
        // Read later by onAdPlaySuccess to pick the callback and by onlyWatchAd, which passes it
        // to ShowADActivity.
        adTaskType = adTaskTypeTemp
    }

    /**
     * 在线客服
     */
    @JavascriptInterface
    fun onlineHelp() {
        WebActivity.start(requireActivity(), "在线客服", BaseUrls.BASE_KEFU)
    }

    //加上JavascriptInterface标签后目标函数才能被JS调用执行
    @JavascriptInterface
    fun onlyWatchAd() {
        // Opens the ad screen directly, with no dialog and no reward-enabled check, passing the
        // current adTaskType.
        launcher?.launch(
            ShowADActivity.createIntent(requireActivity(), "2","0","2", adTaskType)
        )
    }

    /**
     * 版本更新对话框
     */
    @JavascriptInterface
    fun updateVersion() {
        // A missing or empty version name or apk address both show the "already latest" toast; the
        // dialog opens only when both are present.
        ThreadUtils.runOnUiThread {
            val newVersionName = AppAdConfig.config?.versionName ?: ""
            if (TextUtils.isEmpty(newVersionName)) {
                ToastUtils.showShort("当前版本已是最新版本!")
                return@runOnUiThread
            }
            val apkUrl = AppAdConfig.config?.apkUrl ?: ""
            if (TextUtils.isEmpty(apkUrl)) {
                ToastUtils.showShort("当前版本已是最新版本!")
                return@runOnUiThread
            }
            UpdateVersionDialog(requireActivity(), apkUrl, newVersionName, true).show()
        }
    }

    /**
     * js 调用登出app
     */
    @JavascriptInterface
    fun logoutAndroid() {
        // Hands logout to the application object.
        AppApplication.instance.logout()
    }

    //结果回调，关闭广告，调用H5的处理函数
    @JavascriptInterface
    fun showAdForH5() {
        ThreadUtils.runOnUiThread {
            LogUtils.i("$TAG showAdForH5")
            // Like gotoSeeTaskAd, except the main button does not call backAD, the ad screen uses
            // createIntent's defaults, and showOpenAd runs inside the UI-thread block.
            RedPacketDialog(requireActivity()).setTop("奖励红包")
                .setTitleSize(20f)
                .setTitle("看广告领金币")
                .setMainBtn(true) {
                    if (!AppAdConfig.isRewardAdEnable()) {
                        toastShort(getString(R.string.toast_ads_no_turned_on))
                        return@setMainBtn
                    }
                    launcher?.launch(
                        ShowADActivity.createIntent(
                            requireActivity()
                        )
                    )
                }.setCloseListener {
                    //调用关闭激励视频
                    dataBinding.webWebview.evaluateJavascript("javascript:backAD()", null)
                }.show()
            showOpenAd()
        }
    }

    //获取登录token，只给本站的网页
    @JavascriptInterface
    fun getToken(): String {
        // pageUrl is the page that is currently loading and url is the address this fragment was
        // given. The token is returned only when both have the same host; any other host gets an
        // empty string.
        if (Uri.parse(pageUrl).host != Uri.parse(url).host) return ""
        return SPUtils.getInstance().getString("key_token")
    }

    //获取金币数量
    @JavascriptInterface
    fun getCoinNum(): String {
        // When getUserData() returns null, the safe call yields null and toString() turns it into
        // the text "null".
        return AppApplication.getUserData()?.coin.toString()
    }

    //显示红包对话框量
    @JavascriptInterface
    fun showDialog(value: String) {
        LogUtils.e("$TAG showDialog RedPacketDialog $value")
        // An empty value does nothing, and the dialog only appears while the load-ad status is 1.
        if (TextUtils.isEmpty(value)) return
        //1 -能使用广告 0：不能使用广告
        if (AppApplication.getLoadAdStatus() != 1) return
        ThreadUtils.runOnUiThread {
            RedPacketDialog(requireActivity()).setTop("奖励红包")
                .setTitleSize(20f)
                .setTitle(value)
                .setMainBtn(false)
                .show()
        }
    }

    //js调用微信支付
    @JavascriptInterface
    fun jsWxPay(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String
    ) {
        LogUtils.e("$TAG jsWxPay")
        // appId is passed as the last argument of toPay, after the other fields. When starting the
        // payment fails, the page gets wxPay('cancel') at once; the final result arrives later
        // through the "wxPay" event observed in initObserve.
        val wechatUtils = WechatUtils(requireActivity())
        val startPaySuccess = wechatUtils.toPay(
            partnerId,
            prepayId,
            packageValue,
            nonceStr,
            timeStamp,
            sign,
            appId
        )
        if (!startPaySuccess) ThreadUtils.runOnUiThread {
            dataBinding.webWebview.evaluateJavascript("javascript:wxPay('cancel')", null)
        }
    }

    //js调用支付宝支付
    @JavascriptInterface
    fun jsZfbPay(zfbMsg: String) {
        LogUtils.e("$TAG jsZfbPay")
        // A null payment result is turned into an empty string, so the page receives zfbPay('').
        requireActivity().startAliPay(zfbMsg) {
            val paySuccess = it ?: ""
            dataBinding.webWebview.evaluateJavascript(
                "javascript:zfbPay('$paySuccess')",
                null
            )
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    @JavascriptInterface
    fun jsSaveImageBase64(imageBase64: String) {
        // Works on a new thread. An empty argument means a screenshot of the WebView: the
        // FutureTask draws it on the UI thread while get() blocks this thread until it is done.
        // Otherwise only the text after the last comma is decoded, so both a data: URL and bare
        // Base64 work; bytes that do not decode to an image end the thread without saving.
        thread {
            //截图要在 UI 线程画
            val bitmap = if (imageBase64.isEmpty()) FutureTask { dataBinding.webWebview.drawToBitmap() }
                .also { ThreadUtils.runOnUiThread(it) }.get() else {
                val bytes = Base64.decode(imageBase64.split(",").last())
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            }
            // Saved to the album as PNG, followed by the success toast.
            ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.PNG)
            ToastUtils.showShort(getString(R.string.toast_save_image_success))
        }
    }

    /**
     * Returns true when a step back in the WebView history was taken, and false so the caller can
     * handle back itself.
     */
    fun webBack(): Boolean {
        if (dataBinding.webWebview.canGoBack()) {
            dataBinding.webWebview.goBack()
            return true
        }
        return false
    }

}
