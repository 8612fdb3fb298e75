/*
 * Drives paged loading for a quick-adapter list. A pull-to-refresh or refreshNoAnima asks for page
 * 1, and reaching the bottom while scrolling down asks for page + 1. The request goes to the
 * caller's SimplePagingListener, which fetches the data. Every request must be answered with
 * setResult or failed, because only those clear isLoading and the refresh spinner. The page
 * counter advances only on setResult.
 */
package com.beldera.app.utils

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter4.BaseQuickAdapter

/** 分页请求：page 从 1 开始 */
abstract class SimplePagingListener {
    abstract fun onAction(page: Int, pageSize: Int)
}

/**
 * 列表分页：下拉刷新请求第 1 页，滑到底部请求下一页；
 * 结果用 setResult 交回（第 1 页替换，其余追加，不足一页即到底），失败用 failed。
 * RecyclerView 还没有 adapter 时设置为 adapter。
 */
class Paging<T : Any>(
    private val adapter: BaseQuickAdapter<T, *>,
    recyclerView: RecyclerView,
    private val refreshLayout: SwipeRefreshLayout,
    private val lifecycle: Lifecycle
) {
    private var pageSize = 10

    //已加载的页、正在请求的页
    private var page = 0
    private var requestPage = 1
    private var isLoading = false
    private var hasMore = true
    private var listener: SimplePagingListener? = null

    init {
        if (recyclerView.adapter == null) recyclerView.adapter = adapter
        refreshLayout.setOnRefreshListener { request(1) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A load-more starts only on a downward scroll that reaches the end, never while a
                // request is open, and only while more pages remain.
                if (dy > 0 && !isLoading && hasMore && !recyclerView.canScrollVertically(1)) {
                    request(page + 1)
                }
            }
        })
    }

    fun setPageSize(size: Int) {
        pageSize = size
    }

    fun setPagingListener(listener: SimplePagingListener) {
        this.listener = listener
    }

    /** 刷新第 1 页，不显示下拉动画 */
    fun refreshNoAnima() = request(1)

    private fun request(page: Int) {
        // Records the page so that setResult knows whether to replace or append. isLoading is set
        // before the listener runs, so an answer that arrives synchronously can clear it.
        requestPage = page
        isLoading = true
        listener?.onAction(page, pageSize)
    }

    fun setResult(list: List<T>) {
        // On a destroyed screen the result is dropped, without touching the adapter or any of the
        // flags.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        if (requestPage == 1) adapter.submitList(list) else adapter.addAll(list)
        page = requestPage
        // Example with pageSize 3: a one-item answer for page 3 turns hasMore off. A later refresh
        // that returns three items turns it back on.
        hasMore = list.size >= pageSize
        stop()
    }

    /**
     * A failure leaves page unchanged, so the next scroll to the bottom asks for the same page
     * again.
     */
    fun failed() = stop()

    private fun stop() {
        isLoading = false
        refreshLayout.isRefreshing = false
    }
}
