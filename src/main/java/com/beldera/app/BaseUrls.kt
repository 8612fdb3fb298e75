/*
 * Collects the server address and web page addresses. API_URL re-reads its system property on
 * every access, so a property set at runtime is picked up by later calls. Every page address is a
 * compile-time constant joining a hash-route path onto the web or shop base.
 */
package com.beldera.app

/**
 * H5 页面地址与接口地址。
 */
object BaseUrls {
    /** 接口地址，可用系统属性 beldera.api.url 指向其他服务器（以 / 结尾） */
    val API_URL: String get() = System.getProperty("beldera.api.url", "https://app.example/api/")

    /**
     * Ends in a hash so every page constant below is a client-side route such as WEB plus
     * /pages/task/task.
     */
    private const val WEB = "https://app.example/web/#"

    //商城 H5
    const val SHOP_HOST = "https://app.example/shop/#"

    /**
     * These are inlined at compile time, so changing a base rebuilds every constant that uses it.
     */
    const val HOME_URL = "$WEB/pages/game/game"
    const val TASK_URL = "$WEB/pages/task/task"
    const val MY_URL = "$WEB/pages/mine/mine"
    const val BASE_MONEY_URL = "$WEB/pages/money/money"
    const val SHOP_HOME_URL = "$SHOP_HOST/pages/index/index"
    const val BASE_MY_TEAM = "$WEB/pages/team/team"
    const val BASE_WITHDRAW_HISTORY = "$WEB/pages/withdraw/record"
    const val BASE_KEFU = "$WEB/pages/kefu/kefu"

    //任务页三个合作方的任务页面
    const val MOGU_TASK_URL = "$WEB/pages/task/mogu"
    const val TAOJIN_TASK_URL = "$WEB/pages/task/taojin"
    const val XIANSHAN_TASK_URL = "$WEB/pages/task/xianshan"
}
