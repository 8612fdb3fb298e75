/*
 * Exercises the JavaScript bridge that web pages call, both on MainActivity's H5 tabs and in
 * WebActivity. Every call goes through WebView.js, which finds the @JavascriptInterface method on
 * the object registered as client and runs it on a worker thread, as a real page would. Effects
 * are read back from Robolectric's shadows: the last loaded URL and evaluated script, started
 * intents, dialogs, toasts, the clipboard and a fake media store. The tab tests log in, open
 * MainActivity and wait until the user data has loaded before touching a tab.
 */
package com.beldera.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import com.beldera.app.enums.MainTab
import com.beldera.app.v.common.activity.WebActivity
import com.beldera.app.v.login.activity.LoginAccountActivity
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.v.main.activity.ShowADActivity
import com.beldera.app.v.main.activity.ShowSignAdActivity
import com.beldera.app.v.main.dialog.RedPacketDialog
import com.beldera.app.v.mine.activity.WithdrawActivity
import com.beldera.app.wxapi.WXEntryActivity
import com.beldera.app.wxapi.WXPayEntryActivity
import com.blankj.utilcode.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationTargetException
import kotlin.concurrent.thread

class WebBridgeTest : AppTest() {
    private companion object {
        /**
         * goWeb paths are expected to be appended after the same base up to '#', as the rule page
         * check further down shows.
         */
        const val NOTICE = "https://app.example/web/#/pages/notice/notice"
        /**
         * Image data saved through the bridge, once with a data: prefix and once bare.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="
    }

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun `H5 tabs answer the page through the client bridge`() {
        val token = TestServer.loginNewUser()
        // One earned reward gives the balance that getCoinNum must then report as "100".
        TestServer.earnCoins(token)
        val main = openMain()
        main.findViewById<View>(R.id.ll_my).performClick()
        // The tabs expect differently written callbacks: MY evaluates plain calls, while GAME
        // evaluates javascript:-prefixed scripts with its own function names.
        tabBridge(main, MainTab.MY, token, "signSuccess()", "wxPay('cancel')")
        main.findViewById<View>(R.id.ll_game).performClick()
        tabBridge(main, MainTab.GAME, token, "javascript:signSucces()", "javascript:wxPay('cancel')")

        webOf(main, MainTab.GAME).js("logoutAndroid")
        assertEquals("", SPUtils.getInstance().getString("key_token"))
        assertEquals("", SPUtils.getInstance().getString("shop_remote_token"))
        val login = shadowOf(main.application).nextStartedActivity
        assertEquals(LoginAccountActivity::class.java.name, login.component?.className)
        val cleared = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with cleared checks that both flags are set, whatever other flags the intent
        // also carries.
        assertEquals(cleared, login.flags and cleared)
    }

    @Test
    fun `task tab hears how the task ad ended`() {
        TestServer.loginNewUser()
        val main = openMain()
        main.findViewById<View>(R.id.ll_task).performClick()
        val web = webOf(main, MainTab.TASK)
        // The task id is set before onlyWatchAd, which starts ShowADActivity for a result.
        web.js("onlySetupTaskId", 2)
        fun watchAd(): String {
            // Launches the ad from the intent the tab started for a result, waits for it to finish
            // by itself and returns the last script the page received.
            web.js("onlyWatchAd")
            val ad = launch<ShowADActivity>(shadowOf(main).nextStartedActivityForResult.intent).get()
            waitUntil { ad.isFinishing }
            idleFor(100)
            return shadowOf(web).lastEvaluatedJavascript
        }

        // A completed ad reports 1 to the page.
        assertEquals("javascript:sjmJSAdSdkCallBack(1)", watchAd())
        web.js("showDialog", "恭喜获得100金币")
        assertEquals("恭喜获得100金币", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        // The number of RedPacketDialogs shown so far, compared again after the failed ad.
        val packets = ShadowDialog.getShownDialogs().filterIsInstance<RedPacketDialog>().size

        val config = AppAdConfig.config!!
        // An empty rewardAdId makes the next ad end as failed (it reports 0); the original config
        // is put back right away for the steps after it.
        AppAdConfig.config = config.copy(rewardAdId = "")
        assertEquals("javascript:sjmJSAdSdkCallBack(0)", watchAd())
        AppAdConfig.config = config
        web.js("showDialog", "恭喜获得100金币")
        // The count is unchanged: after a failed ad, showDialog adds no RedPacketDialog.
        assertEquals(packets, ShadowDialog.getShownDialogs().filterIsInstance<RedPacketDialog>().size)
    }

    @Test
    fun `WebActivity shows the titled page and answers its bridge`() {
        val host = launch<Activity>().get()
        WebActivity.start(host, "公告", NOTICE)
        val activity = launch<WebActivity>(nextStarted(host)).get()
        assertEquals("公告", activity.findViewById<TextView>(R.id.public_tv_title).text)
        val web = firstWebView(activity.findViewById(R.id.web))!!
        assertEquals(NOTICE, shadowOf(web).lastLoadedUrl)
        // Once loaded, WebActivity evaluates refreshPage() on the page.
        assertEquals("refreshPage()", shadowOf(web).lastEvaluatedJavascript)

        web.js("jsSaveUrl", "https://app.example/invite?code=7")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("https://app.example/invite?code=7", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("链接已复制", latestToast())

        // The album has to be installed before saving, because the image is written through the
        // content resolver into the album's registered output stream.
        val album = Album().install(app.contentResolver)
        web.js("jsSaveImageBase64", "data:image/png;base64,$PNG")
        waitUntil { latestToast() == "图片已保存到相册" }
        // Bytes 1 to 3 of a PNG file read "PNG", so this shows that the decoded image, not its
        // base64 text, was written.
        assertEquals("PNG", String(album.photo.toByteArray(), 1, 3))
        // Resetting the toast and the stream makes the second wait and check see only the second
        // save, which lacks the data: prefix.
        ShadowToast.reset()
        album.photo.reset()
        web.js("jsSaveImageBase64", PNG)
        waitUntil { latestToast() == "图片已保存到相册" }
        assertEquals("PNG", String(album.photo.toByteArray(), 1, 3))

        web.js("goWithdraw")
        assertEquals(WithdrawActivity::class.java.name, nextStarted(activity)?.component?.className)
        web.js("goWaitWithDraw", "package=p1")
        assertEquals(WXEntryActivity::class.java.name, nextStarted(activity)?.component?.className)

        web.js("goWeb", "/pages/rule/rule")
        val rule = nextStarted(activity)!!
        assertEquals("https://app.example/web/#/pages/rule/rule", rule.getStringExtra("url"))
        val titled = launch<WebActivity>(rule).get()
        val ruleWeb = firstWebView(titled.findViewById(R.id.web))!!
        // Fires the chrome client's title callback by hand; the received title must replace
        // public_tv_title.
        shadowOf(ruleWeb).webChromeClient.onReceivedTitle(ruleWeb, "活动规则")
        assertEquals("活动规则", titled.findViewById<TextView>(R.id.public_tv_title).text)
        // jsClose finishes the WebActivity whose page called it.
        ruleWeb.js("jsClose")
        assertTrue(titled.isFinishing)

        web.js("hideToolbar")
        assertFalse(activity.findViewById<View>(R.id.toolbar).isVisible)

        // With two history entries, the first back press makes one goBack call on the page and
        // leaves the activity open; the second press finishes it.
        shadowOf(web).pushEntryToHistory(NOTICE)
        shadowOf(web).pushEntryToHistory("$NOTICE/detail")
        pressBack(activity)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    /**
     * Shared checks for one H5 tab; signJs and payJs are the exact scripts the tab must evaluate
     * after a finished sign ad and a cancelled payment.
     */
    private fun tabBridge(main: MainActivity, tab: MainTab, token: String, signJs: String, payJs: String) {
        val web = webOf(main, tab)
        assertEquals(tabUrl(tab), shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // getToken answers only while the last page started is the tab's own URL: after a start on
        // another address it returns an empty string.
        client.onPageStarted(web, "https://other.example/", null)
        assertEquals("", web.js("getToken"))
        client.onPageStarted(web, tabUrl(tab), null)
        assertEquals(token, web.js("getToken"))
        assertEquals("100", web.js("getCoinNum"))

        web.js("gotoCash")
        assertEquals(WithdrawActivity::class.java.name, nextStarted(main)?.component?.className)

        web.js("showSignAd", "sign-ad")
        val sign = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("sign-ad", sign.getStringExtra("posId"))
        val signAd = launch<ShowSignAdActivity>(sign).get()
        waitUntil { signAd.isFinishing }
        // The sign ad's result is handed to main with receiveResult, as the system would deliver
        // it, and only then does the tab call the page.
        shadowOf(main).receiveResult(sign, shadowOf(signAd).resultCode, shadowOf(signAd).resultIntent)
        assertEquals(signJs, shadowOf(web).lastEvaluatedJavascript)

        web.js("gotoSeeTaskAd", "task-7")
        // gotoSeeTaskAd first shows a RedPacketDialog; its button calls backAD() on the page and
        // starts ShowADActivity carrying the task id.
        val packet = ShadowDialog.getLatestDialog() as RedPacketDialog
        packet.findViewById<View>(R.id.iv_main_btn).performClick()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("backAD()"))
        val taskAd = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ShowADActivity::class.java.name, taskAd.component?.className)
        assertEquals("task-7", taskAd.getStringExtra("taskId"))

        // js picks the method by name and argument count only, so all seven arguments are passed
        // as strings.
        web.js("jsWxPay", "wx-app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign")
        val pay = nextStarted(main)!!
        assertEquals(WXPayEntryActivity::class.java.name, pay.component?.className)
        // Setting up WXPayEntryActivity from the pay intent makes it report back to the tab, which
        // is expected to pass a cancel to the page.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, pay).setup()
        assertEquals(payJs, shadowOf(web).lastEvaluatedJavascript)

        web.js("gotoDrama")
        assertEquals(MainTab.DRAMA.ordinal, main.findViewById<ViewPager2>(R.id.view_page).currentItem)
    }

    private fun openMain(): MainActivity {
        // Clearing userData lets the wait below tell when MainActivity has loaded the user again;
        // idleFor(200) then runs work posted up to 200 ms ahead.
        AppApplication.userData = null
        val main = launch<MainActivity>().get()
        waitUntil { AppApplication.userData != null }
        idleFor(200)
        return main
    }

    /**
     * Sends a full back press through dispatchKeyEvent: a DOWN event, then an UP event.
     */
    private fun pressBack(activity: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /**
     * Only the MY tab loads MY_URL; every other tab uses HOME_URL.
     */
    private fun tabUrl(tab: MainTab) = if (tab == MainTab.MY) BaseUrls.MY_URL else BaseUrls.HOME_URL

    /** The WebView of a tab's page: the AgentWeb one, or the system view inside the X5 one. */
    private fun webOf(main: MainActivity, tab: MainTab): WebView {
        // The pager's fragments carry the tag "f" plus their item id, which here is the tab's
        // ordinal.
        val root = main.supportFragmentManager.findFragmentByTag("f" + tab.ordinal)!!.requireView()
        // A page with a web_webview yields that widget's inner view; any other page yields the
        // first WebView in its tree.
        root.findViewById<com.tencent.smtt.sdk.WebView?>(R.id.web_webview)?.let { return it.view as WebView }
        return firstWebView(root)!!
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none.
     */
    private fun firstWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstWebView(g.getChildAt(it)) } }

    /** Calls [name] on the page's `client` as the WebView's bridge does: @JavascriptInterface methods only, off the UI thread. */
    private fun WebView.js(name: String, vararg args: Any): Any? {
        val client = shadowOf(this).getJavascriptInterface("client")
        // single needs exactly one match, so a same-named overload with the same argument count,
        // or a missing annotation, fails the test.
        val method = client.javaClass.methods.single {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        var result: Result<Any?> = Result.success(null)
        // The call runs on a new thread that is joined, so the result is ready on return;
        // idleFor(0) then runs whatever the method posted to the main thread.
        thread { result = runCatching { method.invoke(client, *args) } }.join()
        idleFor(0)
        // Reflection wraps the method's own exception in InvocationTargetException; unwrapping it
        // lets the test see the original.
        return result.getOrElse { throw (it as? InvocationTargetException)?.targetException ?: it }
    }

    /** The device's photo album (Robolectric's fake media store refuses utilcode's generic image type). */
    private class Album : ContentProvider() {
        val photo = ByteArrayOutputStream()
        /**
         * insert always answers this uri, and the resolver maps it to photo for writing and to an
         * empty stream for reading.
         */
        private val uri = Uri.parse("content://media/external/images/media/1")

        fun install(resolver: ContentResolver) = apply {
            // Registered under MediaStore's authority, so inserts into the media store reach this
            // provider.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this)
            shadowOf(resolver).registerOutputStream(uri, photo)
            shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(0)))
        }

        override fun insert(uri: Uri, values: ContentValues?) = this.uri
        /**
         * update reports one changed row; query, delete and getType answer nothing.
         */
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
    }
}
