/*
 * Full-screen image viewer. start passes the URL list and the starting index as extras, and
 * initExtras reads them back. initViews then fills a ViewPager2 with one ImageView page per URL
 * and jumps to that index.
 */
package com.beldera.app.v.common.activity

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.databinding.ActivityPhotoPreviewBinding
import com.beldera.app.utils.loadImage
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder

/**
 * 图片预览：左右滑动查看，从 index 页开始
 */
class PhotoPreviewActivity : BaseActivity<ActivityPhotoPreviewBinding>(1) {
    companion object {
        @JvmStatic
        fun start(context: Context, urls: ArrayList<String>, index: Int) {
            context.startActivity(
                Intent(context, PhotoPreviewActivity::class.java)
                    .putStringArrayListExtra("urls", urls)
                    .putExtra("index", index)
            )
        }
    }

    private var urls: List<String> = emptyList()
    private var index = 0

    override fun initExtras() {
        // A missing list gives an empty pager, and a missing index starts at the first image.
        urls = intent.getStringArrayListExtra("urls") ?: emptyList()
        index = intent.getIntExtra("index", 0)
    }

    override fun initViews() {
        dataBinding.viewPage.adapter = PhotoAdapter().apply { submitList(urls) }
        // This runs after submitList so the pager already has its pages. ViewPager2 clamps an
        // index past the end to the last page, and false jumps there without the slide animation.
        dataBinding.viewPage.setCurrentItem(index, false)
    }

    override fun initObserve() {
    }

    /**
     * Pages are built in code with no layout file: each holder wraps a bare ImageView.
     */
    private class PhotoAdapter : BaseQuickAdapter<String, QuickViewHolder>() {
        override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
            // ViewPager2 的每页必须铺满
            return QuickViewHolder(ImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }

        /**
         * Loads the URL with no corner radius. The cast holds because onCreateViewHolder only
         * makes ImageViews.
         */
        override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: String?) {
            (holder.itemView as ImageView).loadImage(item)
        }
    }
}
