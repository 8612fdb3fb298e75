/*
 * Hosts a novel reader for the story passed in the launch intent and configures it with ad-gated
 * chapter locks, a banner ad and middle-page ads. The reader opens once both the novel and drama
 * SDK holders report a successful start. Per-story lock flags live in listMap: onEnter builds
 * them, onUnlockEnd clears them chapter by chapter, and the lock interceptor and onChapterSelected
 * read them. The map is saved as JSON in shared preferences under a per-user key. When the SDK
 * asks for a custom ad, its callback is kept in unlockCallback, and either the reward is granted
 * at once or ecpmObserver completes it from strings posted on the NovelDetailActivity bus channel.
 */
package com.beldera.app.v.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ThreadUtils
import com.bytedance.sdk.nov.api.NovRewardAdResult
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.iface.INovBannerAdProvider
import com.bytedance.sdk.nov.api.iface.INovLockerInterceptor
import com.bytedance.sdk.nov.api.iface.INovLockerViewProvider
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider
import com.bytedance.sdk.nov.api.iface.INovReaderListener
import com.bytedance.sdk.nov.api.iface.INovUnlockListener
import com.bytedance.sdk.nov.api.model.NovPage
import com.bytedance.sdk.nov.api.model.NovStory
import com.bytedance.sdk.nov.api.params.NovReaderConfig
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView
import com.bytedance.sdk.nov.api.widget.AbsNovPageView
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.ad.MobSdk
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.csj.DramaHolder
import com.beldera.app.csj.NovHolder
import com.beldera.app.data.mine.NovelInfo
import com.beldera.app.databinding.ActivityNovelDetailBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.utils.gone
import com.beldera.app.v.main.dialog.RedPacketDialog
import com.beldera.app.v.main.view.NovBannerView
import com.beldera.app.v.main.view.NovLockerView
import com.beldera.app.v.main.view.NovPageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus

class NovelDetailActivity : BaseActivity<ActivityNovelDetailBinding>() {

    companion object {
        private const val EXTRA_NOV_STORY = "extra_nov_story"

        @JvmStatic
        fun start(context: Context, novStory: NovStory) {
            // initExtras reads the story back with getSerializableExtra under the same key.
            context.startActivity(
                Intent(context, NovelDetailActivity::class.java)
                    .putExtra(EXTRA_NOV_STORY, novStory)
            )
        }
    }

    /**
     * Stays null until getNovel's result arrives, so until then the middle-page interval uses its
     * fallback of 5.
     */
    private var novelInfo: NovelInfo? = null
    private var novStory: NovStory? = null
    private val mainViewModel by viewModels<MainViewModel>()
    private lateinit var ecpmObserver: Observer<String>
    /**
     * Holds the callback from the latest onShowCustomAd, and each grant path calls onShow before
     * onRewardVerify on it. Both ecpmObserver and the direct-grant branch use it.
     */
    var unlockCallback: INovUnlockListener.CustomAdCallback? = null
    /**
     * Maps story id to a map from 1-based chapter number strings to a locked flag, for example
     * "42" to {"11": true, "12": false}.
     */
    private var listMap: MutableMap<String, MutableMap<String, Boolean>> = mutableMapOf()
    override fun initExtras() {
        // The safe cast leaves novStory null when the extra is missing or of another type, and
        // loadData then returns without opening anything.
        novStory = intent.getSerializableExtra(EXTRA_NOV_STORY) as? NovStory
    }

    override fun initViews() {

    }

    override fun initObserve() {
        mainViewModel.novelSettingLiveData.observe(this) {
            novelInfo = it.data
        }
        // A non-empty string is taken as a successful ad and shown as a coin reward. An empty
        // string reports the unlock as failed.
        ecpmObserver = Observer {
            if (it.isNotEmpty()) {
                unlockCallback?.onShow("")
                // The dialog opens 200 ms later on whichever activity is on top at that moment,
                // not necessarily this one.
                ThreadUtils.runOnUiThreadDelayed({
                    RedPacketDialog(ActivityUtils.getTopActivity())
                        .setTop("奖励红包")
                        .setTitleSize(20f)
                        .setTitle("恭喜获得${it}金币")
                        .setMainBtn(false) {
                            // Both the main button and closing the dialog verify the reward, so
                            // dismissing it still unlocks the chapter.
                            unlockCallback?.onRewardVerify(NovRewardAdResult(true))
                        }
                        .setCloseListener {
                            unlockCallback?.onRewardVerify(NovRewardAdResult(true))
                        }
                        .show()
                }, 200L)
            } else {
                unlockCallback?.onRewardVerify(NovRewardAdResult(false))
            }
        }
        // observeForever keeps this observer active while the activity is stopped behind another
        // screen, which is why onDestroy must remove it by hand.
        LiveEventBus.get<String>("NovelDetailActivity")
            .observeForever(ecpmObserver)
        // Lifecycle-bound, this opens the reader after NovHolder.init in loadData reports success
        // on this channel.
        LiveEventBus.get<Any>("novelSdkInitSuccess").observe(this) {
            openReader(novStory!!)
        }
    }

    override fun loadData() {
        if (novStory == null) return
        // Both holders must already be started to open at once. Otherwise only the novel SDK is
        // initialised, and the novelSdkInitSuccess observer opens the reader later.
        if (NovHolder.isStartSuccess() && DramaHolder.isStartSuccess()) {
            openReader(novStory!!)
        } else {
            NovHolder.init(AppApplication.instance)
        }

        // Reader settings are requested on both paths, since they feed the middle-page interval.
        mainViewModel.getNovel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with observeForever in initObserve; leaving it registered would keep calling into
        // a destroyed activity's callback.
        LiveEventBus.get<String>("NovelDetailActivity")
            .removeObserver(ecpmObserver)
    }

    private fun openReader(story: NovStory) {
        // Custom reward mode makes the SDK call onShowCustomAd instead of showing its own ad, so
        // the unlock listener must supply the reward.
        val config = NovReaderConfig().apply {
            setRewardAdMode(NovReaderConfig.NovRewardAdMode.MODE_CUSTOM)
            setCustomLockerViewProvider(createLockerViewProvider())
            setUnlockListener(createUnlockListener())
            setLockerInterceptor(object : INovLockerInterceptor {

                /**
                 * 是否拦截章节
                 */
                override fun onInterceptPage(novPage: NovPage): Boolean {
                    LogUtils.e(novPage.toString())
                    // A page is intercepted only when its stored flag is true, so unknown stories
                    // or chapters read as unlocked. The lookup uses the novStory field that
                    // onEnter sets, not the page.
                    return listMap[novStory?.id.toString()]?.get(novPage.chapterId) == true
                }
            })
            setReaderListener(createReaderListener())
            setBannerAdProvider(createBannerViewProvider())
            setMiddlePageAdProvider(createMiddlePageAdProvider())
        }
        val readerParams = NovWidgetReaderParams(story, config)
        // When factory() returns null, nothing opens and no error is raised here.
        NovSdk.factory()?.openReader(readerParams)
    }

    private fun createLockerViewProvider(): INovLockerViewProvider {
        return object : INovLockerViewProvider {
            override fun getView(): NovLockerView {
                // Builds the lock screen from the red packet dialog layout inflated into the
                // locker view, then hides fl_container and centres the background vertically.
                val lockerView =
                    NovLockerView(ActivityUtils.getTopActivity())
                val lockView = View.inflate(
                    ActivityUtils.getTopActivity(),
                    R.layout.dialog_red_packet,
                    lockerView
                )
                lockView.findViewById<View>(R.id.fl_container).gone()
                lockView.findViewById<View>(R.id.iv_bg).let { bgView ->
                    bgView.layoutParams = (bgView.layoutParams as ConstraintLayout.LayoutParams).apply {
                        verticalBias = 0.5f
                    }
                }
                lockView.findViewById<TextView>(R.id.tv_top).text = "奖励红包"
                lockView.findViewById<TextView>(R.id.tv_title).let {
                    it.textSize = 20f
                    // Tells the reader how many chapters one ad opens, the same novUnlockNum step
                    // used to place locks in onEnter.
                    it.text = "看广告即可解锁${AppAdConfig.novUnlockNum}章小说"
                }

                // The layout's main button becomes the control the SDK treats as the unlock
                // trigger.
                lockerView.setUnlockButton(lockView.findViewById(R.id.iv_main_btn))
                return lockerView
            }

        }
    }

    private fun createBannerViewProvider(): INovBannerAdProvider {
        return object : INovBannerAdProvider {
            override fun getView(): AbsNovBannerView {
                val bannerView =
                    NovBannerView(ActivityUtils.getTopActivity())
                // A full-width, 75 dp strip anchored to the bottom of its frame parent.
                bannerView.layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        SizeUtils.dp2px(75f)
                    ).apply {
                        gravity = Gravity.BOTTOM
                    }
                MobSdk.getInstance()
                    .loadBannerAd(
                        this@NovelDetailActivity,
                        AppAdConfig.bannerAdId,
                        bannerView
                    )
                return bannerView
            }

        }
    }

    private fun createMiddlePageAdProvider(): INovMiddlePageAdProvider {
        return object : INovMiddlePageAdProvider {
            override fun getView(): AbsNovPageView {
                val pageView =
                    NovPageView(ActivityUtils.getTopActivity())
                MobSdk.getInstance().loadCustomAd(
                    this@NovelDetailActivity,
                    AppAdConfig.nativeAdId,
                    pageView.getView()
                )
                return pageView
            }

            override fun getPageInterval(): Int {
                // The server setting novel_num decides how often a middle-page ad appears, with 5
                // used when settings are missing.
                return novelInfo?.novel_num ?: 5
            }
        }
    }

    private fun createUnlockListener(): INovUnlockListener {
        return object : INovUnlockListener {
            /**
             * 解锁广告开始回调
             */
            override fun onUnlockStart(storyInfo: NovStory, pageInfo: NovPage) {
                LogUtils.d("onUnlockStart story=$storyInfo, page=$pageInfo")
            }

            /**
             * 解锁广告结束回调
             */
            override fun onUnlockEnd(
                isSuccess: Boolean,
                status: INovUnlockListener.UnlockErrorStatus?,
                storyInfo: NovStory?,
                pageInfo: NovPage?
            ) {
                LogUtils.d("onUnlockEnd isSuccess=$isSuccess status=$status story=$storyInfo, page=$pageInfo")
                // Only a successful unlock with both infos clears the flag. put acts only on an
                // existing story map, and the change is saved at once so it survives restarts.
                if (isSuccess && pageInfo != null && storyInfo != null) {
                    listMap[storyInfo.id.toString()]?.put(pageInfo.chapterId, false)
                    save2DArray(listMap)
                }
            }

            /**
             * 展示自定义广告的回调
             */
            override fun onShowCustomAd(callback: INovUnlockListener.CustomAdCallback) {
                unlockCallback = callback
                // When no user data exists, the comparison is false and the reward is granted
                // without an ad.
                if (AppApplication.getUserData()?.movieLevel == 0) {
                    // The from value is this class's simple name, the same text as the bus key
                    // that ecpmObserver listens on.
                    ShowADActivity.start(this@NovelDetailActivity, from = this@NovelDetailActivity.javaClass.simpleName)
                } else {
                    // Users with a non-zero movieLevel skip the ad. The callback is completed
                    // immediately with a verified reward.
                    dismissLoadingDialog()
                    unlockCallback?.onShow("")
                    unlockCallback?.onRewardVerify(NovRewardAdResult(true))
                }
            }
        }
    }

    private fun createReaderListener(): INovReaderListener {
        return object : INovReaderListener {
            override fun onEnter(infoMap: Map<String, Any>) {
                // The entering story replaces novStory, so later lookups in the interceptor and
                // onChapterSelected use its id.
                val storyInfo = infoMap["storyInfo"] as NovStory
                novStory = storyInfo
                // Reloading from preferences keeps unlocks made in earlier sessions for this user.
                listMap = read2DArray()
                if (listMap.isEmpty()) {
                    listMap = mutableMapOf()
                }
                val headerMap = listMap[storyInfo.id.toString()]
                // Lock flags are generated only when the story has no entry or an empty one, so
                // saved unlock progress is never overwritten. Keys run from "1" to total.
                if (headerMap.isNullOrEmpty()) {
                    listMap[storyInfo.id.toString()] = mutableMapOf()

                    // 存入数据
                    for (i in 0 until storyInfo.total) {
                        val chapter = i + 1
                        var isLock = false
                        if (chapter > AppAdConfig.novFreeNum) {
                            // Chapters after the free ones are locked every novUnlockNum chapters,
                            // so each unlock opens novUnlockNum chapters. For example, with
                            // novFreeNum = 10 and novUnlockNum = 3, chapters 11, 14, 17 and so on
                            // are locked, and chapters 1 to 10 are not.
                            if (chapter == AppAdConfig.novFreeNum + 1 || (chapter - AppAdConfig.novFreeNum - 1) % (AppAdConfig.novUnlockNum) == 0) {
                                isLock = true
                            }
                        }
                        listMap[storyInfo.id.toString()]?.put(chapter.toString(), isLock)
                    }
                }
                LogUtils.e(AppAdConfig.novFreeNum, AppAdConfig.novUnlockNum,listMap[storyInfo.id.toString()])
                LogUtils.e(ActivityUtils.getActivityList())
                // Saved on every entry, even when the map was loaded unchanged.
                save2DArray(listMap)
            }

            override fun onPageSelected(infoMap: Map<String, Any>) {

            }

            override fun onChapterSelected(infoMap: Map<String, Any>): Pair<Boolean, String>? {
                // Finds the earliest still-locked chapter before the requested one. For example,
                // with chapters 11 and 14 locked and chapter 15 requested, the loop stops at 11
                // and returns Pair(false, "11"). It returns null when no earlier chapter is locked
                // or the story has no map.
                val headerMap = listMap[novStory?.id.toString()]
                if (headerMap == null) return null
                LogUtils.e(headerMap)
                val chapterId = (infoMap["chapterId"] as String).toInt()
                var lockedChapter: Int? = null
                // The range excludes chapterId itself, so requesting chapter 1 never finds a lock.
                for (i in 1 until chapterId) {
                    if (headerMap[i.toString()] == true) {
                        lockedChapter = i
                        LogUtils.e(lockedChapter)
                        break
                    }
                }
                if (lockedChapter != null) {
                    return Pair(false, lockedChapter.toString())
                }
                return null
            }

            override fun isDelegateBackPressed(): Boolean {
                return false
            }

            override fun onBackPressed(
                currentActivity: Activity,
                storyInfo: NovStory,
                backCallback: INovReaderListener.INovBackCallback
            ) {
                // Going back always closes this activity along with the reader.
                finish()
            }

            override fun onBookEnd(infoMap: Map<String, Any>) {

            }

            override fun onExit(infoMap: Map<String, Any>) {
                finish()
            }
        }
    }

    /**
     * The key embeds the user's uid, so each user keeps separate progress. Without user data the
     * interpolated key is "nov-null".
     */
    fun save2DArray(array: Map<String, Map<String, Boolean>>) {
        val gson = Gson()
        val jsonStr = gson.toJson(array)
        SPUtils.getInstance().put("nov-${AppApplication.getUserData()?.uid}", jsonStr)
    }

    fun read2DArray(): MutableMap<String, MutableMap<String, Boolean>> {
        // Reads the same per-user key that save2DArray writes. A missing or empty value yields a
        // fresh empty map.
        val jsonStr = SPUtils.getInstance().getString("nov-${AppApplication.getUserData()?.uid}", null)
        if (jsonStr.isNullOrEmpty()) {
            return mutableMapOf()
        }
        val gson = Gson()
        val type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type
        // Gson rebuilds the nested map from the declared Map-of-Map type, with Boolean flags per
        // chapter key.
        return gson.fromJson(jsonStr, type)
    }
}
