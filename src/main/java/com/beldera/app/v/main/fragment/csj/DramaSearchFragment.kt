/*
 * Shows drama search results in a two-column grid and loads them page by page through the drama
 * SDK. Paging asks for a page through onAction, which sends the current query to searchDrama with
 * callBack, and callBack hands each result or error back to Paging. The query comes from the
 * "content" argument on the first load and can be replaced later through search. initView must run
 * before initListener and lazyLoadData, because both use the lateinit paging and adapter it
 * creates.
 */
package com.beldera.app.v.main.fragment.csj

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

class DramaSearchFragment : BaseFragment<FragmentRefreshRecyclerBinding>() {

    private lateinit var paging: Paging<DJXDrama>
    /**
     * Current query; it is read on every page request, so a change affects later pages as well as
     * the next refresh.
     */
    private var content: String = ""
    private lateinit var adapter: DramaAdapter
    /**
     * Assigned in initObserve and read only when a request is sent, so it must be set before the
     * first page is requested or the search goes out with a null callback.
     */
    private var callBack: IDJXService.IDJXCallback<List<DJXDrama>>? = null

    companion object {
        fun newInstance(content: String): DramaSearchFragment {
            val args = Bundle()
            args.putString("content", content)
            val fragment = DramaSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun initView(view: View) {
        val gridLayoutManager = QuickGridLayoutManager(requireContext(), 2)
        dataBinding.recyclerView.layoutManager = gridLayoutManager
        dataBinding.recyclerView.addItemDecoration(GridSpacingItemDecoration(gridLayoutManager.spanCount,  SizeUtils.dp2px(12f), true))

        adapter = DramaAdapter()
        paging = Paging(adapter, dataBinding.recyclerView, dataBinding.refreshLayout, lifecycle)
    }

    override fun initListener() {
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // If the SDK has not started, no request is sent and the page is marked failed.
                if (DJXSdk.isStartSuccess()) {
                    // The non-null assertion relies on service() being available once
                    // isStartSuccess() is true.
                    DJXSdk.service()!!
                        .searchDrama(content, true, page, pageSize, callBack)
                } else paging.failed()
            }
        })
        adapter.setOnItemClickListener { adapter, view, position ->
            DramaDetailActivity.start(requireActivity(), adapter.items[position], DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED)
        }
    }

    override fun initObserve() {
        callBack = object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onError(error: DJXError) {
                paging.failed()
            }

            override fun onSuccess(dataList: List<DJXDrama>, others: DJXOthers?) {
                paging.setResult(dataList)
            }
        }
    }

    override fun lazyLoadData() {
        content = arguments?.getString("content").toString()
        // With an empty query no page is requested until search is called.
        if (content.isNotEmpty()) paging.refreshNoAnima()
    }

    fun search(content: String) {
        this.content = content
        paging.refreshNoAnima()
    }
}
