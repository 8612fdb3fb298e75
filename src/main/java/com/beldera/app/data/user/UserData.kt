package com.beldera.app.data.user

/**
 * 用户信息（字段名即接口 JSON 的键）。
 */
data class UserData(
    val uid: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String? = null,
    val level: Int = 0,
    val inviteCode: String = "",
    val inviteUrl: String? = null,
    val coin: String = "0",
    val personalWithdrawPrice: String? = null,
    //会员等级，0 为非会员
    val movieLevel: Int = 0,
    val movieLevelName: String? = null,
    val levelEndTime: String? = null,
    val alipayAccountName: String? = null,
    val alipayAccount: String? = null,
    val bindType: Long = 0,
    val bindStatus: Long = 0
)
