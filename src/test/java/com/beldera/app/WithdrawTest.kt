/*
 * Covers the withdraw screen and the screen for binding payout accounts, both running against
 * StubServer. The offered amounts and payout types come from the server, and an application is
 * checked first for a bound account and then for the balance before it succeeds. Accounts and
 * coins are set up through direct server calls, so each test starts from a known state; the first
 * holds 300 coins from three ad rewards.
 */
package com.beldera.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldera.app.v.mine.activity.WithdrawActivity
import com.beldera.app.v.mine.activity.WithdrawSettingActivity
import com.beldera.app.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WithdrawTest : AppTest() {
    @Test
    fun `withdraw shows the server's amounts and types and is checked against balance and account`() {
        val token = TestServer.loginNewUser()
        // Only the tv_zfb type gets bound, so choosing tv_wx fails on the missing binding.
        TestServer.call("withdraw/bindAlipay", mapOf("account" to "a@b.cn", "account_name" to "张三"), token)
        TestServer.earnCoins(token, 3)
        val activity = launch<WithdrawActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until all six amount rows are laid out as children of the list.
        waitUntil { list.childCount == 6 }
        assertEquals(listOf("0.3元", "1元", "5元", "10元", "30元", "50元"),
            (0 until 6).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_money).text.toString() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_wx).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_zfb).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tv_withdraw_label).text.startsWith("1. 按1000金币=1元"))

        // With no amount chosen, the button only shows a toast.
        activity.findViewById<View>(R.id.tv_withdraw).performClick()
        assertEquals("请选择提现金额", latestToast())
        idleFor(600)
        // Selects amount row position and payout type, submits, and waits until either a toast or
        // the result dialog's tv_content appears; returns the toast text, or null when the dialog
        // came instead.
        fun apply(position: Int, type: Int): String? {
            ShadowToast.reset()
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            activity.findViewById<View>(type).performClick()
            activity.findViewById<View>(R.id.tv_withdraw).performClick()
            idleFor(600)
            waitUntil { latestToast() != null || ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_content) != null }
            return latestToast()
        }
        assertEquals("请先绑定微信", apply(0, R.id.tv_wx))
        // At 1000 coins per 元, 300 coins cover 0.3元 (row 0) but not 1元 (row 1), so only row 0 on
        // the bound type succeeds, and the balance then drops to 0.
        assertEquals("余额不足", apply(1, R.id.tv_zfb))
        assertEquals(null, apply(0, R.id.tv_zfb))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("提现成功,审核过后将在24小时内到账", dialog.findViewById<TextView>(R.id.tv_content).text)
        assertEquals(0, TestServer.call("user/info", token = token)["data"].asJsonObject["coin"].asInt)
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `withdraw accounts bind a bank card, Alipay and WeChat`() {
        val token = TestServer.loginNewUser()
        fun open() = launch<WithdrawSettingActivity>().get()
        // Opens a fresh setting screen, fills the given fields and taps the save button; success
        // finishes the screen with a 绑定成功 toast.
        fun save(button: Int, vararg fields: Pair<Int, String>) = open().also { a ->
            fields.forEach { (id, text) -> a.findViewById<EditText>(id).setText(text) }
            a.findViewById<View>(button).performClick()
            waitUntil { a.isFinishing }
            assertEquals("绑定成功", latestToast())
        }
        // Applies for 0.3 directly on the server; a new user has no coins, so once the type is
        // bound the answer is 余额不足.
        fun applyError(type: String) =
            TestServer.call("withdraw/apply", mapOf("money" to "0.3", "type" to type), token)["msg"].asString

        save(R.id.tv_save_bank, R.id.et_bank_user_name to "张三", R.id.et_bank_account to "6222020200112233445",
            R.id.et_bank_name to "工商银行", R.id.et_bank_sub_name to "西湖支行")
        assertEquals("余额不足", applyError("bank"))
        save(R.id.tv_save_zfb, R.id.et_zfb_name to "张三", R.id.et_zfb_account to "zs@mail.cn")
        val screen = open()
        // The reopened screen fills in the saved binding asynchronously, so the test waits until
        // the name field is no longer empty.
        waitUntil { screen.findViewById<EditText>(R.id.et_zfb_name).text.isNotEmpty() }
        assertEquals("张三", screen.findViewById<EditText>(R.id.et_zfb_name).text.toString())
        assertEquals("zs@mail.cn", screen.findViewById<EditText>(R.id.et_zfb_account).text.toString())

        ShadowToast.reset()
        screen.findViewById<View>(R.id.tv_WX).performClick()
        // tv_WX starts WXEntryActivity; setting it up completes the binding, after which the
        // setting screen finishes.
        Robolectric.buildActivity(WXEntryActivity::class.java, nextStarted(screen)).setup()
        waitUntil { screen.isFinishing }
        assertEquals("绑定成功", latestToast())
        assertEquals("余额不足", applyError("weixin"))
    }
}
