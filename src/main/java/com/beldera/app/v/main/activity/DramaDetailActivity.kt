/*
 * Plays one short drama inside this screen through the DJX SDK's drama detail widget and gates
 * locked episodes behind a rewarded ad. The drama and entry source are handed over through static
 * companion fields that start() sets and initExtras reads. initViews registers the ad result
 * launcher and requests app config and user info. When the config arrives and the SDK has started,
 * initWidget builds the widget with an unlock listener and a draw-ad view, and showDrama mounts
 * its fragment. A locked episode is unlocked at once for users with a nonzero movieLevel;
 * otherwise the drama and callback are parked in dramaStart and callbackStart until ShowADActivity
 * returns a reward.
 */
package com.beldera.app.v.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.LogUtils
import com.bytedance.sdk.djx.DJXPlaySpeedScope
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXCustomView
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.model.DJXUnlockModeType
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.ad.GroMobImpl
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.impl.CustomAdListenerImpl
import com.beldera.app.ad.impl.InterstitialAdListenerImpl
import com.beldera.app.ad.info.CustomAd
import com.beldera.app.ad.info.GroMobCustomAd
import com.beldera.app.ad.info.InterstitialAd
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivityDramaDetailBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.dialog.InfoDialog
import com.beldera.app.v.main.dialog.RedPacketDialog
import com.beldera.app.v.main.dialog.SpeedDialog
import com.gyf.immersionbar.ImmersionBar

/**
 * 短剧详情
 */
class DramaDetailActivity : BaseActivity<ActivityDramaDetailBinding>(3) {

    /**
     * Activity-scoped; its appConfigLiveData and userInfoLiveData are consumed in initObserve.
     */
    private val mainViewModel by viewModels<MainViewModel>()
    /**
     * Copied from outerDrama in initExtras; when null, initWidget creates no widget, so dpWidget
     * stays null.
     */
    private var drama: DJXDrama? = null
    /**
     * Set only by initWidget, and every use goes through a safe call, so speed, the more button
     * and destroy do nothing before the config arrives.
     */
    private var dpWidget: IDJXWidget? = null
    /**
     * Holds the most recently loaded interstitial; every successful load in getInterstitialAd
     * replaces it.
     */
    private var mInterstitialAd: InterstitialAd<*>? = null
    private var launcher: ActivityResultLauncher<Intent>? = null

    /**
     * True after unlockFlowStart unlocks without an ad, so showCustomAd reports the reward
     * straight away; the ad-result path sets it back to false.
     */
    private var skip = false
    /**
     * Starts from cached user data and is overwritten when getUserInfo responds; null or 0 sends
     * the user through the ad flow, and any other value unlocks directly.
     */
    var movieLevel = AppApplication.getUserData()?.movieLevel
    /**
     * Must be assigned in unlockFlowStart before the launcher result is handled, because the
     * result callback reads it together with dramaStart.
     */
    private lateinit var callbackStart: IDJXDramaUnlockListener.UnlockCallback
    private var customAdCallback: IDJXDramaUnlockListener.CustomAdCallback? = null

    override fun initExtras() {
        drama = outerDrama
        if (drama == null) {
            InfoDialog(this)
                .setContent("短剧资料异常，即将退出该页面")
                .setCancel("", true)
                .setSure("好的")
                .setConfirmListener { finish() }
                .show()
        }
    }

    override fun initViews() {
        // Registered during initViews because the Activity Result API requires registration before
        // the activity reaches STARTED.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            dismissLoadingDialog() // 展示广告的回调

            val resultCode = result.resultCode
            val ecpm = result.data?.getStringExtra("ecpm") ?: ""
            val gue = result.data?.getStringExtra("gue") ?: ""

            // A reward needs both ShowADActivity.RESULT_CODE and a non-empty ecpm; for example, a
            // cancelled result or an empty ecpm leaves the episode locked.
            if (resultCode == ShowADActivity.RESULT_CODE && !TextUtils.isEmpty(ecpm)) {
                skip = false
                // Completes the unlock that unlockFlowStart deferred, using the drama and callback
                // it saved.
                unlockDrama(dramaStart, callbackStart)

                RedPacketDialog(this)
                    .setTop("奖励红包")
                    .setTitleSize(20f)
                    .setTitle("您已获得${ecpm}金豆，${gue}股额")
                    .setMainBtn(false)
                    .show()

                // 每次发放奖励后插屏一次
                showInterstitialAd()
            }
        }

        // 可滑动界面时: bar要透明--> 底要透明
        ImmersionBar
            .with(this)
            .navigationBarColor(android.R.color.transparent)
            .titleBarMarginTop(dataBinding.toolbar)
            .init()

        // Shows the entry episode index; onDJXPageChange rewrites this title as the user swipes.
        dataBinding.tvTitle.text = "第${drama?.index}集"
        dataBinding.ivBack.setOnClickListener { finish() }

        // 倍速
        ClickDelayUtils.doClickDelay(dataBinding.djxDramaDetailSpeed) {
            // The dialog opens at the current speed, and its listener stores the chosen value back
            // into curSpeed.
            SpeedDialog(this, curSpeed)
                .setOnSpeedListener { speed ->
                    curSpeed = speed
                    val srcDrawable = dataBinding.djxDramaDetailSpeed.drawable
                    // The icon is white at normal speed 1f and takes the main colour for any other
                    // speed, such as 1.5f.
                    srcDrawable.setTint(getColor(if (speed == 1f) R.color.white else R.color.main_color))
                    dataBinding.djxDramaDetailSpeed.setImageDrawable(srcDrawable)
                    setSpeedPlay(speed)
                }
                .show()
        }
        // 更多
        ClickDelayUtils.doClickDelay(dataBinding.djxDramaDetailMore) {
            dpWidget?.openMoreDialog()
        }

        // Keeps the display awake for as long as this playback screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The config response drives widget creation, and the user info response refreshes
        // movieLevel.
        mainViewModel.getAppConfig()
        mainViewModel.getUserInfo()
    }

    override fun initObserve() {
        mainViewModel.appConfigLiveData.observe(this) {
            it.parseData {
                success { config ->
                    AppAdConfig.setConfig(config)
                    // The widget is built only once the SDK reports a successful start; otherwise
                    // no player fragment is added.
                    if (DJXSdk.isStartSuccess()) {
                        initWidget()
                        // Must follow initWidget, because showDrama reads the dpWidget that
                        // initWidget creates.
                        showDrama()
                    }

                    if (AppAdConfig.isOpenInterstitialAdEnable()) {
                        // Preloads an interstitial so that a later showInterstitialAd finds one
                        // ready.
                        getInterstitialAd()
                    }
                }
                error { _, msg ->
                    toastShort(msg)
                    // Without a config the widget cannot be set up, so the screen closes after the
                    // toast.
                    finish()
                }
            }
        }

        mainViewModel.userInfoLiveData.observe(this) {
            it.parseData {
                success { userData ->
                    movieLevel = userData.movieLevel
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the SDK widget after the base class teardown has run.
        dpWidget?.destroy()
    }

    private fun initWidget() {
        // 激励广告配置
        val unlockConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_SPECIFIC, AppAdConfig.getDramaFreeNum(),
            object : IDJXDramaUnlockListener {
                /**
                 * 解锁流程触发回调
                 */
                override fun unlockFlowStart(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.UnlockCallback,
                    map: Map<String?, Any?>?
                ) {
                    // Any nonzero movieLevel skips both the interstitial and the reward ad.
                    if (movieLevel != null && movieLevel != 0) {
                        skip = true
                        unlockDrama(drama, callback)
                    } else {
                        // 插屏一次
                        showInterstitialAd()

                        // Parked here so that the launcher result can finish this unlock later.
                        dramaStart = drama
                        callbackStart = callback

                        launcher?.launch(ShowADActivity.createIntent(this@DramaDetailActivity))
                    }
                }

                /**
                 * 广告触发回调
                 */
                override fun showCustomAd(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.CustomAdCallback
                ) {
                    // Reports the ad as shown and the reward as verified, so the SDK plays the
                    // episode the user unlocked without an ad.
                    if (skip) {
                        callback.onShow("") // 通知sdk可以进行解锁后<正常播放>
                        callback.onRewardVerify(DJXRewardAdResult(true)) // 通知sdk激励广告结果反馈
                        return
                    }

                    if (AppAdConfig.isRewardAdEnable()) {
                        callback.onShow("") // 通知sdk可以进行解锁后<正常播放>
                        callback.onRewardVerify(DJXRewardAdResult(true)) // 通知sdk激励广告结果反馈
                    } else {
                        toastShort("广告未开启")

                        callback.onShow("")
                        callback.onRewardVerify(DJXRewardAdResult(true))
                    }
                }

                /**
                 * 解锁结果反馈回调
                 */
                override fun unlockFlowEnd(
                    drama: DJXDrama,
                    errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
                    map: Map<String?, Any?>?
                ) {
                }
            })
        // 以上为必传方法 ↑↑↑

        unlockConfig.hideRewardDialog(true) // 隐藏短剧弹窗
        // The SDK's top info, back and more controls are hidden because this activity draws its
        // own title, ivBack and more button, which calls openMoreDialog.
        unlockConfig.hideTopInfo(true) // 隐藏顶部剧集信息 - 宿主定制
        unlockConfig.hideBack(true, null) // 隐藏顶部返回按钮 - 宿主定制
        unlockConfig.hideMore(true) // 隐藏底部更多按钮  - 宿主定制

        unlockConfig.listener(object : IDJXDramaListener {
            /**
             * 上下滑页面切换回调
             */
            override fun onDJXPageChange(index: Int, map: Map<String?, Any?>?) {
                // 回传切到当前页码
                val anIndex = map?.get("index")
                // The SDK passes the new page number under the "index" key; when that key is
                // absent the title is cleared.
                dataBinding.tvTitle.text = if (anIndex == null) "" else "第${anIndex}集"
            }
        })
        // The SDK inserts this view between episodes as a draw-ad slot.
        unlockConfig.customView(DramaDrawAdView(this))

        // 短剧到详情页初始化
        drama?.let {
            // The entry source comes from start(), and the widget opens at the drama's own id and
            // index.
            dpWidget = DJXSdk.factory().createDramaDetail(
                DJXWidgetDramaDetailParams.obtain(it.id, it.index, unlockConfig)
                    .fromGid("1")
                    .from(enterFrom)
            )
        }
    }

    private fun showDrama() {
        // The fragment is added into flContainer; if the widget was never built, nothing is added.
        dpWidget?.getFragment()?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(dataBinding.flContainer.id, it)
            transaction.commit()
        }
    }

    private lateinit var dramaStart: DJXDrama

    /**
     * Tells the SDK that unlocking is ready, giving the same drama id, getDramaUnlockNum()
     * episodes, ad as the unlock method and no batch unlock.
     */
    private fun unlockDrama(drama: DJXDrama, callback: IDJXDramaUnlockListener.UnlockCallback) {
        // 通知sdk解锁准备完成，返回解锁所需信息
        val info = DJXDramaUnlockInfo(
            drama.id, // 必须是同一剧集id
            AppAdConfig.getDramaUnlockNum(),
            DJXDramaUnlockMethod.METHOD_AD,   // AD-广告解锁、GOLD-金币解锁
            false,   // 是否批量解锁
            null,
            false,
            DJXUnlockModeType.UNLOCKTYPE_DEFAULT
        )
        callback.onConfirm(info)
    }

    private fun getInterstitialAd() {
        // Loads an interstitial asynchronously; the result arrives later through the listener, not
        // as a return value.
        MobSdk.instance.getInterstitialAd(this, AppAdConfig.getInterstitialAdId(), object : InterstitialAdListenerImpl() {

            override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
                mInterstitialAd = interstitialAd
            }

            override fun onAdClose() {
                // Starts a new load after each close, so the next show has a fresh ad.
                getInterstitialAd()
            }
        })
    }

    private fun showInterstitialAd() {
        if (AppAdConfig.isOpenInterstitialAdEnable()) {
            // With no cached ad, this call only starts a load, so nothing is shown until a later
            // call.
            if (mInterstitialAd == null) {
                getInterstitialAd()
            } else {
                // Does not show again while the current ad is already on screen.
                if (mInterstitialAd != null && !mInterstitialAd!!.isShow()) {
                    mInterstitialAd?.showAd(this@DramaDetailActivity)
                }
            }
        }
    }

    /**
     * Shared between the speed dialog, which opens at this value, and the icon tint.
     */
    var curSpeed = 1f

    fun setSpeedPlay(speed: Float) {
        // The DRAMA scope applies the speed to the whole drama rather than a single episode.
        dpWidget?.setSpeedPlay(speed, DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_DRAMA)
    }

    companion object {
        /**
         * A static handoff that each start() call overwrites, so the activity opens the drama from
         * the latest call.
         */
        private var outerDrama: DJXDrama? = null
        private var enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT

        fun start(context: Context, drama: DJXDrama, from: DJXWidgetDramaDetailParams.DJXDramaEnterFrom) {
            outerDrama = drama
            enterFrom = from
            val intent = Intent(context, DramaDetailActivity::class.java)
            // NEW_TASK lets start() be called from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Supplies the draw-ad page for the SDK feed; each bindHolder builds a fresh container and
     * loads an ad into it asynchronously.
     */
    class DramaDrawAdView(val act: Activity) : IDJXCustomView {
        private var myListener: IDJXCustomView.IDJXNotifyListener? = null
        private var drawAd: GroMobCustomAd? = null

        /**
         * Keeps the SDK listener so that a dislike can ask the SDK to remove this page.
         */
        override fun notifyListener(listener: IDJXCustomView.IDJXNotifyListener?) {
            myListener = listener
        }

        override fun createHolder(position: Int, dramaIndex: Int) {
            LogUtils.e("drama draw ad createHolder")
        }

        override fun bindHolder(position: Int, dramaIndex: Int): View {
            LogUtils.e("drama draw ad bindHolder")
            // The container is returned empty right away, and the ad view is added once loading
            // succeeds.
            val container = FrameLayout(act)
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            GroMobImpl.getDramaDrawAd(act, "YOUR_DRAW_AD_ID", object : CustomAdListenerImpl() {

                override fun <A> onAdLoadSuccess(ad: CustomAd<A>) {
                    // drawAd keeps only the most recently loaded ad, so onDestroy releases only
                    // that one.
                    drawAd = ad as GroMobCustomAd
                    drawAd?.let {
                        // 注册dislike监听器
                        it.adInfo.setDislikeCallback(act, object : TTAdDislike.DislikeInteractionCallback {
                            override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                                // Choosing a dislike reason makes the SDK remove this custom page
                                // from the feed.
                                myListener?.notifyDelete()
                            }

                            override fun onCancel() {}

                            override fun onShow() {}
                        })
                        // 已获取广告，可展示广告
                        container.addView(it.adInfo.adView)
                        // Renders only after the ad view has been attached to the container.
                        it.adInfo.render()
                    }
                }

            })

            return container
        }

        override fun selectHolder(position: Int, dramaIndex: Int) {
            LogUtils.e("drama draw ad selectHolder")
        }

        override fun onDestroy() {
            LogUtils.e("drama draw ad onDestroy")
            // Releases the last loaded draw ad when the SDK destroys this custom view.
            drawAd?.adInfo?.destroy()
        }
    }
}
