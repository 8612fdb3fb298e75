/*
 * Exercises the main screen after login: its bottom tabs and back-to-exit, the dialogs it shows at
 * startup, invite binding, receiving pending WeChat withdrawals, the update download and install,
 * and the task home page with its partner web pages. Each test first prepares server state through
 * TestServer and StubServer.CONFIG_OVERRIDES. startMain then launches MainActivity and waits until
 * its view models hold the app config, the pending-withdraw list and the user info, because the
 * startup dialogs depend on all three. Dialogs are looked up among Robolectric's shown dialogs,
 * and rows of the withdraw dialog through its RecyclerView.
 */
package com.beldera.app

import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.beldera.app.enums.MainTab
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.v.common.dialog.UpdateVersionDialog
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.v.main.dialog.BindInviteDialog
import com.beldera.app.v.main.dialog.WaitWithdrawDialog
import com.beldera.app.v.main.fragment.HomeFragment
import com.beldera.app.v.main.fragment.TaskHomeFragment
import com.beldera.app.v.main.fragment.WebTaskFragment
import com.beldera.app.wxapi.WXEntryActivity
import com.blankj.utilcode.util.AppUtils
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.net.InetSocketAddress

class MainFlowTest : AppTest() {
    @Test
    fun `tabs switch pages and back twice exits`() {
        // Sets an apkUrl but no versionName.
        StubServer.CONFIG_OVERRIDES.addProperty("apkUrl", "http://127.0.0.1:1/app.apk")
        TestServer.loginNewUser()
        val controller = startMain()
        val main = controller.get()
        val b = main.dataBinding
        // The main screen opens on the GAME tab.
        assertEquals(MainTab.GAME.ordinal, b.viewPage.currentItem)
        // Each tab view must move the pager to its tab's page and be the only selected view among
        // the five.
        for ((tab, view) in listOf(MainTab.TASK to b.llTask, MainTab.SHOP to b.llShop, MainTab.MY to b.llMy, MainTab.DRAMA to b.llDrama)) {
            view.performClick()
            assertEquals(tab.ordinal, b.viewPage.currentItem)
            assertEquals(listOf(view), listOf(b.llDrama, b.llGame, b.llTask, b.llShop, b.llMy).filter { it.isSelected })
        }
        // ViewPager2's fragment adapter tags pages "f" plus their item id, so f0 is the first
        // page, and it must be the home page.
        assertTrue(main.supportFragmentManager.findFragmentByTag("f0") is HomeFragment)
        // A bound user without packets, and a config without a version name: no startup dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it is UpdateVersionDialog || it is BindInviteDialog || it is WaitWithdrawDialog })

        // The first back press only toasts. A second press straight after finishes the screen.
        pressBack(main)
        assertEquals("再按一次退出程序", latestToast())
        assertFalse(main.isFinishing)
        pressBack(main)
        assertTrue(main.isFinishing)
        // Tears down the controller that this test launched itself.
        controller.pause().stop().destroy()
    }

    @Test
    fun `startup shows the update, bind-invite and pending withdraw dialogs, the bind one once`() {
        StubServer.CONFIG_OVERRIDES.addProperty("apkUrl", "http://127.0.0.1:1/app.apk")
        // A versionName makes the update dialog appear. The WeChat user has no inviter, so the
        // bind dialog appears, and one pending packet fills the withdraw dialog.
        StubServer.CONFIG_OVERRIDES.addProperty("versionName", "2.0.1")
        pendingPackets(loginWxUser(), 1)
        val main = startMain()
        assertEquals("V2.0.1", dialog<UpdateVersionDialog>().dataBinding.tvVersion.text.toString())
        assertTrue(dialog<BindInviteDialog>().isShowing)
        // The single packet shows as 300 coins, which matches the three earnCoins steps in
        // pendingPackets.
        assertEquals("300金币", row(0).findViewById<TextView>(R.id.tv_content).text.toString())

        // Pausing and resuming reloads the user info, which shows as a new LiveData value. The
        // bind dialog must still have been shown only once.
        val info = ViewModelProvider(main.get())[LoginViewModel::class.java].userInfoLiveData
        val first = info.value
        main.pause().resume()
        waitUntil { info.value !== first }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is BindInviteDialog })
    }

    @Test
    fun `bind-invite dialog binds another user's code and shows the errors`() {
        // A second, ordinary user supplies a real invite code to bind to.
        val inviteCode = TestServer.call("user/info", token = TestServer.loginNewUser())["data"].asJsonObject["inviteCode"].asString
        val token = loginWxUser()
        startMain()
        val d = dialog<BindInviteDialog>()
        val input = d.dataBinding.etInviteCode
        // Submitting with an empty field only toasts the input hint.
        d.dataBinding.tvPrivacyOk.performClick()
        assertEquals(d.context.getString(R.string.app_bind_superior_code_input_hint), latestToast())

        // The server rejects an unknown code, and the dialog stays open for another try.
        input.setText("000000")
        d.dataBinding.tvPrivacyOk.performClick()
        waitUntil { latestToast() == "邀请码不存在" }
        assertTrue(d.isShowing)

        input.setText(inviteCode)
        d.dataBinding.tvPrivacyOk.performClick()
        waitUntil { latestToast() == "绑定成功" }
        assertFalse(d.isShowing)
        // bindStatus 1 confirms the binding on the server, and a repeat bind through the API is
        // refused with the already-bound message.
        assertEquals(1, TestServer.call("user/info", token = token)["data"].asJsonObject["bindStatus"].asInt)
        assertEquals("您已绑定过邀请人", TestServer.call("user/bindAgent", mapOf("invite_code" to inviteCode), token)["msg"].asString)
    }

    @Test
    fun `receiving a pending packet goes through WeChat and marks only its row received`() {
        // A phone user with WeChat bound, then two pending packets.
        val token = TestServer.loginNewUser()
        TestServer.call("user/bindWechat", mapOf("code" to "wx-${System.nanoTime()}"), token)
        pendingPackets(token, 2)
        val main = startMain()
        fun button(i: Int) = row(i).findViewById<TextView>(R.id.tv_confirm)
        assertEquals(listOf("领取", "领取"), listOf(button(0).text, button(1).text).map { it.toString() })
        // Clicks row i and expects WXEntryActivity to be started. It runs that activity with
        // errCode in the _wx_err extra while the main screen is stopped, then restarts and resumes
        // main.
        fun receive(i: Int, errCode: Int) {
            button(i).performClick()
            val wx = nextStarted(main.get())!!
            assertEquals(WXEntryActivity::class.java.name, wx.component?.className)
            main.pause().stop()
            Robolectric.buildActivity(WXEntryActivity::class.java, wx.putExtra("_wx_err", errCode)).setup()
            main.restart().resume()
        }
        // Ids of this user's withdrawals that the server still lists as waiting.
        fun waiting() = TestServer.call("withdraw/wait", token = token)["data"].asJsonObject["data"].asJsonArray.map { it.asJsonObject["id"].asInt }
        val ids = waiting()

        // A cancelled WeChat answer leaves row 0 unclaimed. Idling 600 ms gives any update time to
        // arrive before the check.
        receive(0, BaseResp.ERR_USER_CANCEL)
        idleFor(600)
        assertEquals("领取", button(0).text.toString())
        // An OK answer marks only row 1 as received and disabled. The server's waiting list then
        // shrinks to the first id alone.
        receive(1, BaseResp.ERR_OK)
        waitUntil { button(1).text == "已领取" }
        assertFalse(button(1).isEnabled)
        assertEquals("领取", button(0).text.toString())
        waitUntil { waiting() == ids.take(1) }
    }

    @Test
    fun `update dialog retries a failed download, shows progress and installs the apk`() {
        // 300 000 bytes of a repeating pattern, so a byte-for-byte comparison of the saved file is
        // meaningful.
        val apk = ByteArray(300_000) { it.toByte() }
        var requests = 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers the first request with 500 and every later one with the full apk, so the first
        // download fails and the retry succeeds.
        http.createContext("/app.apk") { ex ->
            if (requests++ == 0) {
                ex.sendResponseHeaders(500, -1)
            } else {
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.write(apk)
            }
            ex.close()
        }
        http.start()
        try {
            StubServer.CONFIG_OVERRIDES.addProperty("apkUrl", "http://127.0.0.1:${http.address.port}/app.apk")
            StubServer.CONFIG_OVERRIDES.addProperty("versionName", "2.0.1")
            TestServer.loginNewUser()
            val main = startMain().get()
            val b = dialog<UpdateVersionDialog>().dataBinding
            // Starting the download shows the progress group. The failed first request turns the
            // button into the retry label.
            b.tvSure.performClick()
            assertEquals(View.VISIBLE, b.groupProgress.visibility)
            waitUntil { b.tvSure.text == "重新下载" }

            // Waits 600 ms between clicks on the same button.
            idleFor(600)
            b.tvSure.performClick()
            waitUntil { b.tvSure.text == "立即安装" }
            assertEquals("100%", b.tvProgress.text.toString())
            // The file at the app's update path must hold exactly the served bytes.
            assertTrue(File(AppApplication.instance.getUpdateVersionFilePath(AppUtils.getAppName())).readBytes().contentEquals(apk))
            // Without install permission, the screen first sends the user to the unknown-sources
            // settings.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted(main)?.action)

            // Once installs are allowed, the next click starts ACTION_VIEW with the apk MIME type.
            shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
            idleFor(600)
            b.tvSure.performClick()
            val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install?.action)
            assertEquals("application/vnd.android.package-archive", install?.type)
        } finally {
            // Stops the local HTTP server even when an assertion fails.
            http.stop(0)
        }
    }

    @Test
    fun `task home shows coins and money and its tabs load the partner pages`() {
        // Three earnCoins steps give 300 coins, shown as 0.30 money.
        TestServer.earnCoins(TestServer.loginNewUser(), 3)
        // Hosts TaskHomeFragment in a bare FragmentActivity, so none of MainActivity's startup
        // runs.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val task = TaskHomeFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, task).commitNow()
        val b = task.dataBinding
        waitUntil { b.tvCoinNum.text == "300" }
        assertEquals("0.30", b.tvMoney.text.toString())
        // Category i must select pager page i, light only its own indicator, and host a resumed
        // WebTaskFragment tagged "f$i" that loads that tab's URL. The first category starts out
        // selected, so it is not clicked.
        listOf(BaseUrls.MOGU_TASK_URL, BaseUrls.TAOJIN_TASK_URL, BaseUrls.XIANSHAN_TASK_URL).forEachIndexed { i, url ->
            if (i > 0) b.recyclerCategory.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            // Lets the click and the pager settle.
            idleFor(20)
            assertEquals(i, b.viewPage.currentItem)
            assertEquals(listOf(i), (0..2).filter {
                b.recyclerCategory.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.indicator).isVisible
            })
            var page: WebTaskFragment? = null
            waitUntil { page = task.childFragmentManager.findFragmentByTag("f$i") as WebTaskFragment?; page?.isResumed == true }
            assertEquals(url, page!!.dataBinding.webWebview.url)
        }
    }

    /**
     * Returns the launched controller. Callers own it and decide whether to tear it down.
     */
    private fun startMain(): ActivityController<MainActivity> {
        val controller = launch<MainActivity>()
        val vm = ViewModelProvider(controller.get())[MainViewModel::class.java]
        val info = ViewModelProvider(controller.get())[LoginViewModel::class.java].userInfoLiveData
        // Waits for the config, the pending-withdraw list and the user info, then idles 200 ms so
        // the dialogs built from them are showing.
        waitUntil { vm.appConfigLiveData.value != null && vm.waitWithDrawLiveData.value != null && info.value != null }
        idleFor(200)
        return controller
    }

    /**
     * Returns the newest shown dialog of type D. last throws if no such dialog has been shown.
     */
    private inline fun <reified D : Dialog> dialog(): D = ShadowDialog.getShownDialogs().filterIsInstance<D>().last()

    /**
     * Item view of row i in the shown withdraw dialog's list. The !! fails if that row is not laid
     * out.
     */
    private fun row(i: Int) = dialog<WaitWithdrawDialog>().dataBinding.recyclerView.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Sends a full down-then-up key pair, as a hardware back press delivers.
     */
    private fun pressBack(main: MainActivity) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** A WeChat sign-in without an inviter: the server then asks the user to bind an invite code. */
    private fun loginWxUser(): String {
        // Passes the wxLogin data to TestServer.saveLogin and returns its result, which callers
        // use as the user's token.
        return TestServer.saveLogin(TestServer.call("user/wxLogin", mapOf("code" to "wx-${System.nanoTime()}", "app_type" to 1))["data"].asJsonObject)
    }

    /** Earns 300 coins per packet with rewarded ad orders and applies a 0.3 yuan WeChat withdraw for each. */
    private fun pendingPackets(token: String, count: Int) = repeat(count) {
        TestServer.earnCoins(token, 3)
        // check aborts setup if the server refuses a withdraw, so a test never starts with fewer
        // packets than it asked for.
        check(TestServer.call("withdraw/apply", mapOf("money" to "0.3", "type" to "weixin"), token)["code"].asInt == 200)
    }
}
