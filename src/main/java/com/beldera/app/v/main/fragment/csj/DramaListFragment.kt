/*
 * Shows dramas in a three-column paged grid, with a horizontal strip of categories above it. Once
 * the SDK has started, the category list is fetched and shuffled. The first category is selected
 * and the grid is refreshed. Each page the pager asks for is fetched from the recommendation feed
 * when the category is "热门", and by category query for any other category. Answers are routed
 * through callBack, which drops results for a category that is no longer selected. Tapping another
 * category swaps the selection and refreshes the grid. Tapping a drama opens its detail screen.
 */
package com.beldera.app.v.main.fragment.csj

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.SizeUtils
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.FragmentDramaListBinding
import com.beldera.app.utils.GridSpacingItemDecoration
import com.beldera.app.utils.Paging
import com.beldera.app.utils.SimplePagingListener
import com.beldera.app.v.main.activity.DramaDetailActivity
import com.beldera.app.v.main.adapter.DramaAdapter
import com.jeremyliao.liveeventbus.LiveEventBus

class DramaListFragment : BaseFragment<FragmentDramaListBinding>() {

    private lateinit var adapter: DramaAdapter
    private lateinit var paging: Paging<DJXDrama>
    private lateinit var categoryAdapter: DramaCategoryAdapter
    /**
     * Empty until the category list loads; page requests and the stale-answer check both read this
     * value.
     */
    private var category = ""
    /**
     * Set in initObserve, so that must run before the pager's first request; onAction invokes it
     * with the category current at request time.
     */
    private var callBack: ((String) -> IDJXService.IDJXCallback<List<DJXDrama>>)? = null

    override fun initView(view: View) {
        //GridLayoutManager 层级管理器
        dataBinding.recyclerView.layoutManager = QuickGridLayoutManager(requireContext(), 3)
        //中间距
        dataBinding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                3, SizeUtils.dp2px(12f), true
            )
        )
        //设置适配器
        adapter = DramaAdapter()
        paging = Paging(adapter, dataBinding.recyclerView, dataBinding.refreshLayout, lifecycle)
        // Twelve items fill four rows of the three-column grid per page.
        paging.setPageSize(12)
        categoryAdapter = DramaCategoryAdapter()
        dataBinding.recyclerCategory.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        dataBinding.recyclerCategory.adapter = categoryAdapter
    }

    override fun initObserve() {
        LiveEventBus.get<Any>("djxSdkInitSuccess").observe(this) {
            initData()
        }
        // Each page request, from the recommendation feed or a category query, gets a callback for
        // the category it asked for; a late answer for a category no longer selected is dropped.
        callBack = { requested -> object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(dataList: List<DJXDrama>, others: DJXOthers?) {
                // A success here hands the page to the pager, and an error below marks it failed.
                if (requested == category) paging.setResult(dataList)
            }

            override fun onError(error: DJXError) {
                if (requested == category) paging.failed()
            }
        } }
    }

    override fun initListener() {
        adapter.setOnItemClickListener { _, _, position ->
            DramaDetailActivity.start(
                requireActivity(), adapter.items[position], DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED
            )
        }
        categoryAdapter.setOnItemClickListener { _, _, position ->
            val category = categoryAdapter.getItem(position)
            category?.let {
                // Tapping the category that is already selected is ignored, so it causes no
                // reload.
                if (it.isSelected) {
                    return@setOnItemClickListener
                }
                // The field is updated before the refresh, so the new request carries this name,
                // and callbacks still pending for the old name no longer match and are dropped.
                this.category = it.name
                paging.refreshNoAnima()
                // Selection is set by name on every item, and the whole list is redrawn, because
                // both the old and the new row change.
                categoryAdapter.items.forEach { item ->
                    item.isSelected = item.name == this.category
                }
                categoryAdapter.notifyDataSetChanged()
            }
        }

        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // If the SDK has not started, the page fails at once instead of waiting.
                if (DJXSdk.isStartSuccess()) {
                    // Only an exact match on this name uses the recommendation request; every
                    // other name goes to the category query.
                    if (category == "热门") {
                        DJXSdk.service().requestAllDramaByRecommend(page, pageSize, callBack?.invoke(category))
                    } else {
                        DJXSdk.service()
                            .requestDramaByCategory(category, page, pageSize, 1, callBack?.invoke(category))
                    }
                } else {
                    paging.failed()
                }
            }
        })
    }

    /**
     * initData has no guard, so if both this and the init event run, the list is fetched twice and
     * each success reshuffles and refreshes.
     */
    override fun lazyLoadData() {
        initData()
    }

    private fun initData() {
        if (DJXSdk.isStartSuccess()) {
            DJXSdk.service().requestDramaCategoryList(object : IDJXService.IDJXCallback<List<String>> {
                override fun onSuccess(categories: List<String>?, others: DJXOthers?) {
                    val list = mutableListOf<ItemCategory>()
                    categories?.forEach {
                        list.add(ItemCategory(it))
                    }
                    // Order differs on each load; for example, ["A","B","C"] shuffled to
                    // ["C","A","B"] selects "C", and the first page is requested for "C".
                    list.shuffle()
                    if (list.isNotEmpty()) {
                        list[0].isSelected = true
                        categoryAdapter.submitList(list)
                        category = list[0].name
                        paging.refreshNoAnima()
                    } else {
                        paging.failed()
                    }
                }

                override fun onError(error: DJXError) {
                    paging.failed()
                }
            })
        } else {
            paging.failed()
        }
    }

    /**
     * Binds each category name to tv_text and sets the view's selected state from isSelected,
     * which the layout can use to style the chosen chip.
     */
    class DramaCategoryAdapter : BaseQuickAdapter<ItemCategory, QuickViewHolder>() {
        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: ItemCategory?
        ) {
            holder.setText(R.id.tv_text, item?.name)
            holder.setSelected(R.id.tv_text, item?.isSelected == true)
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup, viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.item_drama_category, parent)
        }
    }

    /**
     * isSelected is changed in place by the click handler, which is why the list is redrawn with
     * notifyDataSetChanged rather than by submitting a new list.
     */
    data class ItemCategory(
        val name: String,
        var isSelected: Boolean = false
    )
}
