/*
 * Holds one menu row: a drawable resource id and its label.
 */
package com.beldera.app.v.main.adapter

data class MenuInfo(
    val icon: Int,
    val text: String
)
