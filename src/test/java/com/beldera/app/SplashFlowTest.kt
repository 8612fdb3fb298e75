/*
 * Checks the launch path: SplashActivity's consent dialog, then AdvertisingActivity, which loads
 * the config, shows the splash ad and sends the user to login or to the main screen depending on
 * the saved tokens. Preferences are cleared before each test, so every first launch shows the
 * consent dialog; the answer is stored under key_agree_service_data.
 */
package com.beldera.app

import android.view.View
import android.view.ViewGroup
import com.beldera.app.v.login.activity.LoginAccountActivity
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.v.splash.activity.AdvertisingActivity
import com.beldera.app.v.splash.activity.SplashActivity
import com.blankj.utilcode.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.security.Permission

class SplashFlowTest : AppTest() {
    @Test
    fun `first launch asks for consent and agreeing moves on to the splash ad`() {
        // launch runs the activity through resume, so the consent dialog is already showing when
        // it is looked up.
        val splash = launch<SplashActivity>().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()

        assertTrue(SPUtils.getInstance().getBoolean("key_agree_service_data"))
        assertEquals(AdvertisingActivity::class.java.name, nextStarted(splash)?.component?.className)
        assertTrue(splash.isFinishing)
        // Once agreed, the next launch goes straight on.
        assertEquals(AdvertisingActivity::class.java.name, nextStarted(launch<SplashActivity>().get())?.component?.className)
    }

    @Test
    fun `refusing consent stores the refusal and ends the app`() {
        launch<SplashActivity>()
        // The cancel click ends in System.exit; withExitTrapped turns that into ExitTrapped, and
        // runCatching captures it so the stored flag can still be checked.
        val exited = runCatching {
            withExitTrapped { ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick() }
        }.exceptionOrNull()

        assertTrue(exited is ExitTrapped)
        // The default of true makes this fail if nothing was stored, so it proves an explicit
        // false was written.
        assertFalse(SPUtils.getInstance().getBoolean("key_agree_service_data", true))
    }

    @Test
    fun `splash loads the config, shows the ad and goes to login without tokens`() {
        // Only create runs at first, so the listener is in place before start and resume add the
        // ad view to splash_container.
        val controller = Robolectric.buildActivity(AdvertisingActivity::class.java).create()
        val container = controller.get().findViewById<ViewGroup>(R.id.splash_container)
        var adShown = false
        container.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { adShown = true }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
        controller.start().resume()
        waitUntil { controller.get().isFinishing }

        assertTrue(adShown)
        assertTrue(AppAdConfig.splashAdId.isNotEmpty())
        assertEquals(LoginAccountActivity::class.java.name, nextStarted(controller.get())?.component?.className)
    }

    @Test
    fun `splash routes a logged-in user to the main screen`() {
        TestServer.loginNewUser()
        val activity = launch<AdvertisingActivity>().get()
        var next: String? = null
        // The also keeps the class name the moment a start is seen, because nextStartedActivity
        // removes the intent and a later call would return null.
        waitUntil { nextStarted(activity)?.component?.className?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a failed config request offers a retry that then succeeds`() {
        // While unavailable is set, the config request fails; the retry is tapped only after the
        // flag is cleared, so the second attempt succeeds and no tokens lead on to login.
        StubServer.unavailable = true
        val activity = launch<AdvertisingActivity>().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("获取配置失败", latestToast())

        StubServer.unavailable = false
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        var next: String? = null
        waitUntil { nextStarted(activity)?.component?.className?.also { next = it } != null }
        assertEquals(LoginAccountActivity::class.java.name, next)
    }

    /**
     * Subclassing SecurityException lets checkExit throw it from inside System.exit.
     */
    private class ExitTrapped : SecurityException()

    /** SplashActivity ends the process on refusal; this turns System.exit into an exception for the test. */
    @Suppress("DEPRECATION")
    private fun withExitTrapped(block: () -> Unit) {
        val previous = System.getSecurityManager()
        /**
         * checkPermission allows everything, so only exit is blocked while block runs; the finally
         * restores the previous manager even when block throws.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitTrapped()
            override fun checkPermission(perm: Permission) {}
        })
        try {
            block()
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
