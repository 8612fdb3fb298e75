/*
 * Walks the app from the splash through the privacy dialog and the splash ad to the account login
 * screen. It prints each screen and dialog as it goes instead of asserting.
 */
package com.beldera.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.beldera.app.v.login.activity.LoginAccountActivity
import com.beldera.app.v.splash.activity.AdvertisingActivity
import com.beldera.app.v.splash.activity.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): runs the app from SplashActivity against the backend stand-in and prints the screens it
 * passes. Not one of the tests `mvn test` runs (its name doesn't end in Test).
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val splash = launch<SplashActivity>().get()
        show(splash)
        val privacy = ShadowDialog.getLatestDialog()
        println("  dialog " + privacy.javaClass.simpleName)
        // Clicking confirm accepts the privacy terms, which lets the splash move on to the ad
        // screen.
        privacy.findViewById<View>(R.id.tv_confirm).performClick()
        println("  agreed")

        // Only create() runs here, so the hierarchy listener is attached before start and resume
        // can add the splash ad view.
        val ad = Robolectric.buildActivity(AdvertisingActivity::class.java, nextStarted(splash)).create()
        show(ad.get())
        ad.get().findViewById<ViewGroup>(R.id.splash_container).setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) = println("  splash ad shown")
                override fun onChildViewRemoved(parent: View?, child: View?) = println("  splash ad closed")
            })
        ad.start().resume()
        waitUntil { ad.get().isFinishing }

        // The login screen is launched from the intent that the finishing ad screen started.
        show(launch<LoginAccountActivity>(nextStarted(ad.get())).get())
    }

    private fun show(activity: Activity) = println("screen " + activity.javaClass.simpleName)
}
