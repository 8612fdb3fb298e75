/*
 * Shows a two-column grid of stories from the novel SDK, below a full-width header with a category
 * strip and a ranked recommendation list, and a fixed title row. Loading starts in lazyLoadData:
 * if both SDK holders report a started state it runs initData at once. Otherwise it starts both
 * SDKs and waits for the "novelSdkInitSuccess" event to run initData. initData logs in, gets the
 * service, fills the header's categories and refreshes the feed, after which Paging asks for feed
 * pages that come back through the shared callBack. Clicking a category reloads the header's
 * recommendations, and clicking any story opens the detail screen.
 */
package com.beldera.app.v.main.fragment.csj

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.INovService
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.model.NovCategory
import com.bytedance.sdk.nov.api.model.NovStory
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.BaseSingleItemAdapter
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.viewholder.DataBindingHolder
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.csj.DramaHolder
import com.beldera.app.csj.NovHolder
import com.beldera.app.databinding.FragmentNovelBinding
import com.beldera.app.databinding.LayoutNovHeaderRecommendBinding
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.GridSpacingItemDecoration
import com.beldera.app.utils.Paging
import com.beldera.app.utils.SimplePagingListener
import com.beldera.app.v.main.activity.DramaSearchActivity
import com.beldera.app.v.main.activity.NovelDetailActivity
import com.beldera.app.v.main.adapter.NovelAdapter
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.Collections

class NovelFragment : BaseFragment<FragmentNovelBinding>() {

    /**
     * Stays null until initData runs, and every request goes through a safe call, so requests made
     * before then send nothing.
     */
    private var novService: INovService? = null
    private lateinit var novelAdapter: NovelAdapter
    private lateinit var novHeaderRecommendAdapter: NovHeaderRecommendAdapter
    private lateinit var paging: Paging<NovStory>

    override fun initView(view: View) {
        // Gaps for a two-column grid, 12dp wide.
        dataBinding.recycler.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                SizeUtils.dp2px(12f),
                true
            )
        )
        novHeaderRecommendAdapter = NovHeaderRecommendAdapter()
        novelAdapter = NovelAdapter()

        // Replaces the header's recommendation list with stories from the clicked category. The
        // header adapter has already updated the category highlight before this runs.
        novHeaderRecommendAdapter.setOnCategoryClickListener {
            requestNovByCategory(it.id)
        }

        novHeaderRecommendAdapter.setOnRecommendClickListener {
            NovelDetailActivity.start(requireActivity(),it)
        }

        novelAdapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position)?:return@setOnItemClickListener
            NovelDetailActivity.start(requireActivity(),item)
        }
        // The header is added first and the title second, both ahead of novelAdapter, so the list
        // shows header, title and then the story grid.
        QuickAdapterHelper.Builder(novelAdapter)
            .attachTo(dataBinding.recycler)
            .apply {
                addBeforeAdapter(novHeaderRecommendAdapter)
                addBeforeAdapter(NovTitleAdapter())
            }
        // Paging is tied to the grid adapter, the recycler, the refresh layout and the lifecycle.
        // Feed results reach it only through setResult and failed in callBack.
        paging = Paging(novelAdapter, dataBinding.recycler, dataBinding.refresh, lifecycle)
        paging.setPagingListener(object : SimplePagingListener() {
            override fun onAction(page: Int, pageSize: Int) {
                // Feed pages are requested only once both SDKs have started. Otherwise the page
                // is marked failed.
                if (NovHolder.isStartSuccess() && DramaHolder.isStartSuccess())
                    // Page and pageSize come from Paging, and results arrive in the shared
                    // callBack.
                    novService?.requestStoryFeed(1, pageSize, page, callBack)
                else paging.failed()
            }
        })

    }

    override fun lazyLoadData() {
        // If both SDKs are already started, data loads at once. Otherwise both are started with
        // the application instance, and loading waits for the event observed in initObserve.
        if (NovHolder.isStartSuccess() && DramaHolder.isStartSuccess())
        initData() else
        {
            DramaHolder.init(AppApplication.instance)
            NovHolder.init(AppApplication.instance)
        }
    }

    override fun initObserve() {
        // The observer is bound to this fragment's lifecycle and runs initData on every post, so
        // each post logs in again and repeats the category and feed requests.
        LiveEventBus.get<Any>("novelSdkInitSuccess").observe(this) {
            initData()
        }

        // One callback object serves every feed page, so each success or error goes straight to
        // paging.
        callBack = object : INovCallback<List<NovStory>> {
            override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
                paging.setResult(data)
            }

            override fun onError(error: DJXError) {
                paging.failed()
            }

        }
    }

    /**
     * Assigned in initObserve, and until then feed requests pass null as their callback.
     */
    private var callBack: INovCallback<List<NovStory>>? =null

    private fun initData() {
        // The stored user id is read as a Long and passed as its decimal string.
        NovHolder.login(SPUtils.getInstance().getLong("key_userId").toString())
        novService = NovSdk.service()
        novService?.requestCategoryList(object : INovCallback<List<NovCategory>> {
            override fun onSuccess(data: List<NovCategory>, others: DJXOthers?) {
                LogUtils.e(data.toString())
                if (data.isEmpty()) {
                    return
                }
                // Only the children of each top-level category are collected, and null names
                // become "". For example, two parents with 3 and 2 children give 5 chips, and the
                // parents themselves are left out.
                val list = mutableListOf<ItemCategory>()
                data.forEach {
                    it.children?.forEach { category ->
                        list.add(ItemCategory(category.name?:"", category.id))
                    }
                }
                if (list.isEmpty()) {
                    return
                }
                // The list is shuffled so the first selected category can change on each load.
                // Index 0 is then marked selected and its recommendations are requested, which
                // keeps the highlight and the shown list in step.
                Collections.shuffle(list)
                list[0].isSelected = true
                // This only has an effect once the header has been bound, because its inner
                // category adapter is created on first bind.
                novHeaderRecommendAdapter.setCategory(list)
                requestNovByCategory(list[0].id)
            }

            override fun onError(error: DJXError) {

            }

        })
        // The feed refresh starts without waiting for the category request, so the two run side by
        // side.
        paging.refreshNoAnima()
    }

    fun requestNovByCategory(id: Int?) {
        // On success the whole recommendation list is replaced. Errors are ignored, so the
        // previous list stays on screen.
        novService?.requestStoryByCategory(id, 1, 1, 9, object : INovCallback<List<NovStory>> {
            override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
                novHeaderRecommendAdapter.setRecommend(data)
            }

            override fun onError(error: DJXError) {

            }

        })
    }

    /**
     * Ranked recommendation list with no images, where the rank shown is position + 1.
     */
    class NovRecommendAdapter :
        BaseQuickAdapter<NovStory, QuickViewHolder>() {
        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: NovStory?
        ) {
            holder.setText(R.id.nov_item_home_rec_noimg_title, item?.title)
            holder.setText(R.id.nov_item_home_rec_noimg_content, item?.desc)
            holder.setText(R.id.nov_item_home_rec_noimg_category, item?.categoryName)
            holder.setText(R.id.nov_item_home_rec_noimg_rank, "${position + 1}")
            holder.setTextColor(R.id.nov_item_home_rec_noimg_rank,context.getColor(R.color.AFF999999))
           // Only the first three positions have their own badge, and every later position shares
           // one. For example, position 4 shows "5" on nov_ic_rec_rank_3.
           holder.setBackgroundResource(R.id.nov_item_home_rec_noimg_rank,when(position){
               0 ->R.drawable.nov_ic_rec_rank_0
               1 ->R.drawable.nov_ic_rec_rank_1
               2 ->R.drawable.nov_ic_rec_rank_2
               else ->R.drawable.nov_ic_rec_rank_3
           })

        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.nov_home_item_recommend_no_img, parent)
        }

    }

    /**
     * Single full-width header item that owns the category and recommendation adapters. It creates
     * them on first bind and passes clicks out through the listener fields.
     */
    class NovHeaderRecommendAdapter :
        BaseSingleItemAdapter<Unit, DataBindingHolder<LayoutNovHeaderRecommendBinding>>() {
        override fun isFullSpanItem(itemType: Int): Boolean {
            return true
        }

        override fun onBindViewHolder(
            holder: DataBindingHolder<LayoutNovHeaderRecommendBinding>,
            item: Unit?
        ) {

            // The null-adapter check runs this setup once per holder, so rebinding does not stack
            // decorations or replace a filled adapter with an empty one.
            if (holder.binding.novHomeRecyclerCategory.adapter == null) {
                holder.binding.novHomeRecyclerCategory.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        outRect.right = SizeUtils.dp2px(8f)
                    }
                })
                novCategoryAdapter = NovCategoryAdapter()
                holder.binding.novHomeRecyclerCategory.adapter = novCategoryAdapter
                novCategoryAdapter?.setOnItemClickListener { adapter, view, position ->
                    val item = adapter.getItem(position) ?: return@setOnItemClickListener
                    // Single selection is done by equality. Because ItemCategory is a data class,
                    // any entry equal in name, id and isSelected to the clicked one is also marked
                    // selected.
                    adapter.items.forEach {
                        it.isSelected = it == item
                    }
                    // The whole list is refreshed, because the old and new selected rows can be
                    // anywhere in it.
                    adapter.notifyDataSetChanged()
                    categoryClickListener?.invoke(item)
                }
            }

            if (holder.binding.novHomeRecyclerRecommend.adapter == null) {
                holder.binding.novHomeRecyclerRecommend.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        outRect.bottom = SizeUtils.dp2px(12f)
                    }
                })
                novRecommendAdapter = NovRecommendAdapter()
                holder.binding.novHomeRecyclerRecommend.adapter = novRecommendAdapter
                novRecommendAdapter?.setOnItemClickListener { adapter, view, position ->
                    val item = adapter.getItem(position) ?: return@setOnItemClickListener
                    recommendClickListener?.invoke(item)
                }
            }

            // Tapping search opens the search screen with an empty keyword, and ClickDelayUtils
            // wraps the click.
            ClickDelayUtils.doClickDelay(holder.binding.llSearch){
                DramaSearchActivity.start(context,"",2)
            }

        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): DataBindingHolder<LayoutNovHeaderRecommendBinding> {
            return DataBindingHolder(R.layout.layout_nov_header_recommend, parent)
        }

        /**
         * Both are null until the first bind, so earlier setCategory or setRecommend calls are
         * dropped.
         */
        private var novCategoryAdapter: NovCategoryAdapter? = null
        private var novRecommendAdapter: NovRecommendAdapter? = null
        fun setCategory(list: List<ItemCategory>) {
            novCategoryAdapter?.submitList(list)
        }

        fun setRecommend(list: List<NovStory>) {
            novRecommendAdapter?.submitList(list)
        }

        private var categoryClickListener: ((ItemCategory) -> Unit)? = null

        fun setOnCategoryClickListener(listener: (ItemCategory) -> Unit) {
            categoryClickListener = listener
        }

        private var recommendClickListener: ((NovStory) -> Unit)? = null

        fun setOnRecommendClickListener(listener: (NovStory) -> Unit) {
            recommendClickListener = listener
        }
    }

    /**
     * The title row is built in code as a TextView with a fixed string, so there is nothing to
     * bind.
     */
    class NovTitleAdapter : BaseSingleItemAdapter<Unit, QuickViewHolder>() {
        override fun isFullSpanItem(itemType: Int): Boolean {
            return true
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(TextView(context).apply {
                id = R.id.tv_title
                textSize = 18f
                setTextColor(context.getColor(R.color.black))
                text = "故事精选"
            })
        }

        override fun onBindViewHolder(holder: QuickViewHolder, item: Unit?) {

        }
    }

    /**
     * isSelected is mutable and part of equals and hashCode, so changing it changes the equality
     * check used by the category click handler.
     */
    data class ItemCategory(val name: String,val id:Int?,var isSelected: Boolean = false)

    class NovCategoryAdapter : BaseQuickAdapter<ItemCategory, QuickViewHolder>() {

        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: ItemCategory?
        ) {
            // A null item leaves the recycled view as it was.
            item?:return
            holder.setText(R.id.nov_category_tv_name,item.name)
            // A selected chip uses white text on bg_1, and any other chip uses grey text on bg_2.
            holder.setTextColor(R.id.nov_category_tv_name,context.getColor(if (item.isSelected)R.color.white else R.color.AFF999999))
            holder.itemView.setBackgroundResource(if (item.isSelected)R.drawable.nov_shape_category_bg_1 else R.drawable.nov_shape_category_bg_2)
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.nov_category_view, parent)
        }

    }
}
