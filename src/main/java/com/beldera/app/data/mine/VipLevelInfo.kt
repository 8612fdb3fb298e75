/*
 * Gson shapes for the membership level list and for the WeChat pay order created for a chosen
 * level.
 */
package com.beldera.app.data.mine

import com.google.gson.annotations.SerializedName

/**
 * level is null when the response omits the key, so callers must handle both null and an empty
 * list.
 */
data class VipLevelInfo(
    val level: List<Level>? = null
)

/** 会员等级；first_status 为 1 时按首充价 first_price 购买 */
data class Level(
    val id: Int = 0,
    val name: String? = null,
    val price: String = "",
    val first_price: String = "",
    val first_status: Int = 0,
    var isSelect: Boolean = false
)

/** 微信支付下单结果 */
data class WxPayOrder(
    val partnerid: String = "",
    val prepayid: String = "",
    @SerializedName("package")
    val packageX: String = "",
    val noncestr: String = "",
    val timestamp: String = "",
    val sign: String = ""
)
