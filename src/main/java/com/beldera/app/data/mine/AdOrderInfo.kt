/*
 * Response shapes for ad orders, ad rewards and the novel ad interval; keys missing from the
 * response keep the defaults shown.
 */
package com.beldera.app.data.mine

/** 广告订单 */
data class AdOrderInfo(
    val orderNo: String? = null
)

/** 广告奖励 */
data class StoreADRewardData(
    val data: ADReward? = null
)

data class ADReward(
    val jindou: String? = null,
    val gue: String? = null
)

/** 小说设置：每 novel_num 页插一页广告 */
data class NovelInfo(
    val novel_num: Int = 5
)
