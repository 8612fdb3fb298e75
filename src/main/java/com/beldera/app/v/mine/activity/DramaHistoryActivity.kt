/*
 * Shows the watch history or the favourites, chosen by the type extra, as two ViewPager2 pages:
 * short dramas first, novels second. Both fragments receive the same type. The two tab labels
 * switch pages when clicked and are restyled whenever a page is selected.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.beldera.app.R
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.databinding.ActivityDramaHistoryBinding
import com.beldera.app.v.mine.fragment.DramaHistoryFragment
import com.beldera.app.v.mine.fragment.NovelHistoryFragment

/**
 * 观看记录 / 我的收藏：短剧、小说两个标签页
 */
class DramaHistoryActivity : BaseTitleActivity<ActivityDramaHistoryBinding>() {
    companion object {
        // type 1: 观看历史 2：收藏
        @JvmStatic
        fun start(context: Context, type: Int) {
            context.startActivity(Intent(context, DramaHistoryActivity::class.java).putExtra("type", type))
        }
    }

    private var type = 1

    override fun initExtras() {
        // Without the extra, the screen defaults to history.
        type = intent.getIntExtra("type", 1)
    }

    override fun initViews() {
        // Any type other than 1 gets the favourites title, while the fragments still receive the
        // raw value.
        setTitleVisible(getString(if (type == 1) R.string.mine_drama_history else R.string.mine_drama_favor))
        dataBinding.viewPage.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment {
                // A new fragment is created per position: 0 gives dramas and any other position
                // gives novels.
                return if (position == 0) DramaHistoryFragment.newInstance(type) else NovelHistoryFragment.newInstance(type)
            }
        }
        dataBinding.viewPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The list index must match the page position, so tvDrama stays first to pair with
            // page 0.
            override fun onPageSelected(position: Int) {
                // 选中的标签 18sp 粗体，其余 16sp 常规
                listOf(dataBinding.tvDrama, dataBinding.tvNovel).forEachIndexed { i, tv ->
                    tv.textSize = if (i == position) 18f else 16f
                    tv.typeface = if (i == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                }
            }
        })
    }

    override fun initListener() {
        super.initListener()
        // Setting currentItem slides to the page and fires onPageSelected, which restyles the
        // tabs.
        dataBinding.tvDrama.setOnClickListener { dataBinding.viewPage.currentItem = 0 }
        dataBinding.tvNovel.setOnClickListener { dataBinding.viewPage.currentItem = 1 }
    }

    override fun initObserve() {
    }
}
