/*
 * Holds one settings row: an integer title and replaceable info text.
 */
package com.beldera.app.v.mine.adapter

data class SettingItem(
    val title: Int,
    var info: String
)
