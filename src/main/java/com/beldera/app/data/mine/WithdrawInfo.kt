/*
 * Gson shapes for withdrawal amounts and methods, the bound withdrawal accounts, and pending
 * withdrawal red packets.
 */
package com.beldera.app.data.mine

/** 可提现金额与方式 */
data class WithdrawInfo(
    val grade_list: List<String> = emptyList(),
    val withdraw_type: List<String> = emptyList(),
    val description: String? = null
)

/** 提现账号设置；is_open_* 为 1 时显示对应的绑定项 */
data class WithdrawSettingInfo(
    val alipay: AlipayAccount = AlipayAccount(),
    val is_open_alipay: Int = 0,
    val is_open_weixin: Int = 0
)

/**
 * name and account stay null when the response omits them.
 */
data class AlipayAccount(
    val name: String? = null,
    val account: String? = null
)

/** 待领取的提现红包；status 为 1 表示已领取 */
data class WithdrawData(
    val id: Int = 0,
    var status: Int = 0,
    val coin: String = "",
    val query: String? = null
)
