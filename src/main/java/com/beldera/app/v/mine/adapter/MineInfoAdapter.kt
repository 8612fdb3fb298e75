/*
 * Binds MineInfo rows in one of two layouts, fixed at construction. An info row shows title as the
 * value and desc as the label. A settings row shows the icon, title and desc.
 */
package com.beldera.app.v.mine.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R

/**
 * 个人详情列表：isInfo 为 true 时是资料行（标签 + 值），否则是设置行（图标 + 标题 + 说明）。
 */
class MineInfoAdapter(private val isInfo: Boolean) : BaseQuickAdapter<MineInfo, QuickViewHolder>() {

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: MineInfo?) {
        if (isInfo) {
            holder.setText(R.id.tv_value, item?.title)
            holder.setText(R.id.tv_label, item?.desc)
        } else {
            // A null item or icon 0 passes resource 0, which leaves the image empty.
            holder.setImageResource(R.id.iv_icon, item?.icon ?: 0)
            holder.setText(R.id.tv_title, item?.title)
            holder.setText(R.id.tv_desc, item?.desc)
        }
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): QuickViewHolder {
        return QuickViewHolder(if (isInfo) R.layout.item_mine_info else R.layout.item_mine_setting, parent)
    }
}
