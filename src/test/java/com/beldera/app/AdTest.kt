/*
 * Robolectric tests of the rewarded ad screen and the sign-in ad screen against TestServer. Each
 * test logs in a fresh user, loads the server's config as the splash would, and runs the ad screen
 * until it finishes. It then checks the result extras, the toasts and the coins the server
 * credited.
 */
package com.beldera.app

import android.content.Intent
import android.os.Looper
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.v.main.activity.ShowADActivity
import com.beldera.app.v.main.activity.ShowSignAdActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

class AdTest : AppTest() {
    /**
     * Set by adScreen, so coins always reports the user who logged in most recently.
     */
    private lateinit var token: String

    /** Logs in, loads the server's config into the app as the splash does, and opens the rewarded ad screen. */
    private fun adScreen(): ShowADActivity {
        token = TestServer.loginNewUser()
        AppAdConfig.config = Gson().fromJson(TestServer.call("config/app")["data"], ConfigurationInfo::class.java)
        return Robolectric.buildActivity(ShowADActivity::class.java,
            ShowADActivity.createIntent(RuntimeEnvironment.getApplication())).create().start().resume().get()
    }

    private fun coins() = TestServer.call("user/info", token = token)["data"].asJsonObject["coin"].asInt

    private fun result(ad: ShowADActivity): Intent {
        waitUntil { ad.isFinishing }
        idleFor(0)
        assertEquals(ShowADActivity.RESULT_CODE, shadowOf(ad).resultCode)
        return shadowOf(ad).resultIntent
    }

    @Test
    fun `rewarded ad claims the coins`() {
        val res = result(adScreen())
        assertEquals("100", res.getStringExtra(ShowADActivity.EXTRA_ECPM))
        assertEquals("0.10", res.getStringExtra(ShowADActivity.EXTRA_GUE))
        // The default 9 is neither of the expected statuses, so a missing extra fails the check
        // instead of reading as 0.
        assertEquals(0, res.getIntExtra(ShowADActivity.EXTRA_AD_LOAD_STATUS, 9))
        assertEquals(100, coins())
    }

    @Test
    fun `failed load ends with -1 and a timeout ends the screen`() {
        // An empty ad id makes the load fail right away, which the screen reports as status -1 and
        // a toast.
        StubServer.CONFIG_OVERRIDES.addProperty("rewardAdId", "")
        val failed = result(adScreen())
        assertEquals(-1, failed.getIntExtra(ShowADActivity.EXTRA_AD_LOAD_STATUS, 9))
        assertEquals(-1, AppApplication.loadAdStatus)
        assertEquals("广告加载失败", latestToast())

        // The timeout runs on a java.util.Timer (real time): shorten it and hold the main looper so the ad can't load.
        StubServer.CONFIG_OVERRIDES.addProperty("rewardAdId", "100000005")
        StubServer.CONFIG_OVERRIDES.addProperty("adLoadTimeout", 100)
        // adScreen logs in a new user here, so the coin check at the end starts from zero.
        val ad = adScreen()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Runs queued main-thread tasks one at a time until the order arrives, with a 10 s
        // real-time cap. It then stops, so later load callbacks stay queued.
        while (ad.orderInfo == null && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        // Waits up to 3 s of real time (300 × 10 ms) for the timer to mark the screen as timed
        // out.
        repeat(300) { if (!ad.isTimeOut) Thread.sleep(10) }
        val res = result(ad)
        assertEquals(AppAdConfig.adLoadTimeOutHint, latestToast())
        assertEquals("", res.getStringExtra(ShowADActivity.EXTRA_ECPM))
        assertEquals(0, coins())
    }

    @Test
    fun `sign-in ad returns 1002 after its ad`() {
        // The config is cleared first. Afterwards, the reward ad id is expected to be the position
        // id that the intent carried.
        AppAdConfig.config = null
        TestServer.loginNewUser()
        val ad = launch<ShowSignAdActivity>(Intent(RuntimeEnvironment.getApplication(), ShowSignAdActivity::class.java)
            .putExtra(ShowSignAdActivity.INTENT_KEY_POS_ID, "100000005")).get()
        waitUntil { ad.isFinishing }
        assertEquals(ShowSignAdActivity.RESULT_CODE, shadowOf(ad).resultCode)
        assertEquals("100000005", AppAdConfig.getRewardAdId())
        assertNull(latestToast())
    }
}
