/*
 * Shows a two-column grid of dramas from the DJX SDK: watch history when type is 1, favorites for
 * any other value. initView reads type and builds the grid, adapter and Paging. initListener gives
 * Paging a loader that forwards page and size to the SDK, and opens the detail screen on taps.
 * initObserve builds the callback that turns SDK results or errors into Paging calls, and
 * lazyLoadData triggers a refresh without animation. Requests read callBack when they are made, so
 * a load before initObserve passes null.
 */
package com.beldera.app.v.mine.fragment

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.FragmentRefreshRecyclerBinding
import com.beldera.app.utils.GridSpacingItemDecoration
import com.beldera.app.utils.Paging
import com.beldera.app.utils.SimplePagingListener
import com.beldera.app.v.main.activity.DramaDetailActivity
import com.beldera.app.v.main.adapter.DramaAdapter

/**
 * 短剧历史/收藏通用列表 Fragment。
 *
 * 通过 type 区分数据源：
 * - type=1：观看历史（`DJXSdk.service().getDramaHistory(page, size, cb)`）
 * - 其他：收藏列表（`DJXSdk.service().getFavorList(page, size, cb)`）
 *
 * 分页采用 `SimplePagingListener`，以统一的回调处理成功与错误。
 */
class DramaHistoryFragment :
    BaseFragment<FragmentRefreshRecyclerBinding>() {

    companion object {

        /**
         * The type travels in the arguments Bundle under "type" so that initView can read it back.
         */
        fun newInstance(type: Int): DramaHistoryFragment {
            val args = Bundle()
            args.putInt("type", type)
            val fragment = DramaHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // 1: 观看历史 2：收藏
    private var type = 1

    private var callBack: IDJXService.IDJXCallback<List<DJXDrama>>? = null
    private lateinit var paging: Paging<DJXDrama>
    private lateinit var adapter: DramaAdapter

    override fun initView(view: View) {
        // Bundle.getInt returns 0 for a missing key, so ?: 1 only covers null arguments; arguments
        // without "type" yield 0, which shows favorites.
        type = arguments?.getInt("type") ?: 1
        val gridLayoutManager = QuickGridLayoutManager(requireContext(), 2)
        dataBinding.recyclerView.layoutManager = gridLayoutManager
        // The span count of 2 here matches the layout manager's 2 columns, and the 12dp spacing is
        // converted to pixels.
        dataBinding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                SizeUtils.dp2px(12f),
                true
            )
        )
        adapter = DramaAdapter()
        // Paging is tied to the fragment lifecycle passed here.
        paging = Paging<DJXDrama>(adapter, dataBinding.recyclerView, dataBinding.refreshLayout, lifecycle)
    }

    override fun initListener() {
        // 分页拉取：根据 type 调用不同接口
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // If the SDK has not started, nothing is requested and the page is marked failed.
                if (DJXSdk.isStartSuccess()) {
                    // Any type other than 1, including 0, requests favorites.
                    if (type == 1) {
                        DJXSdk.service().getDramaHistory(page, pageSize, callBack)
                    } else {
                        DJXSdk.service().getFavorList(page, pageSize, callBack)
                    }
                } else paging.failed()
            }
        })

        // 点击跳转短剧详情
        adapter.setOnItemClickListener { _, _, position ->
            DramaDetailActivity.start(
                requireActivity(),
                adapter.items[position],
                DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED
            )
        }
    }

    override fun lazyLoadData() {
        // 懒加载无动画刷新
        paging.refreshNoAnima()
    }

    override fun initObserve() {
        // 统一回调：成功/失败分别透传给分页组件
        callBack = object : IDJXService.IDJXCallback<List<DJXDrama>> {

            override fun onSuccess(dataList: List<DJXDrama>, others: DJXOthers?) {
                paging.setResult(dataList)
            }

            // Every SDK error, whatever its content, just marks the page failed.
            override fun onError(error: DJXError) {
                paging.failed()
            }
        }
    }
}
