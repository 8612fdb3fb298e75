/*
 * Shared test scaffolding. AppTest resets StubServer's flags and the saved preferences before each
 * test; TestServer starts the server once per JVM and drives it over HTTP as the app would; the
 * top-level helpers step the Robolectric main looper. TestServer.url has to be read before the
 * app's first request, which is why startServer touches it first. New accounts take numbers from a
 * counter, so every newUser call registers a distinct account.
 */
package com.beldera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Every test runs the app under Robolectric against the backend stand-in, started once for the test JVM. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServer() {
        // Reading url runs the lazy initializer on first use only; later tests reuse the same
        // server.
        TestServer.url
        StubServer.unavailable = false
        // Removes config overrides left by an earlier test, such as the novFreeNum and
        // novUnlockNum values that NovelTest adds.
        StubServer.CONFIG_OVERRIDES.entrySet().clear()
        // utilcode keeps its SharedPreferences across tests: each test starts with none saved.
        SPUtils.getInstance().clear()
    }
}

object TestServer {
    private val log = ByteArrayOutputStream()

    /** The API base URL; set before the app's first request, which fixes the URL for the whole JVM. */
    val url: String by lazy {
        val out = System.out
        // System.out is replaced so that every byte goes both to the real stream and to log, where
        // smsCode finds the codes the server prints.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = synchronized(log) { log.write(b); out.write(b) }
        }, true))
        // The server's base URL is published as the beldera.api.url system property, which the app
        // reads.
        StubServer.start().also { System.setProperty("beldera.api.url", it) }
    }

    /** The last SMS code the server printed for [phone]. */
    fun smsCode(phone: String): String = synchronized(log) {
        // Scans the whole log and takes the last match, so after a resend for the same phone the
        // newest code wins; last throws if no code was printed.
        Regex("SMS code $phone: (\\d+)").findAll(log.toString(Charsets.UTF_8)).last().groupValues[1]
    }

    /**
     * Sends a GET, or a JSON POST when body is given (doOutput switches HttpURLConnection to
     * POST), always with a token header, empty by default. An HTTP error status makes inputStream
     * throw instead of returning the parsed answer.
     */
    fun call(path: String, body: Map<String, Any>? = null, token: String = ""): JsonObject {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("token", token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        return conn.inputStream.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
    }

    /**
     * Each newUser takes the next value, so phone numbers never repeat within a JVM.
     */
    private var nextPhone = 13800000000L

    /** Registers a new account through the server (SMS code, root invite code); returns its phone number. */
    fun newUser(password: String = PASSWORD): String {
        val phone = (nextPhone++).toString()
        call("sms/send", mapOf("mobile" to phone))
        val resp = call("user/register", mapOf("loginname" to phone, "mobile" to phone, "password" to password,
            "pwd2" to password, "code" to smsCode(phone), "invite_code" to StubServer.ROOT_INVITE_CODE))
        // Registration has to answer code 200; otherwise the test fails with the full answer as
        // its message.
        check(resp["code"].asInt == 200) { resp.toString() }
        return phone
    }

    /** Logs a new (or the given) account in and saves its tokens as LoginAccountActivity does; returns the app token. */
    fun loginNewUser(phone: String = newUser()): String =
        saveLogin(call("user/login", mapOf("loginname" to phone, "password" to PASSWORD))["data"].asJsonObject)

    /** Saves the tokens of a login answer as LoginAccountActivity does; returns the app token. */
    fun saveLogin(data: JsonObject): String {
        val token = data["token"].asString
        SPUtils.getInstance().put("key_token", token)
        // The yibaocheng field holds a JSON string of its own, which is parsed again to reach its
        // inner token.
        SPUtils.getInstance().put("shop_remote_token",
            Gson().fromJson(data["yibaocheng"].asString, JsonObject::class.java)["token"].asString)
        return token
    }

    /** Earns [ads] rewards (100 coins each) through the server's ad order and reward calls. */
    fun earnCoins(token: String, ads: Int = 1) = repeat(ads) {
        // Each round places an ad order and then claims its reward; with ads = 3, the account
        // holds 300 coins.
        call("ad/order", mapOf("sign_type" to "1", "task_id" to "1"), token)
        call("ad/reward", mapOf<String, Any>(), token)
    }

    const val PASSWORD = "abc123"
}

/** Runs the main looper (and so the network callbacks) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Each pass runs every due main-looper task and then checks the condition; the real 10 ms
    // sleep gives background network threads time to finish, and after timeoutMs the check fails
    // with "timed out".
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Moves the main looper's clock forward, running what comes due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The text of the last toast, also of utilcode's ToastUtils, which shows it in a view of its own. */
fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
    ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * setup runs create, start, postCreate, resume and visible, so the activity is fully shown on
 * return; with a null intent, Robolectric builds a default one.
 */
inline fun <reified A : Activity> launch(intent: Intent? = null): ActivityController<A> =
    Robolectric.buildActivity(A::class.java, intent).setup()

/** The next activity [activity] started (null if none). */
fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
