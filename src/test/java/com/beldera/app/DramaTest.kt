/*
 * End-to-end Robolectric tests of the short drama screens: the home feed and category grid,
 * search, and episode playback. Playback covers free episodes, rewarded-ad unlocks, VIP skipping
 * and the speed dialog. The tests also cover history, favourites and Paging on its own. Screens
 * are driven through their real views: helpers collect or search TextView texts recursively and
 * click RecyclerView items by adapter position. Each activity is launched from the intent that the
 * previous one started.
 */
package com.beldera.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldera.app.csj.DramaHolder
import com.beldera.app.data.user.UserData
import com.beldera.app.v.main.activity.DramaDetailActivity
import com.beldera.app.v.main.activity.DramaSearchActivity
import com.beldera.app.v.main.activity.ShowADActivity
import com.beldera.app.v.main.adapter.DramaAdapter
import com.beldera.app.v.main.fragment.HomeFragment
import com.beldera.app.v.main.fragment.csj.DramaDrawFragment
import com.beldera.app.v.main.fragment.csj.DramaListFragment
import com.beldera.app.v.mine.activity.DramaHistoryActivity
import com.beldera.app.v.mine.fragment.DramaHistoryFragment
import com.beldera.app.utils.Paging
import com.beldera.app.utils.SimplePagingListener
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class DramaTest : AppTest() {
    /**
     * The Robolectric application, used as the context for SDK init and for starting screens.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun `drama home shows the feed and the category grid`() {
        val home = host(HomeFragment())
        // Waits until the feed has bound its first drama, whose title and episode count share one
        // text view.
        waitUntil { texts(home.requireView()).any { it.startsWith("归来的将军  共60集") } }
        val draw = home.childFragmentManager.fragments.filterIsInstance<DramaDrawFragment>().single()
        val feed = draw.childFragmentManager.fragments.single()
        // Posting the SDK-ready event after the feed exists must not rebuild it. assertSame checks
        // that the same fragment instance survives.
        LiveEventBus.get<Any>("djxSdkInitSuccess").post(Unit)
        waitUntil { true }
        assertSame(feed, draw.childFragmentManager.fragments.single())
        findText(home.requireView(), "归来的将军").performClick()
        assertEquals(DramaDetailActivity::class.java.name, nextStarted(home.requireActivity())?.component?.className)

        // Category tab 1 switches the home screen to the category list fragment.
        home.dataBinding.recyclerCategory.click(1)
        val list = home.childFragmentManager.fragments.filterIsInstance<DramaListFragment>().single()
        val cats = list.dataBinding.recyclerCategory
        val grid = list.dataBinding.recyclerView
        // Expected number of dramas per category in the test catalogue. The category bar must show
        // exactly these five.
        val counts = mapOf("古装" to 3, "都市" to 3, "悬疑" to 2, "甜宠" to 2, "逆袭" to 2)
        // Reads which category is selected, then waits until the grid shows exactly that
        // category's count, all tagged with it.
        fun shown(): String {
            val sel = (cats.adapter as DramaListFragment.DramaCategoryAdapter).items.single { it.isSelected }.name
            waitUntil { grid.items().size == counts[sel] && grid.items().all { it.category == sel } }
            return sel
        }
        waitUntil { cats.adapter!!.itemCount == 5 }
        assertEquals(counts.keys, (cats.adapter as DramaListFragment.DramaCategoryAdapter).items.map { it.name }.toSet())
        val first = shown()
        cats.click(1)
        val second = shown()
        // Clicking another category must change the selection, and shown() has already checked
        // that the grid followed.
        assertFalse(first == second)
        waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        // The first bound cell must show the title of the first adapter item.
        assertEquals(grid.items()[0].title, grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_title).text)
    }

    @Test
    fun `search finds a drama by a title word and opens it`() {
        DramaHolder.init(app)
        val s = launch<DramaSearchActivity>(Intent(app, DramaSearchActivity::class.java).putExtra("content", "")).get()
        s.dataBinding.etContent.setText("逆袭")
        s.dataBinding.tvSearch.performClick()
        val rv = s.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        // Only the one drama with the word in its title comes back.
        assertEquals(listOf("外卖小哥的逆袭"), rv.items().map { it.title })
        rv.click(0)
        val d = launch<DramaDetailActivity>(nextStarted(s)).get()
        // The detail screen opens on episode 1, shown as the title, a newline and the episode
        // label.
        waitUntil { texts(d.window.decorView).any { it.startsWith("外卖小哥的逆袭\n第1集") } }
    }

    @Test
    fun `free episodes play, a rewarded ad unlocks the next ones`() {
        val token = TestServer.loginNewUser()
        // A fresh user with no cached userData, so the screen knows of no member level.
        AppApplication.userData = null
        val d = play("逆风翻盘")
        // Episodes 1 to 3 play without an ad.
        next(d, 2)
        assertEquals("第3集", d.dataBinding.tvTitle.text)
        next(d)
        // Going past episode 3 starts the ad screen instead of advancing.
        val adIntent = nextStarted(d)!!
        assertEquals(ShowADActivity::class.java.name, adIntent.component?.className)
        assertEquals("第3集", d.dataBinding.tvTitle.text)

        val ad = Robolectric.buildActivity(ShowADActivity::class.java, adIntent).setup().get()
        waitUntil { ad.isFinishing }
        // Hands the ad screen's result back to the detail screen, as onActivityResult would.
        shadowOf(d).receiveResult(adIntent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        assertEquals("第4集", d.dataBinding.tvTitle.text)
        // The reward dialog must repeat the ad's 100 coins and 0.10 share.
        assertTrue(ShadowDialog.getShownDialogs().any { texts(it.window!!.decorView).contains("您已获得100金豆，0.10股额") })
        assertEquals(100, TestServer.call("user/info", token = token)["data"].asJsonObject["coin"].asInt)

        next(d)
        assertEquals("第5集", d.dataBinding.tvTitle.text)
        // One ad unlocks two episodes: 4 and 5 play, and going past 5 asks for another ad.
        assertNull(nextStarted(d))
        next(d)
        assertEquals("第5集", d.dataBinding.tvTitle.text)
        assertEquals(ShowADActivity::class.java.name, nextStarted(d)?.component?.className)
    }

    @Test
    fun `a VIP skips the ad and the speed dialog sets the speed`() {
        // No token: the server, which sells no VIP here, can't answer this user's level back as 0.
        AppApplication.userData = Gson().fromJson("""{"movieLevel":1,"movieLevelName":"月卡会员"}""", UserData::class.java)
        val d = play("城市之光")
        // A member passes episode 3 without any ad screen being started.
        next(d, 5)
        assertEquals("第6集", d.dataBinding.tvTitle.text)
        assertNull(nextStarted(d))

        d.dataBinding.djxDramaDetailSpeed.performClick()
        val speeds = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler)
        waitUntil { speeds.findViewHolderForAdapterPosition(1) != null }
        // Row 1 of the speed list is expected to be 1.5x, which the player's label then shows.
        speeds.click(1)
        assertTrue(texts(d.window.decorView).any { it.startsWith("城市之光\n第6集") && it.endsWith("1.5x") })
    }

    @Test
    fun `history lists what was opened and favourites what was marked`() {
        val d = play("甜心咖啡馆")
        next(d)
        d.dataBinding.djxDramaDetailMore.performClick()
        // Confirming the more dialog marks the drama as a favourite, so it appears in both lists.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // type 1 is history and type 2 is favourites. In each, the first drama row must be the
        // drama just played.
        for (type in 1..2) {
            DramaHistoryActivity.start(d, type)
            val h = launch<DramaHistoryActivity>(nextStarted(d)).get()
            val rv = h.supportFragmentManager.fragments.filterIsInstance<DramaHistoryFragment>().single().dataBinding.recyclerView
            waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
            assertEquals("甜心咖啡馆", rv.items()[0].title)
            if (type == 1) {
                rv.click(0)
                // Opening from history resumes at the episode last watched, which is 2 here.
                assertEquals("第2集", launch<DramaDetailActivity>(nextStarted(h)).get().dataBinding.tvTitle.text)
            }
        }
    }

    @Test
    fun `paging asks page 1 on refresh, the next on load-more, and ends on a short page`() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val rv = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a) }
        val refresh = SwipeRefreshLayout(a).apply { addView(rv) }
        // The fixed 300 px height keeps the list shorter than its content, so scrolling can hit a
        // bottom.
        a.setContentView(refresh, ViewGroup.LayoutParams(-1, 300))
        val adapter = DramaAdapter()
        // The DramaAdapter is wrapped in a ConcatAdapter and set first, so the test can check that
        // Paging keeps an adapter that is already set.
        val outer = ConcatAdapter(adapter).also { rv.adapter = it }
        val paging = Paging(adapter, rv, refresh, a.lifecycle)
        // Seven items with a page size of 3 give pages of 3, 3 and 1, so page 3 is short and ends
        // load-more.
        val all = (1..7).map { DJXDrama().apply { title = "d$it" } }
        val asked = mutableListOf<Int>()
        var fail = false
        paging.setPageSize(3)
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                asked += page
                // Answers synchronously: page p with size n returns up to n items starting at
                // (p-1)·n, or reports failure while fail is set.
                if (fail) paging.failed() else paging.setResult(all.drop((page - 1) * pageSize).take(pageSize))
            }
        })
        // Goes back to the top, settles, then scrolls far down so that onScrolled sees a downward
        // move that reaches the end.
        fun scroll() {
            rv.scrollToPosition(0)
            idleFor(100)
            rv.scrollBy(0, 10_000)
        }
        fun pull() {
            refresh.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            assertFalse(refresh.isRefreshing)
        }

        paging.refreshNoAnima()
        // The scrolls ask for pages 2 and 3. After the short page 3, the fourth scroll asks for
        // nothing.
        repeat(4) { scroll() }
        assertEquals(listOf(1, 2, 3), asked)
        assertEquals(all, adapter.items)
        pull()
        assertEquals(all.take(3), adapter.items)
        fail = true
        pull()
        scroll()
        fail = false
        scroll()
        // The sequence is 1, 2 and 3 from the first loads, 1 from the good pull and 1 from the
        // failed pull. After that, the failed pull kept page 1, so the scroll asks for 2 and
        // fails, and the retry asks for 2 again and appends items 4 to 6.
        assertEquals(listOf(1, 2, 3, 1, 1, 2, 2), asked)
        assertEquals(all.take(6), adapter.items)
        assertSame(outer, rv.adapter)
    }

    private fun <F : Fragment> host(f: F): F {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment immediately, so its view exists when host returns.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f
    }

    private fun play(title: String): DramaDetailActivity {
        DramaHolder.init(app)
        var drama: DJXDrama? = null
        // Searches the SDK for the title and keeps the first drama returned.
        DJXSdk.service().searchDrama(title, false, 1, 1, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>, others: DJXOthers?) { drama = data[0] }
            override fun onError(error: DJXError) {}
        })
        waitUntil { drama != null }
        DramaDetailActivity.start(app, drama!!, DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED)
        // The screen was started from the application context, so its intent is taken from the
        // application's started-activity queue.
        val d = launch<DramaDetailActivity>(shadowOf(app).nextStartedActivity).get()
        waitUntil { texts(d.window.decorView).any { it.startsWith("$title\n第1集") } }
        return d
    }

    /**
     * Clicks the next-episode label once per repeat, with a wait after each click.
     */
    private fun next(d: Activity, times: Int = 1) = repeat(times) {
        findText(d.window.decorView, "下一集").performClick()
        waitUntil { true }
    }

    /**
     * Depth-first list of the text of every TextView under v. Other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix. runCatching turns
     * each subtree's no-match error into null so the search moves on, and only the top call's
     * error escapes.
     */
    private fun findText(v: View, prefix: String): View = when (v) {
        is TextView -> v.takeIf { it.text.startsWith(prefix) }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { runCatching { findText(v.getChildAt(it), prefix) }.getOrNull() }
        else -> null
    } ?: error("no view shows $prefix")

    /**
     * Assumes that the list's adapter is a DramaAdapter itself, not a wrapped one.
     */
    private fun RecyclerView.items() = (adapter as DramaAdapter).items

    /**
     * The holder must already be laid out at pos, or the !! throws.
     */
    private fun RecyclerView.click(pos: Int) = findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
}
