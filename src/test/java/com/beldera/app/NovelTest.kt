/*
 * Drives the novel and short-video screens under Robolectric. Fragments are hosted in a bare
 * AppCompatActivity, and the reader is reached the way a user reaches it, through the intents that
 * the detail screen starts. Before the SDKs start, a user is registered and logged in against
 * StubServer, and the server's config and user info are parsed into AppAdConfig and
 * AppApplication.userData, so the SDKs find that state in place. Views are searched by their
 * visible text, so the assertions depend on the labels the app renders. The chapter-lock table is
 * read straight from the per-user preferences entry.
 */
package com.beldera.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.beldera.app.csj.DramaHolder
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.data.user.UserData
import com.beldera.app.v.main.activity.DramaSearchActivity
import com.beldera.app.v.main.activity.NovelDetailActivity
import com.beldera.app.v.main.activity.ShowADActivity
import com.beldera.app.v.main.adapter.NovelAdapter
import com.beldera.app.v.main.fragment.csj.NovelFragment
import com.beldera.app.v.main.fragment.csj.VideoDrawFragment
import com.blankj.utilcode.util.SPUtils
import com.bytedance.sdk.nov.api.NovReaderActivity
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.model.NovStory
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class NovelTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fixed story: its total of 20 chapters bounds the lock lists asserted below, and its id
     * keys the story's entry in the lock table.
     */
    private val story = NovStory().apply { id = 2006; title = "那年夏天的操场"; desc = "蝉鸣"; total = 20 }
    /**
     * Set by openReader from the server's user/info answer; its uid names the lock table that the
     * last test reads.
     */
    private lateinit var user: UserData

    /** The SDK start MainActivity does (the nov stand-in re-bound to this test's application). */
    private fun startSdks() {
        NovSdk.init(app)
        DramaHolder.init(app)
    }

    /**
     * Each call builds a fresh host activity, so every hosted fragment or started intent belongs
     * to its own activity.
     */
    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun <F : Fragment> host(f: F): F {
        // commitNow attaches the fragment synchronously, so requireView works as soon as this
        // returns.
        host().supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f
    }

    /**
     * Collects the text of every TextView under v, depth first; other leaf views contribute
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Matches on substrings, so a label such as 第6章 is found inside a longer line of text.
     */
    private fun Activity.shows(s: String) = texts(window.decorView).any { s in it }

    private fun Activity.click(label: String) {
        // Finds the first TextView, depth first, whose text equals label exactly; the !! fails the
        // test when no such view is shown, and idleFor(0) runs whatever the click posted.
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(window.decorView)!!.performClick()
        idleFor(0)
    }

    private fun NovReaderActivity.chapter(n: Int) {
        click("目录")
        // The list dialog's items are zero-based, so chapter n is item n - 1; for example, chapter
        // 6 is item 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n - 1)
        idleFor(0)
    }

    /** Logs a user in as the app does (config and user info from the server) and opens the story's reader. */
    private fun openReader(vararg cfg: Pair<String, Int>, vip: Boolean = false): NovReaderActivity {
        val token = TestServer.loginNewUser()
        // The overrides go into StubServer's config before config/app is fetched, so the parsed
        // AppAdConfig already carries them.
        cfg.forEach { StubServer.CONFIG_OVERRIDES.addProperty(it.first, it.second) }
        AppAdConfig.config = Gson().fromJson(TestServer.call("config/app")["data"], ConfigurationInfo::class.java)
        user = Gson().fromJson(TestServer.call("user/info", token = token)["data"], UserData::class.java)
        // With vip, only the copy stored in AppApplication gets movieLevel 1; the user field keeps
        // the server's answer.
        AppApplication.userData = if (vip) user.copy(movieLevel = 1) else user
        startSdks()
        return reader()
    }

    private fun reader(): NovReaderActivity {
        // The detail screen is started from a new host and launched; the reader is then built from
        // the intent that the detail screen starts in turn.
        NovelDetailActivity.start(host(), story)
        launch<NovelDetailActivity>(shadowOf(app).nextStartedActivity)
        return Robolectric.buildActivity(NovReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            .also { idleFor(0) }
    }

    /**
     * Parses the JSON saved under nov-<uid>, takes this story's entry and returns, in ascending
     * order, the chapter numbers whose flag is true.
     */
    private fun locks(uid: Long) = Gson().fromJson(SPUtils.getInstance().getString("nov-$uid"), JsonObject::class.java)
        .getAsJsonObject(story.id.toString()).entrySet().filter { it.value.asBoolean }.map { it.key.toInt() }.sorted()

    @Test
    fun `video tab shows the feed once the sdk started`() {
        val f = host(VideoDrawFragment())
        // Advances the looper clock by 300 ms, so work the fragment posted for loading the feed
        // has run.
        idleFor(300)
        assertTrue(texts(f.requireView()).contains("清晨的海边"))
    }

    @Test
    fun `novel home shows categories, recommendations and pages the feed`() {
        startSdks()
        val recycler = host(NovelFragment()).requireView().findViewById<RecyclerView>(R.id.recycler)
        // The recycler's adapter is a ConcatAdapter, and exactly one of its parts is the
        // NovelAdapter feed; single fails otherwise.
        val feed = (recycler.adapter as ConcatAdapter).adapters.filterIsInstance<NovelAdapter>().single()
        // The first page holds 10 items; scrolling far past the end further down loads one more,
        // for 11.
        waitUntil { feed.items.size == 10 }
        val categories = recycler.findViewById<RecyclerView>(R.id.nov_home_recycler_category)
        val recommend = recycler.findViewById<RecyclerView>(R.id.nov_home_recycler_recommend)
        waitUntil { recommend.adapter!!.itemCount > 0 }
        assertEquals(6, categories.adapter!!.itemCount)
        assertEquals(listOf("都市", "玄幻", "悬疑", "现代言情", "古代言情", "青春校园").sorted(), texts(categories).sorted())

        // Uses the position of 悬疑 among the collected texts as a child index, which holds because
        // each category child yields exactly one text, in order.
        categories.getChildAt(texts(categories).indexOf("悬疑")).performClick()
        waitUntil { texts(recommend).contains("雨夜来客") }
        assertEquals(2, recommend.adapter!!.itemCount)

        recycler.scrollBy(0, 100_000)
        waitUntil { feed.items.size == 11 }
    }

    @Test
    fun `novel search finds a story by a title word`() {
        startSdks()
        DramaSearchActivity.start(host(), "", 2)
        val search = launch<DramaSearchActivity>(shadowOf(app).nextStartedActivity).get()
        search.findViewById<EditText>(R.id.et_content).setText("长安")
        search.findViewById<View>(R.id.tv_search).performClick()
        val list = search.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("长安月下", (list.adapter as NovelAdapter).items.single().title)
    }

    @Test
    fun `reader locks chapters and a rewarded ad unlocks the next ones`() {
        // With the default config, the banner ad shows at once, and after five page turns a feed
        // ad appears.
        val reader = openReader()
        assertTrue(reader.shows("横幅广告"))
        repeat(5) { reader.click("下一页") }
        assertTrue(reader.shows("信息流广告"))

        reader.chapter(6)
        // Chapter 6 is locked; one rewarded ad unlocks 3 chapters, so 6 to 8 then show the story
        // text, while 9 stays locked and lacks 蝉鸣.
        assertTrue(reader.shows("看广告即可解锁3章小说"))
        reader.findViewById<View>(R.id.iv_main_btn).performClick()
        // The button starts ShowADActivity; built from that intent, it finishes by itself once the
        // ad is over.
        val ad = Robolectric.buildActivity(ShowADActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil { ad.isFinishing }
        idleFor(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("恭喜获得100金币", dialog.findViewById<TextView>(R.id.tv_title).text)
        dialog.findViewById<View>(R.id.iv_main_btn).performClick()
        idleFor(0)
        assertTrue(reader.shows("第6章") && reader.shows("蝉鸣"))

        reader.chapter(8)
        assertTrue(reader.shows("第8章") && reader.shows("蝉鸣"))
        reader.chapter(9)
        assertTrue(reader.shows("第9章") && !reader.shows("蝉鸣"))
    }

    @Test
    fun `lock table locks every unlock-th chapter past the free ones, per user`() {
        // With novFreeNum 2 and novUnlockNum 3, every third chapter after the free ones is locked:
        // 3, 6, …, 18 of the 20. Asking a VIP reader for chapter 8 shows chapter 3 instead, and
        // clicking iv_main_btn removes 3 from the table.
        val reader = openReader("novFreeNum" to 2, "novUnlockNum" to 3, vip = true)
        val first = user.uid
        assertEquals(listOf(3, 6, 9, 12, 15, 18), locks(first))
        reader.chapter(8)
        assertTrue(reader.shows("第3章"))
        reader.findViewById<View>(R.id.iv_main_btn).performClick()
        assertEquals(listOf(6, 9, 12, 15, 18), locks(first))

        // Reopening the reader as the same uid, now without VIP, leaves the saved table unchanged:
        // the table is kept per user and is not rebuilt on each launch.
        AppApplication.userData = user
        reader()
        assertEquals(listOf(6, 9, 12, 15, 18), locks(first))

        openReader("novFreeNum" to 2, "novUnlockNum" to 3)
        // A new user starts with a fresh table in which every lock is in place.
        assertEquals(listOf(3, 6, 9, 12, 15, 18), locks(user.uid))
    }
}
