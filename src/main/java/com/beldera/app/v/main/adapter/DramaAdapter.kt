/*
 * Binds DJXDrama items into item_drama rows, showing the cover (with 20 passed to loadImage), the
 * title and one line for status and episode count.
 */
package com.beldera.app.v.main.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.bytedance.sdk.djx.model.DJXDrama
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R
import com.beldera.app.utils.loadImage

class DramaAdapter : BaseQuickAdapter<DJXDrama, QuickViewHolder>() {

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: DJXDrama?) {
        holder.getView<ImageView>(R.id.iv_cover).loadImage(item?.coverImage, 20)
        holder.setText(R.id.tv_title, item?.title)
        // Status 1 picks the first label; any other status, or a null item, picks the second. With
        // status 1 and total 30, the count part reads 共30集.
        holder.setText(R.id.tv_total, "${if (item?.status == 1) "连载中" else "已完结"}共${item?.total}集")
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.item_drama, parent)
    }

}
