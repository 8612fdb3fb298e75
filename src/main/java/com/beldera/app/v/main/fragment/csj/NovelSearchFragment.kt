package com.beldera.app.v.main.fragment.csj

import android.os.Bundle
import android.view.View

import com.blankj.utilcode.util.SizeUtils
import com.bytedance.sdk.djx.DJXSdk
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

class NovelSearchFragment : BaseFragment<FragmentRefreshRecyclerBinding>() {

    private lateinit var paging: Paging<NovStory>
    /**
     * Query used for every page request; search replaces it before paging restarts.
     */
    private var content: String = ""
    private lateinit var adapter: NovelAdapter
    /**
     * Assigned in initObserve and read each time a request is sent.
     */
    private var callBack: INovCallback<List<NovStory>>? = null

    companion object {
        fun newInstance(content: String): NovelSearchFragment {
            val args = Bundle()
            args.putString("content", content)
            val fragment = NovelSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun initView(view: View) {
        val gridLayoutManager = QuickGridLayoutManager(requireContext(), 2)
        dataBinding.recyclerView.layoutManager = gridLayoutManager
        dataBinding.recyclerView.addItemDecoration(GridSpacingItemDecoration(gridLayoutManager.spanCount,  SizeUtils.dp2px(12f), true))

        adapter = NovelAdapter()
        paging = Paging(adapter, dataBinding.recyclerView, dataBinding.refreshLayout, lifecycle)
    }

    override fun initListener() {
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // Both SDKs must report started. Otherwise, or if service() returns null, no
                // request goes out and Paging is neither given a result nor told of a failure,
                // unlike the drama search.
                if (DJXSdk.isStartSuccess() && NovSdk.isStartSuccess()) {
                    NovSdk.service()?.searchStory(content, true, page, pageSize, callBack)
                }
            }
        })
        // Here `adapter` is the lambda parameter and shadows the field.
        adapter.setOnItemClickListener { adapter, view, position ->
            NovelDetailActivity.start(requireActivity(), adapter.items[position])
        }
    }

    override fun initObserve() {
        callBack = object : INovCallback<List<NovStory>> {
            override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
                paging.setResult(data)
            }

            override fun onError(error: DJXError) {
                paging.failed()
            }
        }
    }

    override fun lazyLoadData() {
        content = arguments?.getString("content").toString()
        // Unlike the drama search, the first load runs even when the query is empty.
        paging.refreshNoAnima()
    }

    /**
     * Runs a new query from outside this fragment; later pages use the same query.
     */
    fun search(content: String) {
        this.content = content
        paging.refreshNoAnima()
    }
}
