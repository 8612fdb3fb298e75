/*
 * Receives WeChat SDK replies for login, the mini program and payment. Each reply is turned into a
 * string and posted on its LiveEventBus channel. The screen closes as soon as the incoming intent
 * has been handed to the SDK.
 */
package com.beldera.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.beldera.app.utils.WechatUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调：登录 "wxLogin"（code，取消或拒绝为 ""）、提现小程序 "wxWithdraw"（仅成功时）、支付 "wxPay"（success / cancel / fail）
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, WechatUtils.WX_APP_ID).handleIntent(intent, this)
        // Finishing at once keeps this relay screen from staying on top of the app.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        val ok = resp.errCode == BaseResp.ERR_OK
        // Reply types not listed here, such as share results, post nothing.
        when (resp) {
            is SendAuth.Resp -> LiveEventBus.get<String>("wxLogin").post(if (ok) resp.code ?: "" else "")
            is WXLaunchMiniProgram.Resp -> if (ok) LiveEventBus.get<String>("wxWithdraw").post(resp.extMsg ?: "")
            is PayResp -> LiveEventBus.get<String>("wxPay").post(
                when (resp.errCode) {
                    BaseResp.ERR_OK -> "success"
                    BaseResp.ERR_USER_CANCEL -> "cancel"
                    else -> "fail"
                }
            )
        }
    }
}
