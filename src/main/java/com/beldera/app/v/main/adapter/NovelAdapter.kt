/*
 * Binds NovStory items into item_novel rows, filling the cover image, title, description and
 * category name. Rows are inflated from item_novel without looking at viewType, so every row
 * shares one layout.
 */
package com.beldera.app.v.main.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.bytedance.sdk.nov.api.model.NovStory
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R
import com.beldera.app.utils.loadImage

class NovelAdapter : BaseQuickAdapter<NovStory, QuickViewHolder>() {
    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: NovStory?) {
        // 20 is passed to loadImage, the same as for drama covers. Any null field on the item is
        // passed through to the view unchanged.
        holder.getView<ImageView>(R.id.iv_cover).loadImage(item?.coverImage, 20)
        holder.setText(R.id.nov_item_home_feed_title, item?.title)
        holder.setText(R.id.nov_item_home_feed_desc, item?.desc)
        holder.setText(R.id.nov_item_home_feed_category, item?.categoryName)
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.item_novel, parent)
    }
}
