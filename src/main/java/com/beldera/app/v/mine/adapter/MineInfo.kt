package com.beldera.app.v.mine.adapter

/**
 * 个人详情的一行：title 为值或标题，desc 为说明，icon 为图标资源 id（0 表示无图标）。
 */
data class MineInfo(
    val title: String,
    val desc: String = "",
    val icon: Int = 0
)
