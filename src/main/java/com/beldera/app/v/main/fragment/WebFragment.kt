/*
 * Shows one web page inside the main screen through AgentWeb and exposes this fragment to the
 * page's scripts as the "client" JavaScript object. Through it, the page can trigger native ads,
 * payments, dialogs, navigation, image saving and token reads. The address comes from the "url"
 * argument set by newInstance. initView builds the web view and one shared activity-result
 * launcher, lazyLoadData loads the first page, and LoadUrlData loads later ones. Native results go
 * back into the page by calling named JavaScript functions through jsAccessEntrace, from the
 * launcher result, LiveEventBus events and payment callbacks. @JavascriptInterface methods are
 * called on a WebView background thread, so most post their UI work through
 * ThreadUtils.runOnUiThread.
 */
package com.beldera.app.v.main.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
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
import com.beldera.app.databinding.FragmentWebBinding
import com.beldera.app.enums.MainTab
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.utils.OutLinkWebViewClient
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
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebViewClient
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class WebFragment : BaseFragment<FragmentWebBinding>() {

    /**
     * Null until initView builds it, so every use goes through a safe call or a local null check,
     * and callbacks arriving earlier do nothing.
     */
    private var agentWeb: AgentWeb? = null

    /**
     * One launcher serves showSignAd, gotoSeeTaskAd, onlyWatchAd and showAdForH5, and its single
     * result handler tells them apart only by result code.
     */
    private var launcher: ActivityResultLauncher<Intent>? = null

    /**
     * Set by the page through onlySetupTaskId and read by the loadAdStatus observer to pick the JS
     * callback: 1 goes to sjmJSAdSdkCallBackAd, 2 to sjmJSAdSdkCallBack, 3 to
     * sjmJSAdSdkCallBackLuck, and 0 or any other value sends nothing. onlyWatchAd also passes it
     * into its intent.
     */
    private var adTaskType = 0

    val mainViewModel by activityViewModels<MainViewModel>()

    /**
     * Base address of this fragment, replaced by LoadUrlData. initObserve compares it with
     * SHOP_HOME_URL and TASK_URL to choose which bus events to observe, and getToken uses its host
     * as the reference.
     */
    private var url = ""

    //当前网页地址，onPageStarted 记下，JS 线程读取
    @Volatile
    private var pageUrl = ""

    //首次调用跳过，初始地址由lazyLoadData加载
    private var isFirstLoad = true

    /**
     * Cached preloaded interstitial; null means none has loaded yet, and isShow being true marks
     * it as used, which makes onResume fetch a new one.
     */
    private var mInterstitialAd: InterstitialAd<*>? = null

    override fun initView(view: View) {
        // An empty string is used when the argument has no "url" entry.
        url = requireArguments().getString("url", "")
        LogUtils.i("WebFragment initView url: $url")

        // Gives the web container a top margin so the page starts below the status bar.
        ImmersionBar.setTitleBarMarginTop(requireActivity(), dataBinding.web)
        agentWeb = AgentWeb.with(this) //传入Activity or Fragment
            .setAgentWebParent(
                dataBinding.web,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )//传入AgentWeb的父控件 ,如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
            .useDefaultIndicator(requireActivity().getColor(R.color.main_color))
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .interceptUnkownUrl() //拦截找不到相关页面的Scheme
            .setWebViewClient(object : WebViewClient() {
                // Every navigation decision is handed to OutLinkWebViewClient.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    OutLinkWebViewClient.shouldOverrideUrlLoading(view, request)

                override fun onPageStarted(view: WebView, startedUrl: String, favicon: Bitmap?) {
                    // Records the address of the page that is loading now, so getToken checks the
                    // page actually shown rather than the starting address.
                    pageUrl = startedUrl
                    super.onPageStarted(view, startedUrl, favicon)
                }
            })
            .createAgentWeb()
            .ready()
            .get()
        // Page scripts and the "client" bridge both depend on JavaScript being on.
        agentWeb?.webCreator?.webView?.settings?.javaScriptEnabled = true

        // Page scripts reach every @JavascriptInterface method below as client.methodName.
        agentWeb?.jsInterfaceHolder?.addJavaObject("client", this)
        //统一开启广告回调
        launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            dismissLoadingDialog()
            // Any other result code only closes the loading dialog.
            if (result.resultCode == ShowSignAdActivity.RESULT_CODE) { //签到激励视频
                val agentWeb = agentWeb ?: return@registerForActivityResult
                agentWeb.jsAccessEntrace?.quickCallJs("signSuccess")
            }
        }
    }

    override fun LoadUrlData(webUrl: String) {
        // The first call is skipped because lazyLoadData already loads the starting url. For
        // example, LoadUrlData("a") followed by LoadUrlData("b") ignores "a", then loads "b" and
        // stores it in url.
        if (isFirstLoad) {
            isFirstLoad = false
            return
        }
        // Storing the new address also moves the host that getToken compares against.
        url = webUrl
        agentWeb?.urlLoader?.loadUrl(webUrl)
    }

    override fun lazyLoadData() {
        agentWeb?.urlLoader?.loadUrl(url)
    }

    override fun initObserve() {
        // Pay results posted on the "wxPay" bus are passed to the page's wxPay function, alongside
        // the immediate "cancel" that jsWxPay sends on failure.
        LiveEventBus.get<String>("wxPay").observe(this) {
            val agentWeb = agentWeb ?: return@observe
            agentWeb.jsAccessEntrace?.quickCallJs("wxPay", it)
        }

        //监听商城的菜单按钮，配置了短视频地址时跳转过去
        if (url == BaseUrls.SHOP_HOME_URL) {
            LiveEventBus.get<Any>("jumpShopDiscover").observe(this) {
                // When no short-video address is configured, the event is ignored.
                if (!AppAdConfig.config?.short_video_nav_url.isNullOrEmpty()) {
                    val agentWeb = agentWeb ?: return@observe
                    agentWeb.urlLoader?.loadUrl(AppAdConfig.config?.short_video_nav_url?.appendMultiShopToken())
                }
            }
        }
        if (url == BaseUrls.TASK_URL) {
            //视频播完视频逻辑
            LiveEventBus.get<String>("loadAdStatus").observe(this) { status ->
                ThreadUtils.runOnUiThread {
                    LogUtils.i("WebFragment LiveEventBus loadAdStatus: $status   adTaskTyp $adTaskType")
                    val loadAdStatus = status.toString()
                    if (adTaskType == 1) {
                        val agentWeb = agentWeb ?: return@runOnUiThread
                        agentWeb.jsAccessEntrace?.quickCallJs("sjmJSAdSdkCallBackAd", loadAdStatus)
                    } else if (adTaskType == 2) {
                        val agentWeb = agentWeb ?: return@runOnUiThread
                        agentWeb.jsAccessEntrace?.quickCallJs("sjmJSAdSdkCallBack", loadAdStatus)
                    } else if (adTaskType == 3) {
                        val agentWeb = agentWeb ?: return@runOnUiThread
                        agentWeb.jsAccessEntrace?.quickCallJs(
                            "sjmJSAdSdkCallBackLuck",
                            loadAdStatus
                        )
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Puts the "url" argument in place; initView reads it through requireArguments.
         */
        fun newInstance(url: String): WebFragment {
            val webFragment = WebFragment()
            val bundle = bundleOf()
            bundle.putString("url", url)
            webFragment.arguments = bundle
            return webFragment
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh ad is fetched when none is cached or the cached one has already been shown; a
        // loaded but unshown ad is kept.
        if (mInterstitialAd == null || mInterstitialAd!!.isShow) {
            getInterstitialAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets AgentWeb release its web view when the fragment is destroyed.
        agentWeb?.webLifeCycle?.onDestroy()
    }

    //获取插屏广告对象
    private fun getInterstitialAd(showNow: Boolean = false) {
        // Runs in two modes. With showNow it shows the ad as soon as it loads, neither caches it
        // nor reloads after close. Without it, it caches the ad and requests a new one after every
        // close, so one is ready for the next show.
        MobSdk.getInstance().getInterstitialAd(
            requireActivity(),
            AppAdConfig.getInterstitialAdId(),
            object : InterstitialAdListenerImpl() {
                override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
                    if (showNow) {
                        interstitialAd.showAd(requireActivity())
                    } else {
                        mInterstitialAd = interstitialAd
                    }
                }

                override fun onAdClose() {
                    // One-shot ads are not replaced after closing.
                    if (showNow) return
                    //每次关闭，有需要重新请求广告
                    getInterstitialAd()
                }
            }
        )
    }

    /**
     * Gated by the open-interstitial switch. With nothing cached it loads and shows at once. With
     * a cached ad already shown it does nothing, leaving the reload to onResume or onAdClose.
     */
    private fun showOpenAd() {
        if (AppAdConfig.isOpenInterstitialAdEnable()){
            if (mInterstitialAd == null) {
                getInterstitialAd(true)
            } else {
                if (!mInterstitialAd!!.isShow) {
                    mInterstitialAd!!.showAd(requireActivity())
                }
            }
        }
    }

    @JavascriptInterface
    fun showInterstitialAd() {
        // Same flow as showOpenAd but gated by the sign-in interstitial switch.
        if (AppAdConfig.isSignInInterstitialAdEnable()) {
            if (mInterstitialAd == null) {
                getInterstitialAd(true)
            } else {
                if (!mInterstitialAd!!.isShow) {
                    mInterstitialAd!!.showAd(requireActivity())
                }
            }
        }
    }

    @JavascriptInterface
    fun jsSaveUrl(url: String) {
        // Copying and the toast are posted to the UI thread.
        ThreadUtils.runOnUiThread {
            ClipboardUtils.copyText(url)
            toastShort(getString(R.string.toast_copy_url_success))
        }
    }

    @JavascriptInterface
    fun gotoDrama() {
        LogUtils.i("WebFragment gotoDrama")
        // 设置目标页面的下标
        ThreadUtils.runOnUiThread {
            (activity as MainActivity).showBottomTab(MainTab.DRAMA)
        }
    }

    @JavascriptInterface
    fun gotoCash() {
        LogUtils.i("WebFragment gotoCash")
        // Opens the withdraw screen for the host activity.
        WithdrawActivity.start(requireActivity())
    }

    //签到完成页面事件
    @JavascriptInterface
    fun showSignAd(adId: String) {
        LogUtils.i("WebFragment showSignAd")
        ThreadUtils.runOnUiThread {
            // Launched through the shared launcher so that ShowSignAdActivity.RESULT_CODE comes
            // back and triggers the page's signSuccess; the page's adId travels as "posId".
            val intent = Intent()
            intent.setClass(activity as MainActivity, ShowSignAdActivity::class.java)
            intent.putExtra("posId", adId)
            launcher?.launch(intent)
        }
    }

    @JavascriptInterface
    fun gotoSeeTaskAd(id: String) {
        LogUtils.i("WebFragment gotoSeeTaskAd: $id")
        ThreadUtils.runOnUiThread {
            RedPacketDialog(requireActivity())
                .setTop("奖励红包").setTitleSize(20f)
                .setTitle("看广告领金币")
                .setMainBtn(true) {
                    // backAD is called before the switch check, so the page hears it even when
                    // reward ads are off.
                    agentWeb?.jsAccessEntrace?.quickCallJs("backAD")
                    //校验是否打开
                    if (!AppAdConfig.isRewardAdEnable()) {
                        toastShort(getString(R.string.toast_ads_no_turned_on))
                        return@setMainBtn
                    }

                    // The reward-ad screen is launched through the launcher, so its loading dialog
                    // is closed when it returns.
                    launcher?.launch(
                        ShowADActivity.createIntent(
                            requireActivity(),
                            "2",
                            id
                        )
                    )
                }
                .setCloseListener {
                    agentWeb?.jsAccessEntrace?.quickCallJs("backAD")
                }
                .show()
        }

        // Called right after posting the dialog without waiting for it, so an interstitial may
        // show together with the red packet dialog.
        showOpenAd()
    }

    /**
     * 只设置类型
     */
    @JavascriptInterface
    fun onlySetupTaskId(adTaskTypeTemp: Int) {
        // Only stores the type; the loadAdStatus observer and onlyWatchAd read it later.
        adTaskType = adTaskTypeTemp
    }

    /**
     * 在线客服
     */
    @JavascriptInterface
    fun onlineHelp() {
        // Opens the customer-service page in a separate WebActivity.
        WebActivity.start(requireActivity(), "在线客服", BaseUrls.BASE_KEFU)
    }

    @JavascriptInterface
    fun onlyWatchAd() {
        // Sends the type last set through onlySetupTaskId, or 0 if the page never set one.
        launcher?.launch(
            ShowADActivity.createIntent(
                requireActivity(), "2", "0", "2", adTaskType
            )
        )
    }

    //h5检查更新
    @JavascriptInterface
    fun updateVersion() {
        ThreadUtils.runOnUiThread {
            // A missing config is treated as empty. Both versionName and apkUrl must be non-empty
            // to show the update dialog; either one empty gives the same "already latest" toast.
            val versionName = AppAdConfig.config?.versionName ?: ""
            val apkUrl = AppAdConfig.config?.apkUrl ?: ""
            if (TextUtils.isEmpty(versionName)) {
                ToastUtils.showShort("当前版本已是最新版本!")
            } else {
                if (TextUtils.isEmpty(apkUrl)) {
                    ToastUtils.showShort("当前版本已是最新版本!")
                } else {
                    UpdateVersionDialog(
                        requireActivity(),
                        apkUrl,
                        versionName,
                        true
                    ).show()
                }
            }
        }
    }

    //h5退出登录
    @JavascriptInterface
    fun logoutAndroid() {
        // Logout is handled by the application object.
        AppApplication.instance.logout()
    }

    @JavascriptInterface
    fun showAdForH5() {
        //在UI线程中执行代码
        ThreadUtils.runOnUiThread {
            LogUtils.i("WebFragment showAdForH5")
            // Unlike gotoSeeTaskAd, the main button here does not call backAD; only closing the
            // dialog does.
            RedPacketDialog(requireActivity())
                .setTop("奖励红包").setTitleSize(20f)
                .setTitle("看广告领金币")
                .setMainBtn(true) {
                    //校验是否打开
                    if (!AppAdConfig.isRewardAdEnable()) {
                        toastShort(getString(R.string.toast_ads_no_turned_on))
                        return@setMainBtn
                    }

                    launcher?.launch(
                        ShowADActivity.createIntent(requireActivity())
                    )
                }
                .setCloseListener {
                    agentWeb?.jsAccessEntrace?.quickCallJs("backAD")
                }
                .show()

            // Here the interstitial request runs inside the UI-thread block, after the dialog is
            // shown.
            showOpenAd()
        }
    }

    //登录token，只给本站的网页
    @JavascriptInterface
    fun getToken(): String {
        // Hands out the token only when the current page's host matches the host of url. A page
        // that has navigated to another host gets an empty string.
        if (Uri.parse(pageUrl).host != Uri.parse(url).host) return ""
        return SPUtils.getInstance().getString("key_token")
    }

    @JavascriptInterface
    fun getCoinNum(): String {
        // When userData or coin is null, Kotlin's toString on null gives the page the text "null".
        return AppApplication.userData?.coin.toString()
    }

    /**
     * 动态弹框
     */
    @JavascriptInterface
    fun showDialog(value: String) {
        LogUtils.e("WebFragment showDialog RedPacketDialog $value")
        // The dialog appears only for a non-empty value while AppApplication.loadAdStatus equals
        // 1; otherwise the call is silently dropped.
        if (!TextUtils.isEmpty(value) && AppApplication.loadAdStatus == 1) {
            ThreadUtils.runOnUiThread {
                RedPacketDialog(requireActivity())
                    .setTop("奖励红包")
                    .setTitleSize(20f)
                    .setTitle(value)
                    .setMainBtn(false)
                    .show()
            }
        }
    }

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
        LogUtils.e("WebFragment jsWxPay")
        val weChatUtil = WechatUtils(requireActivity())
        // toPay takes appId last, so the arguments are reordered from this method's parameter
        // list.
        val isSuccess = weChatUtil.toPay(
            partnerId, prepayId, packageValue, nonceStr,
            timeStamp, sign, appId
        )
        // Only a failed start is reported here, as "cancel"; later outcomes come back through the
        // "wxPay" bus observer.
        if (!isSuccess) {
            agentWeb?.jsAccessEntrace?.quickCallJs("wxPay", "cancel")
        }
    }

    @JavascriptInterface
    fun jsZfbPay(zfbMsg: String) {
        LogUtils.e("WebFragment jsZfbPay")
        // The pay callback's result is passed unchanged to the page's zfbPay function.
        requireActivity().startAliPay(zfbMsg) {
            agentWeb?.jsAccessEntrace?.quickCallJs("zfbPay", it)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    @JavascriptInterface
    fun jsSaveImageBase64(imageBase64: String) { //h5将二维码截图保存相册
        // Work runs on a new thread so decoding and writing the file do not block the JS bridge
        // thread.
        thread {
            val bytes: ByteArray
            val bitmap: Bitmap
            // An empty string means "capture the visible web view"; that drawing is done on the UI
            // thread, and this thread waits on the FutureTask for the bitmap.
            if (imageBase64.isEmpty()) {
                //截图要在 UI 线程画
                bitmap = FutureTask { agentWeb?.webCreator?.webView?.drawToBitmap()!! }
                    .also { ThreadUtils.runOnUiThread(it) }.get()
            } else {
                // Keeping only the text after the last comma strips a data-URL prefix such as
                // "data:image/png;base64,". A string without a comma is decoded whole.
                bytes = Base64.decode(imageBase64.split(",").last())
                // Bytes that do not decode to an image end the thread with no save and no toast.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            }
            // Both sources are saved to the album as PNG.
            ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.PNG)
            ToastUtils.showShort(getString(R.string.toast_save_image_success))
        }
    }

    fun webBack(): Boolean {
        // Returns true when AgentWeb went back one page. It returns false when there is no web
        // view or no history, so the caller can handle the back press itself.
        return agentWeb != null && agentWeb!!.back()
    }
}
