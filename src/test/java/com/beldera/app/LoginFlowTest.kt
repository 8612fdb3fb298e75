/*
 * Drives the login, WeChat sign-in, registration and password-reset screens under Robolectric
 * against the test server, and checks both what the screens show and what the server then holds.
 * Each test opens its screens through open, which records their controllers so close can pause,
 * stop and destroy them afterwards. Clicks go through click, which first idles past the screens'
 * double-click guard. Results that arrive asynchronously are awaited with waitUntil rather than
 * asserted at once. The last test calls parseData and ApiClient directly to pin down how responses
 * are routed.
 */
package com.beldera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import com.beldera.app.net.ApiClient
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.parseData
import com.beldera.app.v.login.activity.LoginAccountActivity
import com.beldera.app.v.login.activity.RegisterActivity
import com.beldera.app.v.login.activity.ResetPasswordActivity
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.wxapi.WXEntryActivity
import com.blankj.utilcode.util.SPUtils
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class LoginFlowTest : AppTest() {
    /**
     * Holds the controllers of every screen opened by open, so close can take each one down after
     * the test and no activity outlives it.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    @Test
    fun `account login saves the token and opens main, a wrong password shows the server error`() {
        val phone = TestServer.newUser()
        val a = open<LoginAccountActivity>()
        with(a.dataBinding) {
            // ivSelect ticks the privacy agreement. Without it the buttons only toast
            // app_privacy_policy_info, as the form-check test shows.
            click(ivSelect)
            etPhone.setText(phone)
            etPsw.setText("wrong1")
            click(tvLogin)
            // Polls for the server's wrong-password toast. The two checks after it show that the
            // failed attempt left no dialog showing and saved no token.
            waitUntil { latestToast() == "账号或密码错误" }
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
            assertTrue(SPUtils.getInstance().getString("key_token").isEmpty())
            etPsw.setText(TestServer.PASSWORD)
            click(tvLogin)
        }
        assertEquals(MainActivity::class.java.name, awaitStarted(a).component?.className)
        assertEquals("登录成功", latestToast())
        // Calls user info with the saved token, which proves the stored token is one the server
        // accepts.
        val info = TestServer.call("user/info", token = SPUtils.getInstance().getString("key_token"))
        assertEquals(phone, info["data"].asJsonObject["username"].asString)
        assertEquals(phone, AppApplication.userData?.username)
        assertTrue(a.isFinishing)
    }

    @Test
    fun `wechat login signs in with the auth code, a cancelled auth only closes the dialog`() {
        val a = open<LoginAccountActivity>()
        click(a.dataBinding.ivSelect)
        // While the flag is set, the WeChat auth answers as cancelled. The finally block restores
        // it, so the second answer and later tests get a normal reply.
        WXAPIFactory.authAnswersCancelled = true
        try {
            answerWeChat(a)
        } finally {
            WXAPIFactory.authAnswersCancelled = false
        }
        // A cancelled auth only dismisses the dialog that the WeChat button showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        answerWeChat(a)
        assertEquals(MainActivity::class.java.name, awaitStarted(a).component?.className)
        // A first WeChat sign-in yields a user whose nickname starts with the 微信用户 prefix.
        assertTrue(AppApplication.userData!!.nickname.startsWith("微信用户"))
        assertTrue(SPUtils.getInstance().getString("key_token").isNotEmpty())
    }

    @Test
    fun `register with an sms code creates an account that logs in`() {
        val phone = newPhone()
        val a = open<RegisterActivity>()
        with(a.dataBinding) {
            etPhone.setText(phone)
            click(tvSend)
            // Sending the code starts the countdown at 60s, and the button stays disabled while
            // the countdown runs.
            waitUntil { tvSend.text.toString() == "60s" }
            assertFalse(tvSend.isEnabled)
            etCode.setText(TestServer.smsCode(phone))
            etPsw.setText(TestServer.PASSWORD)
            etPsw2.setText(TestServer.PASSWORD)
            // The server accepts the root invite code. An empty code is refused locally, as the
            // form-check test shows.
            aetInviteCode.setText(StubServer.ROOT_INVITE_CODE)
            click(ivSelect)
            click(tvLogin)
        }
        waitUntil { a.isFinishing }
        assertEquals("注册成功", latestToast())
        // A direct server login checks the new account, where 200 means success.
        assertEquals(200, login(phone, TestServer.PASSWORD))
    }

    @Test
    fun `reset password with a code replaces the old one`() {
        val phone = TestServer.newUser()
        val a = open<ResetPasswordActivity>()
        with(a.dataBinding) {
            etPhone.setText(phone)
            click(tvSend)
            waitUntil { !tvSend.isEnabled }
            etCode.setText(TestServer.smsCode(phone))
            etPsw.setText("newpass9")
            etPsw2.setText("newpass9")
            click(tvLogin)
        }
        waitUntil { a.isFinishing }
        assertEquals("密码重置成功", latestToast())
        assertEquals(200, login(phone, "newpass9"))
        // The old password must no longer log in.
        assertNotEquals(200, login(phone, TestServer.PASSWORD))
    }

    @Test
    fun `form checks show their toast and send nothing`() {
        // Clicks v and expects the toast text of resource msg. A null latest dialog means no
        // dialog has been shown at all in this test.
        fun expect(msg: Int, v: View) {
            click(v)
            assertEquals(RuntimeEnvironment.getApplication().getString(msg), latestToast())
            assertNull(ShadowDialog.getLatestDialog())
        }
        with(open<RegisterActivity>().dataBinding) {
            // Ten digits is one short of the eleven that newPhone produces, so the phone check
            // fails before any code is sent.
            etPhone.setText("1380000000")
            expect(R.string.toast_phone_number_format_error, tvSend)
            etPhone.setText(newPhone())
            expect(R.string.app_privacy_policy_info, tvLogin)
            click(ivSelect)
            // Five characters is too short. The twenty-character password set next passes the
            // length check, so the mismatch with nineteen characters is the error that gets
            // reported.
            etPsw.setText("12345")
            expect(R.string.login_input_psw, tvLogin)
            etPsw.setText("a".repeat(20))
            etPsw2.setText("a".repeat(19))
            expect(R.string.toast_pwd_input_no_match, tvLogin)
            etPsw2.setText("a".repeat(20))
            // Every other field is now valid, so the empty invite code is the one remaining error.
            etCode.setText("123456")
            expect(R.string.login_input_invite_code_label_psw, tvLogin)
        }
        val login = open<LoginAccountActivity>()
        // On the login screen the WeChat button also requires the privacy tick, and no screen is
        // started.
        expect(R.string.app_privacy_policy_info, login.dataBinding.ivWxLogin)
        assertNull(nextStarted(login))
    }

    @Test
    fun `parseData routes success, empty and error, a failed request as an error with a message`() {
        // Returns text naming which parseData callback ran and with what value. It returns "" if
        // no callback ran.
        fun route(r: BaseResp<Any>): String {
            var out = ""
            r.parseData {
                success { out = "ok $it" }
                empty { out = "empty" }
                error { code, msg -> out = "$code $msg" }
            }
            return out
        }
        // Code 200 with data goes to success and 200 without data goes to empty. Any other code
        // goes to error, even when data is present.
        assertEquals("ok 1", route(BaseResp(200, "ok", 1)))
        assertEquals("empty", route(BaseResp(200, "ok")))
        assertEquals("400 bad", route(BaseResp(400, "bad", 1)))
        // With the server unavailable the request fails. Its first emission must still reach
        // error, as code -1 followed by a non-empty message.
        StubServer.unavailable = true
        val failed = route(runBlocking { ApiClient.request { sendVerificationCode(HashMapNonNull()) }.first() })
        assertTrue(failed, failed.matches(Regex("-1 .+")))
    }

    /**
     * Launches A, records its controller for close and returns the activity.
     */
    private inline fun <reified A : Activity> open(): A = launch<A>().also { opened += it }.get()

    /**
     * Clicks WeChat login and expects the dialog that the click shows. It then runs
     * WXEntryActivity with the intent the login screen started.
     */
    private fun answerWeChat(a: LoginAccountActivity) {
        click(a.dataBinding.ivWxLogin)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        Robolectric.buildActivity(WXEntryActivity::class.java, awaitStarted(a)).setup()
    }

    /**
     * Polls until the activity has started another one, then returns that intent.
     */
    private fun awaitStarted(a: Activity): Intent {
        var next: Intent? = null
        waitUntil { nextStarted(a)?.also { next = it } != null }
        return next!!
    }

    /** Waits out the screens' double-click guard (up to 2 s) before clicking. */
    private fun click(v: View) {
        // 2100 ms is 100 ms past the two-second guard, so each of several back-to-back clicks in
        // one test is handled.
        idleFor(2100)
        v.performClick()
    }

    /**
     * Logs in through the server directly and returns the response code: 200 on success, other
     * codes such as 400 otherwise.
     */
    private fun login(phone: String, password: String) =
        TestServer.call("user/login", mapOf("loginname" to phone, "password" to password))["code"].asInt

    /**
     * "137" plus eight random digits gives an eleven-digit number that is very likely unused, e.g.
     * 13712345678.
     */
    private fun newPhone() = "137" + (10_000_000..99_999_999).random()
}
