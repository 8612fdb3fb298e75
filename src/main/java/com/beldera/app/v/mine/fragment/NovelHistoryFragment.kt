/*
 * Shows a two-column grid of stories from the novel SDK: story history when type is 1, favorites
 * otherwise. The callback uses DJX model classes for its extra data and errors. initView sets up
 * the grid, adapter and Paging. initListener gives Paging a loader that forwards page and size to
 * NovSdk, and opens the detail screen on taps. initObserve builds the callback that turns results
 * or errors into Paging calls, and lazyLoadData triggers a refresh without animation. Requests
 * read callBack when they are made, so a load before initObserve passes null.
 */
package com.beldera.app.v.mine.fragment

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.model.NovStory
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.FragmentRefreshRecyclerBinding
import com.beldera.app.utils.GridSpacingItemDecoration
import com.beldera.app.utils.Paging
import com.beldera.app.utils.SimplePagingListener
import com.beldera.app.v.main.activity.NovelDetailActivity
import com.beldera.app.v.main.adapter.NovelAdapter

/**
 * 小说历史/收藏通用列表 Fragment。
 *
 * 通过 type 区分数据源：
 * - type=1：观看历史（`NovSdk.service().getStoryHistory(page, size, cb)`）
 * - 其他：收藏列表（`NovSdk.service().getStoryFavorite(page, size, cb)`）
 *
 * 分页采用 `SimplePagingListener`。
 */
class NovelHistoryFragment :
    BaseFragment<FragmentRefreshRecyclerBinding>() {

    companion object {
        /**
         * 创建并返回一个指定类型的 NovelHistoryFragment 实例。
         * 类型含义：1=历史记录；其他=收藏列表。
         */
        fun newInstance(type: Int): NovelHistoryFragment {
            // The type is stored in the arguments Bundle under "type" for initView to read back.
            val args = Bundle()
            args.putInt("type", type)
            val fragment = NovelHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * 历史记录关键量：
     * - type：页面类型（1=历史记录，其他=收藏列表）；
     * - callBack：SDK 返回的数据回调，成功时交给分页组件，失败则结束加载；
     * - paging：统一分页管理；
     * - adapter：列表适配器。
     */
    private var type = 1

    private var callBack: INovCallback<List<NovStory>>? = null
    private lateinit var paging: Paging<NovStory>
    private lateinit var adapter: NovelAdapter

    override fun initView(view: View) {
        // A missing "type" key gives 0, not null, so ?: 1 applies only when arguments is null; 0
        // selects favorites.
        type = arguments?.getInt("type") ?: 1
        val gridLayoutManager = QuickGridLayoutManager(requireContext(), 2)
        dataBinding.recyclerView.layoutManager = gridLayoutManager
        // The decoration's 2 matches the layout manager's span count, and 12dp is converted to
        // pixels first.
        dataBinding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                SizeUtils.dp2px(12f),
                true
            )
        )
        adapter = NovelAdapter()
        // Paging receives the fragment lifecycle along with the list and refresh views.
        paging = Paging(adapter, dataBinding.recyclerView, dataBinding.refreshLayout, lifecycle)
    }

    override fun initListener() {
        // 分页拉取：根据 type 调用不同接口
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // If the SDK has not started, no request is made and the page is marked failed;
                // if service() returns null, paging gets neither a result nor a failure.
                if (NovSdk.isStartSuccess()) {
                    // Only exactly 1 selects history; every other value falls through to
                    // favorites.
                    if (type == 1) {
                        //历史
                        NovSdk.service()?.getStoryHistory(page, pageSize, callBack)
                    } else {
                        //收藏
                        NovSdk.service()?.getStoryFavorite(page, pageSize, callBack)
                    }
                } else paging.failed()
            }
        })

        // 点击跳转小说详情
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { NovelDetailActivity.start(requireActivity(), it) }
        }
    }

    override fun lazyLoadData() {
        // 懒加载无动画刷新
        paging.refreshNoAnima()
    }

    override fun initObserve() {
        // 统一回调：成功/失败分别透传给分页组件
        callBack = object : INovCallback<List<NovStory>> {
            override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
                // The data list goes to Paging as is, with no filtering here.
                paging.setResult(data)
            }

            override fun onError(error: DJXError) {
                // Any error ends the page as failed, regardless of its content.
                paging.failed()
            }
        }
    }
}
