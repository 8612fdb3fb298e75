/*
 * Shows a task home screen with a header of coin and withdrawable amounts that opens the withdraw
 * screen, a horizontal category strip, and a pager of three web task pages. Tapping a category
 * marks it selected and moves the pager to the same index, so the category list order must match
 * the positions in TaskPageAdapter. lazyLoadData attaches the pager adapter and requests user
 * info. The reply arrives through the activity-scoped view model observed in initObserve, and
 * updateUserInfo writes it into the header.
 */
package com.beldera.app.v.main.fragment

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.data.user.UserData
import com.beldera.app.databinding.FragmentTaskBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.v.mine.activity.WithdrawActivity
import com.gyf.immersionbar.ImmersionBar

class TaskHomeFragment : BaseFragment<FragmentTaskBinding>() {

    private lateinit var adapter: TaskPageAdapter

    /**
     * Scoped to the activity, so this LiveData is shared with any other fragment of that activity
     * using the same view model.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    override fun initView(view: View) {
        ImmersionBar.setTitleBarMarginTop(requireActivity(), dataBinding.clMoney)

        ClickDelayUtils.doClickDelay(dataBinding.clMoney) {
            WithdrawActivity.start(requireContext())
        }

        dataBinding.viewPage.apply {
            // With only three pages, a limit of 3 keeps every page alive, so switching categories
            // does not recreate a web page.
            offscreenPageLimit = 3
            // Swiping is disabled so the pager only moves through category taps, which keeps the
            // strip and the pager in step.
            isUserInputEnabled = false
        }

        dataBinding.recyclerCategory.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

            adapter = HomeCategoryAdapter().apply {
                this.submitList(
                    arrayListOf(
                        ItemCategory("蘑菇星球", true),
                        ItemCategory("91淘金", false),
                        ItemCategory("悬赏蛙", false)
                    )
                )

                setOnItemClickListener { _, _, position ->
                    val item = this.getItem(position)
                    item ?: return@setOnItemClickListener
                    // Tapping the already selected entry does nothing, which skips a full redraw
                    // and a redundant page jump.
                    if (item.isSelected) {
                        return@setOnItemClickListener
                    }

                    // Selection is matched by name, so two entries with the same name would both
                    // become selected.
                    this.items.forEach { it.isSelected = it.name == item.name }
                    this.notifyDataSetChanged()

                    // The list position is used directly as the page index, and false switches
                    // pages without the scroll animation.
                    dataBinding.viewPage.setCurrentItem(position, false)
                }
            }
        }

    }

    override fun initObserve() {
        mainViewModel.mineFragmentUserInfoLiveData.observe(this) { resp ->
            updateUserInfo(resp)
        }
    }

    override fun lazyLoadData() {
        adapter = TaskPageAdapter(this)
        dataBinding.viewPage.apply {
            adapter = this@TaskHomeFragment.adapter
        }

        mainViewModel.getUserInfo()
    }


    //更新用户信息
    fun updateUserInfo(resp: BaseResp<UserData>) {

        // The reply can arrive after the view is gone, and writing to the binding then is skipped.
        if (!isDataBinding()) {
            return
        }

        //刷新金币和金额
        resp.parseData {
            // Only the success branch is handled, so a failed reply leaves the previous coin and
            // amount text on screen.
            success {
                dataBinding.tvCoinNum.text = it.coin.toString()
                dataBinding.tvMoney.text = it.personalWithdrawPrice
            }
        }
    }

    private class HomeCategoryAdapter : BaseQuickAdapter<ItemCategory, QuickViewHolder>() {
        override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
            return QuickViewHolder(R.layout.item_task_home_category, parent)
        }

        override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: ItemCategory?) {
            holder.setText(R.id.tv_text, item?.name)

            //设置粗体样式
            val textView = holder.getView<TextView>(R.id.tv_text)
            // A null item is drawn as unselected.
            val isSelected = item?.isSelected == true

            textView.textSize = if (isSelected) 18f else 16f
            textView.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            holder.setVisible(R.id.indicator, isSelected)
        }
    }

    private data class ItemCategory(val name: String, var isSelected: Boolean)

    class TaskPageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // This must equal the number of category entries, or a tap could point past the last
            // page.
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            // Positions 0 to 2 follow the category order, and the else branch is only reached if
            // the count grows past 3.
            return when (position) {
                0 -> WebTaskFragment.newInstance(BaseUrls.MOGU_TASK_URL)
                1 -> WebTaskFragment.newInstance(BaseUrls.TAOJIN_TASK_URL)
                2 -> WebTaskFragment.newInstance(BaseUrls.XIANSHAN_TASK_URL)
                else -> WebTaskFragment.newInstance(BaseUrls.XIANSHAN_TASK_URL)
            }
        }
    }
}
