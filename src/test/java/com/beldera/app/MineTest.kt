/*
 * Covers the mine page and the screens it leads to: personal details, settings, the VIP centre and
 * the official group page. config adds server overrides and then reloads AppAdConfig.config from
 * the server, so screens read the new values at once. minePage hosts MineFragment alone and waits
 * until it has loaded the user. row waits for a RecyclerView row to be laid out, and show flattens
 * a started intent into short text so whole navigation sequences compare as one list. info reads
 * the server's user back to confirm what the screens changed.
 */
package com.beldera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.v.common.activity.PhotoPreviewActivity
import com.beldera.app.v.common.dialog.UpdateVersionDialog
import com.beldera.app.v.main.fragment.MineFragment
import com.beldera.app.v.mine.activity.MineDetailsActivity
import com.beldera.app.v.mine.activity.OfficialGroupActivity
import com.beldera.app.v.mine.activity.SettingActivity
import com.beldera.app.v.mine.activity.VipCentreActivity
import com.beldera.app.wxapi.WXPayEntryActivity
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class MineTest : AppTest() {
    /**
     * Overrides stay in StubServer.CONFIG_OVERRIDES, so later calls add to them. Even with no
     * pairs, the call reloads the app config.
     */
    private fun config(vararg set: Pair<String, String>) {
        set.forEach { StubServer.CONFIG_OVERRIDES.addProperty(it.first, it.second) }
        AppAdConfig.config = Gson().fromJson(TestServer.call("config/app")["data"], ConfigurationInfo::class.java)
    }

    private fun info(token: String) = TestServer.call("user/info", token = token)["data"].asJsonObject

    /**
     * Writes an 8 by 8 RGB PNG to the same file in filesDir, replacing any earlier one, and
     * returns the file.
     */
    private fun picture() = File(RuntimeEnvironment.getApplication().filesDir, "pic.png")
        .also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    private fun minePage(): Pair<Activity, View> {
        // Clearing userData first means the later wait proves the fragment itself fetched the
        // user.
        AppApplication.userData = null
        // The theme is set before setup so the fragment's views inflate with AppTheme.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        val page = MineFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        waitUntil { AppApplication.userData != null }
        return host to page.requireView()
    }

    /** utilcode's ToastUtils shows its text in a custom view. */

    private fun RecyclerView.row(position: Int): View {
        // Rows are bound asynchronously, and this wait keeps the !! from failing on a row not yet
        // laid out.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Joins the non-null parts with "|": the class's simple name (or the action when there is no
     * component), the title, the url (or the data) and an Int type extra. Examples are
     * "WebActivity|用户协议|<url>" and "DramaHistoryActivity|1".
     */
    private fun Intent.show() = listOfNotNull(component?.className?.substringAfterLast('.') ?: action,
        getStringExtra("title"), getStringExtra("url") ?: dataString, extras?.get("type") as? Int).joinToString("|")

    @Test
    fun `mine page shows the server's user and its menu opens each screen`() {
        val token = TestServer.loginNewUser()
        // A single earnCoins step, shown below as 100 coins and 0.10 money.
        TestServer.earnCoins(token)
        val user = info(token)
        config()
        val (host, page) = minePage()
        // The level shows LV1, and the invite code appears with its prefix, all taken from the
        // server's user.
        assertEquals(listOf(user["nickname"].asString, "LV1", "邀请码:" + user["inviteCode"].asString, "100", "0.10"),
            listOf(R.id.mine_tv_nickname, R.id.mine_tv_lv, R.id.mine_tv_icode, R.id.tv_coin_num, R.id.tv_money)
                .map { page.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.cl_vip_info).visibility)

        val menu = page.findViewById<RecyclerView>(R.id.recycler)
        // Each helper clicks, then returns the summary of the activity it started. The !! fails if
        // nothing was started.
        fun item(position: Int) = menu.row(position).performClick().let { nextStarted(host)!!.show() }
        fun view(id: Int) = page.findViewById<View>(id).performClick().let { nextStarted(host)!!.show() }
        val agreement = "https://app.example/agreement/?key="
        assertEquals(listOf("DramaHistoryActivity|1", "DramaHistoryActivity|2", "WebActivity|我的团队|${BaseUrls.BASE_MY_TEAM}",
            "OfficialGroupActivity", "WebActivity|玩法介绍|${agreement}invite_friends", "WebActivity|用户协议|${agreement}user_agreement", "WebActivity|隐私政策|${agreement}privacy_agreement"),
            listOf(0, 1, 2, 3, 4, 6, 7).map(::item))
        val invite = user["inviteUrl"].asString
        // shareType 1 views the invite URL, 2 goes through WXEntryActivity and 3 opens a web share
        // page. config reloads the app config for each value.
        assertEquals(listOf("android.intent.action.VIEW|$invite", "WXEntryActivity", "WebActivity|分享好友|$invite"),
            listOf("1", "2", "3").map { config("shareType" to it); item(5) })
        config("shareType" to "1")
        // Without a loaded user, the share row starts nothing.
        AppApplication.userData = null
        menu.row(5).performClick()
        assertEquals(null, nextStarted(host))
        // Both VIP views lead to the VIP centre.
        assertEquals(listOf("SettingActivity", "VipCentreActivity", "VipCentreActivity", "WithdrawActivity", "MineDetailsActivity"),
            listOf(R.id.iv_setting, R.id.tv_vip_charge, R.id.cl_vip_info, R.id.tv_cash, R.id.mine_tv_home).map(::view))
    }

    @Test
    fun `avatar on the mine page opens its picture in the preview`() {
        val token = TestServer.loginNewUser()
        // Uploads an avatar through MainViewModel and waits for its result, so the server has an
        // avatar before the page loads.
        val upload = MainViewModel().apply { updateUserInfo(avatarPath = picture().path) }
        waitUntil { upload.updateUserInfoLiveData.value != null }
        val avatar = info(token)["avatar"].asString
        val (host, page) = minePage()
        page.findViewById<View>(R.id.iv_avatar).performClick()
        val intent = nextStarted(host)!!
        // The preview receives exactly the server's avatar URL.
        assertEquals(listOf(avatar), intent.getStringArrayListExtra("urls"))

        val pager = launch<PhotoPreviewActivity>(intent).get().findViewById<ViewPager2>(R.id.view_page)
        // getIntExtra's default of -1 never equals a pager item, so the index extra must be
        // present and honoured.
        assertEquals(intent.getIntExtra("index", -1), pager.currentItem)
        // ViewPager2's first child is its internal RecyclerView. The wait ends once the first
        // page's ImageView has a drawable.
        val shown = (pager.getChildAt(0) as RecyclerView)
        waitUntil { (shown.findViewHolderForAdapterPosition(0)?.itemView as? ImageView)?.drawable != null }
    }

    @Test
    fun `personal details change nickname, avatar, phone and password on the server`() {
        val token = TestServer.loginNewUser()
        // "1370" plus seven digits from the clock gives an eleven-digit phone, e.g. 13700012345.
        val phone = "1370" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        val activity = launch<MineDetailsActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        fun text(row: Int, id: Int) = list.row(row).findViewById<TextView>(id).text.toString()
        // Opens the row's edit dialog, fills each EditText by id and presses tv_sure.
        fun edit(row: Int, vararg fields: Pair<Int, String>) {
            list.row(row).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            fields.forEach { (id, value) -> dialog.findViewById<EditText>(id).setText(value) }
            dialog.findViewById<View>(R.id.tv_sure).performClick()
        }
        fun login(password: String) =
            TestServer.call("user/login", mapOf("loginname" to phone, "password" to password))["code"].asInt

        // Row 1 is the nickname. The list, the server and the toast must all agree on the new
        // value.
        edit(1, R.id.et_nickname to "新昵称")
        waitUntil { text(1, R.id.tv_value) == "新昵称" }
        assertEquals("新昵称", info(token)["nickname"].asString)
        assertEquals("修改成功", latestToast())

        val pic = picture()
        activity.findViewById<View>(R.id.iv_avatar).performClick()
        // The avatar click asks for content with ACTION_GET_CONTENT. The file Uri is then handed
        // back as that request's result.
        val pick = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        waitUntil { AppApplication.userData?.avatar != null }
        val avatar = info(token)["avatar"].asString
        assertEquals(avatar, AppApplication.userData!!.avatar)
        // The uploaded bytes must be exactly what the server serves back at the avatar URL.
        assertArrayEquals(pic.readBytes(), URL(avatar).readBytes())

        edit(2, R.id.et_phone to phone)
        // The list masks the middle four digits, so 13700012345 becomes 137****2345.
        waitUntil { text(2, R.id.tv_desc) == phone.replaceRange(3, 7, "****") }
        assertEquals(phone, info(token)["username"].asString)

        // A wrong old password still closes the dialog but leaves the password unchanged, so the
        // server refuses the new one with 400.
        edit(4, R.id.et_old_pwd to "wrong1", R.id.et_new_pwd to "newpass1", R.id.et_confirm_pwd to "newpass1")
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(400, login("newpass1"))
        edit(4, R.id.et_old_pwd to TestServer.PASSWORD, R.id.et_new_pwd to "newpass1", R.id.et_confirm_pwd to "newpass1")
        waitUntil { login("newpass1") == 200 }
        assertEquals(400, login(TestServer.PASSWORD))
    }

    @Test
    fun `detail dialogs check their input before calling the server`() {
        val token = TestServer.loginNewUser()
        val list = launch<MineDetailsActivity>().get().findViewById<RecyclerView>(R.id.recycler)
        fun submit(row: Int, vararg fields: Pair<Int, String>): String? {
            // Resets toasts so latestToast can only come from this submit.
            ShadowToast.reset()
            list.row(row).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            fields.forEach { (id, value) -> dialog.findViewById<EditText>(id).setText(value) }
            dialog.findViewById<View>(R.id.tv_sure).performClick()
            // Gives any request 600 ms. A dialog that is still showing means the input was refused
            // before the dialog could close.
            idleFor(600)
            assertTrue(dialog.isShowing)
            // Dismissed by hand so the next row's dialog becomes the latest.
            dialog.dismiss()
            return latestToast()
        }
        fun pwd(old: String, new: String, again: String) =
            submit(4, R.id.et_old_pwd to old, R.id.et_new_pwd to new, R.id.et_confirm_pwd to again)

        // An empty old password, five and twenty-one characters (outside 6 to 20) and differing
        // entries each get their own toast.
        assertEquals(listOf("请输入原密码", "请输入6-20位密码", "请输入6-20位密码", "两次输入的密码不一致"), listOf(
            pwd("", "newpass1", "newpass1"), pwd(TestServer.PASSWORD, "12345", "12345"),
            pwd(TestServer.PASSWORD, "a".repeat(21), "a".repeat(21)), pwd(TestServer.PASSWORD, "newpass1", "newpass2")))
        assertEquals("请输入昵称", submit(1, R.id.et_nickname to ""))
        // Ten digits fail the phone format check.
        assertEquals("手机号格式不正确", submit(2, R.id.et_phone to "1380000000"))
        val user = info(token)
        // The server still holds the default nickname, "用户" plus the last four digits of the
        // eleven-digit username, and the original password still logs in. So none of the rejected
        // dialogs changed anything.
        assertEquals(listOf("用户" + user["username"].asString.substring(7), 200), listOf(user["nickname"].asString,
            TestServer.call("user/login", mapOf("loginname" to user["username"].asString, "password" to TestServer.PASSWORD))["code"].asInt))
    }

    @Test
    fun `settings check for updates, clear the cache, open agreements and log out`() {
        TestServer.loginNewUser()
        // Puts 2048 bytes in the cache for the cache row to report.
        val junk = File(RuntimeEnvironment.getApplication().cacheDir, "junk").apply { writeBytes(ByteArray(2048)) }
        val activity = launch<SettingActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        fun info(row: Int) = list.row(row).findViewById<TextView>(R.id.tv_info).text.toString()

        // The current version is V1.0.0, and with no newer versionName in config the check gives
        // the up-to-date toast.
        assertEquals("V1.0.0", info(0))
        list.row(0).performClick()
        waitUntil { latestToast() != null }
        assertEquals("已经是最新版本了", latestToast())
        // Once a newer versionName is configured, the same row shows the update dialog and a
        // new-version toast.
        config("apkUrl" to TestServer.url + "files/app.apk", "versionName" to "2.0.0")
        list.row(0).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is UpdateVersionDialog }
        assertEquals("V2.0.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_version).text)
        assertEquals("发现新版本", latestToast())

        val before = info(1)
        list.row(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        waitUntil { info(1) != before }
        assertFalse(junk.exists())
        // Clearing deletes the file, and the shown size goes from 2048 bytes, shown as 2.000KB, to
        // 0.000B.
        assertEquals(listOf("2.000KB", "0.000B"), listOf(before, info(1)))

        // Rows 2 and 3 open the user agreement and privacy policy pages.
        assertEquals(listOf("WebActivity|用户协议|https://app.example/agreement/?key=user_agreement",
            "WebActivity|隐私政策|https://app.example/agreement/?key=privacy_agreement"),
            listOf(2, 3).map { list.row(it).performClick(); nextStarted(activity)!!.show() })

        // Logging out starts the login screen with FLAG_ACTIVITY_CLEAR_TASK and clears both saved
        // tokens. The concatenation is empty only if both tokens are.
        activity.findViewById<View>(R.id.tv_logout).performClick()
        val next = nextStarted(activity)!!
        assertEquals("LoginAccountActivity", next.show())
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", SPUtils.getInstance().getString("key_token") + SPUtils.getInstance().getString("shop_remote_token"))
    }

    @Test
    fun `vip centre offers the server's levels and both pay ways end unpaid`() {
        val token = TestServer.loginNewUser()
        config()
        val activity = launch<VipCentreActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        val confirm = activity.findViewById<TextView>(R.id.tv_confirm)
        fun card(row: Int) = listOf(R.id.tv_title, R.id.tv_price, R.id.tv_price_original)
            .joinToString("|") { list.row(row).findViewById<TextView>(it).text.toString() }
        val levels = TestServer.call("vip/levels", token = token)["data"].asJsonObject["level"].asJsonArray.map { it.asJsonObject }
        // Levels load asynchronously. Each card shows the name, the first price after "¥ " and the
        // original price after "¥".
        waitUntil { list.adapter!!.itemCount == levels.size }
        assertEquals(levels.map { "${it["name"].asString}|¥ ${it["first_price"].asString}|¥${it["price"].asString}" },
            levels.indices.map(::card))
        // The first level is preselected. Picking row 1 updates the button price and moves the
        // selection.
        assertEquals("立即开通 ¥9.90", confirm.text)
        list.row(1).performClick()
        assertEquals("立即开通 ¥39.90", confirm.text)
        waitUntil { list.row(1).isSelected && !list.row(0).isSelected }

        confirm.performClick()
        // Without a chosen pay way, confirm only toasts.
        assertEquals("请选择支付方式", latestToast())
        val wechat = activity.findViewById<View>(R.id.iv_wechat)
        val alipay = activity.findViewById<View>(R.id.iv_zfb)
        assertTrue(wechat.isShown && alipay.isShown)
        wechat.performClick()
        confirm.performClick()
        var pay: Intent? = null
        waitUntil { nextStarted(activity)?.also { pay = it } != null }
        assertEquals(WXPayEntryActivity::class.java.name, pay!!.component!!.className)
        // Running the WeChat pay screen returns the button to the first level's price.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, pay).setup()
        waitUntil { confirm.text == "立即开通 ¥9.90" }

        alipay.performClick()
        confirm.performClick()
        // The alipay path ends with a cancelled toast. Afterwards the server shows level 0 and an
        // empty end time, so nothing was bought.
        waitUntil { latestToast() == "支付已取消" }
        assertEquals(0, info(token)["movieLevel"].asInt)
        assertEquals("", info(token)["levelEndTime"].asString)
    }

    @Test
    fun `official group shows the group image from the config`() {
        // The group image comes from the game_qq_group config value, here a local file Uri. The
        // test passes once the image is drawn.
        config("game_qq_group" to Uri.fromFile(picture()).toString())
        val icon = launch<OfficialGroupActivity>().get().findViewById<ImageView>(R.id.iv_icon)
        waitUntil { icon.drawable != null }
    }
}
