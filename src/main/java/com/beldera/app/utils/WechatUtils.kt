/*
 * Sends WeChat SDK requests for login, payment, the withdrawal mini program and web page sharing
 * through one API object bound to WX_APP_ID. Every method returns as soon as the request is handed
 * over, and nothing here waits for the reply.
 */
package com.beldera.app.utils

import android.app.Activity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录、支付、分享、提现小程序。结果由 wxapi.WXEntryActivity / WXPayEntryActivity
 * 以 LiveEventBus "wxLogin"、"wxWithdraw"、"wxPay" 发出。
 */
class WechatUtils(activity: Activity) {

    private val api = WXAPIFactory.createWXAPI(activity, WX_APP_ID)

    //微信授权登录
    fun toLogin() {
        // The reply carries only an auth code. WXEntryActivity turns a cancel or refusal into an
        // empty code.
        api.sendReq(SendAuth.Req().apply { scope = "snsapi_userinfo" })
    }

    /**
     * 微信支付，返回支付请求是否发出
     */
    fun toPay(
        partnerId: String, prepayId: String, packageValue: String, nonceStr: String,
        timeStamp: String, sign: String, appId: String = WX_APP_ID
    ): Boolean {
        val req = PayReq().also {
            it.appId = appId
            it.partnerId = partnerId
            it.prepayId = prepayId
            it.packageValue = packageValue
            it.nonceStr = nonceStr
            it.timeStamp = timeStamp
            it.sign = sign
        }
        // true only means the SDK accepted the request. The payment outcome arrives later as
        // success, cancel or fail.
        return api.sendReq(req)
    }

    //打开提现小程序
    fun toWithdraw(query: String?) {
        api.sendReq(WXLaunchMiniProgram.Req().apply {
            userName = WX_WITHDRAW_MINI_PROGRAM
            // A null query still leaves the trailing question mark, which gives the index path
            // with an empty query.
            path = "pages/index/index?${query ?: ""}"
        })
    }

    //分享网页，scene 0 会话 1 朋友圈
    fun toWebShare(title: String, description: String, url: String, scene: Int) {
        api.sendReq(SendMessageToWX.Req().also {
            it.message = WXMediaMessage(WXWebpageObject(url)).apply {
                this.title = title
                this.description = description
            }
            // scene goes to the SDK as given, so callers pass one of the two values listed above.
            it.scene = scene
        })
    }

    companion object {
        const val WX_APP_ID = "YOUR_WX_APP_ID"
        const val WX_WITHDRAW_MINI_PROGRAM = "YOUR_WX_WITHDRAW_MINI_PROGRAM_ID"
    }
}
