/*
 * Hosts the app's main screen: a ViewPager2 with one page per MainTab entry that only a bottom tab
 * bar can switch, plus the startup work around it. loadData and onResume send view-model requests
 * for app configuration, pending withdrawals and user info. The LiveData observers registered in
 * initObserve handle the replies: they store config and user data globally, start the ad SDKs, and
 * show the update, invite-binding and withdrawal dialogs. Page changes and back presses look up
 * the current page fragment by its ViewPager2 tag, either to reload its URL or to let its web view
 * go back. Interstitial ad callbacks come back to this activity, and isLoadAd allows only one
 * request through loadInterstitialAd at a time.
 */
package com.beldera.app.v.main.activity

import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.ad.GroMobImpl
import com.beldera.app.ad.InterstitialAdListener
import com.beldera.app.ad.MobInitListener
import com.beldera.app.ad.MobSdk
import com.beldera.app.ad.info.InterstitialAd
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.csj.DramaHolder
import com.beldera.app.csj.NovHolder
import com.beldera.app.csj.VideoHolder
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.data.user.UserData
import com.beldera.app.databinding.ActivityMainBinding
import com.beldera.app.enums.MainTab
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.WechatUtils
import com.beldera.app.utils.YiDunUtils
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.dialog.UpdateVersionDialog
import com.beldera.app.v.main.dialog.BindInviteDialog
import com.beldera.app.v.main.dialog.WaitWithdrawDialog
import com.beldera.app.v.main.fragment.BlankFragment
import com.beldera.app.v.main.fragment.HomeFragment
import com.beldera.app.v.main.fragment.WebFragment
import com.beldera.app.v.main.fragment.WebTaskFragment
import com.beldera.app.v.main.fragment.csj.NovelFragment
import com.beldera.app.v.main.fragment.csj.VideoDrawFragment
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

class MainActivity : BaseActivity<ActivityMainBinding>(2), InterstitialAdListener {
    private lateinit var adapter: MainFragmentStateAdapter
    private val mainViewModel: MainViewModel by viewModels()
    private val loginViewModel: LoginViewModel by viewModels()
    /**
     * Pairs each tab with its bottom-bar view, filled in setupViewPager. Only DRAMA, TASK, MY,
     * SHOP and GAME have a view, so showing any other tab leaves every tab view unselected.
     */
    private val tabs: ArrayList<Pair<MainTab, View>> = ArrayList()

    private var waitWithdrawDialog: WaitWithdrawDialog? = null
    private var bindInviteDialog: BindInviteDialog? = null

    /**
     * Set the first time the invite dialog opens. onResume refetches user info on every resume,
     * and without this flag each refetch could open the dialog again.
     */
    private var isBindShow = false
    /**
     * True while an interstitial request or its display is in progress. It is cleared by
     * onAdLoadFail, onAdPlayFail and onAdClose, but not by onAdPlaySuccess.
     */
    private var isLoadAd = false

    override fun initViews() {
        // Closes every other activity, which leaves this one as the root screen.
        ActivityUtils.finishOtherActivities(MainActivity::class.java)
        setupViewPager()
    }

    override fun initObserve() {
        loginViewModel.userInfoLiveData.observe(this) { result ->
            updateUserInfo(result)
        }
        mainViewModel.appConfigLiveData.observe(this) { config ->
            updateAppConfiguration(config)
        }
        loginViewModel.bindAgentData.observe(this) { resp ->
            dismissLoadingDialog()
            // A reply with no payload counts as a successful bind. In that case the invite dialog
            // is closed; errors only show a toast.
            resp.parseData {
                empty {
                    toastShort(this@MainActivity, "绑定成功")
                    bindInviteDialog?.dismiss()
                }
                error { _, errorMsg ->
                    toastShort(this@MainActivity, errorMsg)
                }
            }
        }
        mainViewModel.waitWithDrawLiveData.observe(this) { resp ->
            resp.parseData {
                success {
                    // A dialog is built only when there are pending items. Each new emission
                    // creates a fresh dialog and replaces the stored reference.
                    if (it.data.isNotEmpty()) {
                        waitWithdrawDialog = WaitWithdrawDialog(this@MainActivity).setList(it.data)
                            .setOnClickMatchListener {
                                WechatUtils(this@MainActivity).toWithdraw(it?.query)
                            }
                        waitWithdrawDialog?.show()
                    }
                }
            }
        }
        LiveEventBus.get<Any>("wxWithdraw").observe(this) {
            waitWithdrawDialog?.updateWithdrawStatus()
            // Reports the withdrawal to the server only when the dialog's static withdrawId has
            // been set.
            WaitWithdrawDialog.withdrawId?.let { mainViewModel.successWithDraw(it) }
        }
        LiveEventBus.get<String>("loadAdStatus")
            .observe(this) { status ->
                LogUtils.i("WebFragment LiveEventBus  p1   ${status} ")
                // FragmentStateAdapter tags each fragment "f" plus its item id, and the default
                // item id is the position, so this finds the fragment for the current page. The
                // status is forwarded only if that page is a visible WebTaskFragment.
                val fragment = supportFragmentManager.findFragmentByTag("f" + dataBinding.viewPage.currentItem)
                if (fragment is WebTaskFragment) {
                    if (fragment.isVisible) {
                        fragment.onAdPlaySuccess(status.toString())
                    }
                }
            }
    }

    override fun initListener() {
        with(ClickDelayUtils) {
            dataBinding.llDrama.doClickDelay {
                showBottomTab(MainTab.DRAMA)
            }
            dataBinding.llMy.doClickDelay {
                showBottomTab(MainTab.MY)
                // The My tab triggers an interstitial only when the config flag allows it.
                // loadInterstitialAd then drops repeat taps while one is active.
                if (AppAdConfig.isMineInterstitialAdEnable) {
                    loadInterstitialAd()
                }
            }
            dataBinding.llTask.doClickDelay {
                showBottomTab(MainTab.TASK)
            }
            dataBinding.llShop.doClickDelay {
                showBottomTab(MainTab.SHOP)
            }
            dataBinding.llGame.doClickDelay {
                showBottomTab(MainTab.GAME)
            }
        }
        dataBinding.viewPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Each time a web tab becomes current, its URL is loaded again. For example,
                // showBottomTab(MainTab.SHOP) calls setCurrentItem(SHOP.ordinal), which reaches
                // this callback and calls LoadUrlData(SHOP_HOME_URL). Other positions load
                // nothing.
                val fragment = supportFragmentManager.findFragmentByTag("f" + dataBinding.viewPage.currentItem) as BaseFragment<*>
                if (position == MainTab.MY.ordinal) {
                    fragment.LoadUrlData(BaseUrls.MY_URL)
                } else if (position == MainTab.SHOP.ordinal) {
                    fragment.LoadUrlData(BaseUrls.SHOP_HOME_URL)
                } else if (position == MainTab.GAME.ordinal) {
                    fragment.LoadUrlData(BaseUrls.HOME_URL)
                } else if (position == MainTab.TASK.ordinal) {
                    fragment.LoadUrlData(BaseUrls.TASK_URL)
                }
            }
        })
    }

    override fun loadData() {
        // The loading dialog is dismissed by whichever config or user-info reply arrives first,
        // because both handlers call dismissLoadingDialog.
        showLoadingDialog()
        initGroMob()
        mainViewModel.getAppConfig()
        mainViewModel.getWaitWithDraw()
    }

    override fun onResume() {
        super.onResume()
        /**
         * 获取用户信息
         */
        loginViewModel.getUserInfo()
    }

    private fun setupViewPager() {
        adapter = MainFragmentStateAdapter(this)
        dataBinding.viewPage.adapter = adapter
        // Swiping is disabled, so pages change only through showBottomTab.
        dataBinding.viewPage.isUserInputEnabled = false
        // A limit equal to the page count keeps every page that has been created alive instead of
        // destroying it off screen.
        dataBinding.viewPage.offscreenPageLimit = MainTab.entries.size
        tabs.add(Pair(MainTab.DRAMA, dataBinding.llDrama))
        tabs.add(Pair(MainTab.TASK, dataBinding.llTask))
        tabs.add(Pair(MainTab.MY, dataBinding.llMy))
        tabs.add(Pair(MainTab.SHOP, dataBinding.llShop))
        tabs.add(Pair(MainTab.GAME, dataBinding.llGame))
        // The first tab shown is GAME. It is applied 100 ms later on the UI thread rather than
        // directly inside initViews.
        ThreadUtils.runOnUiThreadDelayed(
            {
                showBottomTab(MainTab.GAME)
            }, 100
        )
    }

    /**
     * 更新广告配置
     */
    private fun updateAppConfiguration(resp: BaseResp<ConfigurationInfo>) {
        dismissLoadingDialog()
        resp.parseData {
            success { config ->
                AppAdConfig.config = config
                //初始化易盾
                if (config.yidunStatus == 1) {
                    // YiDun is started only when the config's yidunStatus equals 1.
                    YiDunUtils.initYiDun(this@MainActivity, config.productId)
                }
                // The update dialog appears only when both the APK URL and the version name are
                // non-empty.
                if (!TextUtils.isEmpty(config.apkUrl) && !TextUtils.isEmpty(config.versionName)) {
                    UpdateVersionDialog(
                        this@MainActivity, config.apkUrl, config.versionName
                    ).show()
                }
                // The ad SDK is initialised only once. A banner is loaded into flContainer on
                // every successful config reply.
                if (!MobSdk.getInstance().isInit) {
                    MobSdk.getInstance().initSdk(this@MainActivity, AppAdConfig.adAppId, AppAdConfig.adAppKey, false)
                }
                MobSdk.getInstance().loadBannerAd(this@MainActivity, AppAdConfig.bannerAdId, dataBinding.flContainer)
            }
        }
    }

    /**
     * 更新用户信息
     */
    private fun updateUserInfo(resp: BaseResp<UserData>) {
        dismissLoadingDialog()
        resp.parseData {
            success { userData ->
                AppApplication.userData = userData
                // The user id is kept in SharedPreferences under key_userId.
                SPUtils.getInstance().put("key_userId", userData.uid)
                // The invite dialog needs bindType other than 1 and bindStatus 0. For example,
                // bindType 2 opens it with true, bindType 3 opens it with false, and bindType 1
                // never opens it.
                if (!isBindShow && userData.bindType != 1L && userData.bindStatus == 0L) {
                    isBindShow = true
                    bindInviteDialog = BindInviteDialog(this@MainActivity, userData.bindType != 3L).setOnConfirmClickListener {
                        showLoadingDialog()
                        // This loading dialog is dismissed by the bindAgentData observer when the
                        // bind reply arrives.
                        loginViewModel.bindAgent(it)
                    }.apply {
                        show()
                    }
                }
            }
            error { _, errorMsg ->
                toastShort(this@MainActivity, errorMsg)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first goes to the current web page. If its web view cannot go back, the exit check
        // runs: exitTime starts at 0, so the first press is always more than 2000 ms later and
        // only shows a toast. A second press within 2000 ms falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 检查当前选中的 Fragment 是否是 ViewPager 中的网页 Fragment
            val currentItem = supportFragmentManager.findFragmentByTag("f" + dataBinding.viewPage.currentItem)
            if (currentItem is WebFragment) {
                // 如果当前 Fragment 是 WebFragment 并且是可见的
                if (currentItem.isVisible) {
                    // 执行 WebView 的返回操作
                    if (currentItem.webBack()) {
                        return true // 如果 WebView 已处理返回事件，拦截事件
                    }
                }
            } else if (currentItem is WebTaskFragment) {
                if (currentItem.isVisible) {
                    // 执行 WebView 的返回操作
                    if (currentItem.webBack()) {
                        return true // 如果 WebView 已处理返回事件，拦截事件
                    }
                }
            }
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                toastShort(this, "再按一次退出程序")
                exitTime = System.currentTimeMillis()
                // The first press is not passed to super; it only records the time.
                return false
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private var exitTime: Long = 0

    /**
     * Starts one interstitial request, with this activity as the listener. The guard stays set
     * until load failure, play failure or close.
     */
    private fun loadInterstitialAd() {
        if (isLoadAd) return
        isLoadAd = true
        MobSdk.getInstance().getInterstitialAd(this, AppAdConfig.getInterstitialAdId(), this)
    }


    fun showBottomTab(tab: MainTab) {
        // Video tabs get a black navigation bar and tab background, and the NOVEL tab and all
        // other tabs get a white one. The page then switches without scroll animation.
        when (tab) {
            MainTab.NOVEL -> {
                setBar(0)
                dataBinding.llTab.setBackgroundResource(R.color.white)
            }

            MainTab.VIDEO, MainTab.VIDEO_KS -> {
                setBar(1)
                ImmersionBar.with(this).navigationBarColor(R.color.black).init()
                dataBinding.llTab.setBackgroundResource(R.color.black)
            }

            else -> {
                setBar(2)
                dataBinding.llTab.setBackgroundResource(R.color.white)
            }
        }
        for (info in tabs) {
            // Marks only the view whose tab matches as selected.
            info.second.setSelected(tab == info.first)
        }
        dataBinding.viewPage.setCurrentItem(tab.ordinal, false)
    }

    /**
     * 初始化穿山甲
     */
    private fun initGroMob() {
        // The drama, video and novel holders are initialised only after the SDK reports success.
        GroMobImpl.initSdk(AppApplication.instance, "YOUR_GROMORE_APP_ID", listener = object : MobInitListener {
            override fun onSuccess() {
                LogUtils.e("CsjAdHolder init success")
                DramaHolder.init(AppApplication.instance)
                VideoHolder.init(AppApplication.instance)
                NovHolder.init(AppApplication.instance)
            }

            override fun onFail(code: Int, msg: String?) {
            }
        })
    }

    override fun <AD> onAdLoadSuccess(interstitialAd: InterstitialAd<AD>) {
        // A loaded interstitial is shown at once. isLoadAd stays true until the ad closes or fails
        // to play.
        interstitialAd.showAd(this)
    }

    override fun onAdLoadFail() {
        isLoadAd = false
    }

    override fun onAdPlaySuccess() {
    }

    override fun onAdPlayFail() {
        isLoadAd = false
    }

    override fun onAdClose() {
        isLoadAd = false
    }

    override fun onAdClick() {
    }

    override fun onAdReward() {
    }

    /**
     * Builds page fragments by MainTab ordinal. Both video tabs get their own VideoDrawFragment,
     * and any ordinal not listed gets a BlankFragment.
     */
    class MainFragmentStateAdapter(activity: FragmentActivity) : FragmentStateAdapter(
        activity
    ) {
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                MainTab.DRAMA.ordinal -> HomeFragment()
                MainTab.VIDEO.ordinal -> VideoDrawFragment()
                MainTab.VIDEO_KS.ordinal -> VideoDrawFragment()
                MainTab.NOVEL.ordinal -> NovelFragment()
                MainTab.MONEY.ordinal -> WebFragment.newInstance(BaseUrls.BASE_MONEY_URL)
                MainTab.MY.ordinal -> WebFragment.newInstance(BaseUrls.MY_URL)
                MainTab.SHOP.ordinal -> WebFragment.newInstance(BaseUrls.SHOP_HOME_URL)
                MainTab.GAME.ordinal -> WebTaskFragment.newInstance(BaseUrls.HOME_URL)
                MainTab.TASK.ordinal -> WebTaskFragment.newInstance(BaseUrls.TASK_URL)
                else -> BlankFragment()
            }
        }

        override fun getItemCount(): Int {
            // One page for every MainTab entry, so each tab's ordinal is a valid position.
            return MainTab.entries.size
        }
    }
}
