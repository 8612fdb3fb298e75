/*
 * Builds the home screen: a horizontal category strip above a two-page ViewPager2 whose pages the
 * user cannot swipe. Tapping a category marks only that entry selected, rebinds the strip so the
 * selected entry is bold and larger, and jumps the pager to the same index. The strip's list order
 * must therefore match the page order in DramaPageAdapter. The search area opens the search screen
 * with an empty query. DramaHolder is initialized here only when it does not already report a
 * successful start.
 */
package com.beldera.app.v.main.fragment

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.csj.DramaHolder
import com.beldera.app.databinding.FragmentHomeBinding
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.v.main.activity.DramaSearchActivity
import com.beldera.app.v.main.fragment.csj.DramaListFragment
import com.beldera.app.v.main.fragment.csj.DramaDrawFragment
import com.gyf.immersionbar.ImmersionBar

class HomeFragment : BaseFragment<FragmentHomeBinding>() {

    /**
     * isSelected is mutable because the click handler flips it in place on the shared list items
     * rather than submitting a new list.
     */
    private data class ItemCategory(val name: String, var isSelected: Boolean)

    private class HomeCategoryAdapter : BaseQuickAdapter<ItemCategory, QuickViewHolder>() {
        override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: ItemCategory?) {
            holder.setText(R.id.tv_text, item?.name)
            val view = holder.getView<TextView>(R.id.tv_text)
            // A null item falls back to the unselected look: regular typeface at 16sp.
            val typeface = if (item?.isSelected == true) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val textSize = if (item?.isSelected == true) 18f else 16f
            view.textSize = textSize
            view.typeface = typeface
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.item_home_category, parent)
        }
    }

    class DramaPageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun createFragment(position: Int): Fragment {
            // Page index doubles as category index: 0 pairs with the first strip entry, and any
            // other index pairs with the second.
            return when (position) {
                0 -> DramaDrawFragment()
                else -> DramaListFragment()
            }
        }

        override fun getItemCount(): Int = 2
    }

    private lateinit var adapter: DramaPageAdapter

    override fun initView(view: View) {
        ImmersionBar.setTitleBarMarginTop(requireActivity(), dataBinding.toolbar)
        ClickDelayUtils.run {
            dataBinding.llSearch.doClickDelay {
                DramaSearchActivity.start(requireActivity(), "")
            }
        }
        adapter = DramaPageAdapter(this@HomeFragment)
        dataBinding.viewPage.adapter = adapter
        // Swiping is off, so the page changes only through category taps and the highlighted
        // category cannot drift from the visible page.
        dataBinding.viewPage.isUserInputEnabled = false
        // With only two pages, this limit keeps the other page retained instead of recreating it
        // on each switch.
        dataBinding.viewPage.offscreenPageLimit = 2

        dataBinding.recyclerCategory.run {
            layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)
            adapter = HomeCategoryAdapter().apply {
                submitList(
                    arrayListOf(
                        ItemCategory("推荐", true),
                        ItemCategory("找剧", false)
                    )
                )
                // Adapter position is passed straight to the pager, so tapping the second entry
                // (position 1) shows DramaListFragment.
                setOnItemClickListener { adapter, view, position ->
                    val item = adapter.getItem(position) ?: return@setOnItemClickListener
                    // Re-tapping the current category does nothing, which skips a needless full
                    // rebind and page set.
                    if (item.isSelected) return@setOnItemClickListener
                    adapter.items.forEach {
                        // Selection is matched by name, so two entries with the same name would
                        // both be marked selected.
                        it.isSelected = it.name == item.name
                    }
                    // A full rebind is needed because both the newly selected row and the
                    // previously selected row change their appearance.
                    adapter.notifyDataSetChanged()
                    // false jumps directly to the page without a scroll animation.
                    dataBinding.viewPage.setCurrentItem(position, false)
                }
            }
        }
        if (!DramaHolder.isStartSuccess) {
            DramaHolder.init(AppApplication.instance)
        }
    }

    /**
     * Intentionally empty: this screen loads nothing here, since its pages and category list are
     * set up in initView.
     */
    override fun lazyLoadData() {

    }
}
