package com.beldera.app.data.login

/**
 * 登录结果；yibaocheng 是商城登录信息的 JSON 字符串（见 YiBaoChengData）。
 */
data class LoginData(
    val token: String = "",
    val yibaocheng: String = ""
)

/** 商城登录信息 */
data class YiBaoChengData(
    val token: String = ""
)
