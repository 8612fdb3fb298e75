package com.beldera.app.v.mine.adapter

import android.content.Context
import android.view.ViewGroup
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R

/**
 * 设置项列表的通用适配器，用于展示“标题 + 右侧信息”的行样式。
 *
 * 设计要点：
 * - 仅复用布局 `R.layout.item_setting`，数据来自 `SettingItem.title` 与 `info`；
 * - `title` 为字符串资源 id，item 为 `null` 时兜底为 `0`。
 */
class SettingItemAdapter : BaseQuickAdapter<SettingItem, QuickViewHolder>() {

    override fun onBindViewHolder(holder: QuickViewHolder, position: Int, item: SettingItem?) {
        // 右侧说明文本：直接设置
        holder.setText(R.id.tv_info, item?.info)

        // 标题：item 为空时兜底为 0
        holder.setText(R.id.tv_title, item?.title ?: 0)
    }

    override fun onCreateViewHolder(
        context: Context, parent: ViewGroup, viewType: Int
    ): QuickViewHolder {
        // viewType is ignored, so every row uses item_setting.
        return QuickViewHolder(R.layout.item_setting, parent)
    }
}
