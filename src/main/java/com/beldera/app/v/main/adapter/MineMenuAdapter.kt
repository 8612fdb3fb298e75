/*
 * Binds MenuInfo entries into item_mine_action rows, each with an icon and a text label.
 */
package com.beldera.app.v.main.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R

class MineMenuAdapter : BaseQuickAdapter<MenuInfo, QuickViewHolder>() {
    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: MenuInfo?) {
        // A null item falls back to the ic_setting drawable, while its text is set to null.
        holder.setImageResource(R.id.iv_icon, item?.icon ?: R.drawable.ic_setting)
        holder.setText(R.id.tv_text, item?.text)
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.item_mine_action, parent)
    }
}
