package com.beldera.app.utils

class LiveEventConst {

    companion object{
        /**
         * WeChat login event key; keep every value here distinct so keys never collide.
         */
        const val WX_LOGIN = "wxLogin"
        //微信支付
        const val WX_PAY = "wxPay"
        //微信提现
        const val WX_WITHDRAW = "wxWithdraw"

        /** 视频 SDK 初始化成功 */
        const val VIDEO_INIT_SUCCESS = "dpSdkInitSuccess"

        /** 短剧 SDK 初始化成功 */
        const val DRAMA_INIT_SUCCESS = "djxSdkInitSuccess"

        /** 小说 SDK 初始化成功 */
        const val NOVEL_INIT_SUCCESS = "novelSdkInitSuccess"
    }
}
