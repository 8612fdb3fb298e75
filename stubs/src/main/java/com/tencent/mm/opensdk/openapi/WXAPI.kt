// Stand-in for the WeChat OpenSDK's API (IWXAPI, WXAPIFactory): there is no WeChat app on these machines, so the API
// answers each request itself as the WeChat app would, by starting the app's <package>.wxapi.WXEntryActivity
// (sign-in, share, mini-program) or WXPayEntryActivity (pay) with the response in the Intent; the activity reads it
// with handleIntent. Sign-in answers OK with a fresh code, share and mini-program answer OK, pay answers unpaid
// (user cancelled).
package com.tencent.mm.opensdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID

interface IWXAPI {
    fun sendReq(req: BaseReq): Boolean
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}

interface IWXAPIEventHandler {
    fun onResp(resp: BaseResp)
}

object WXAPIFactory {
    /** Test hook, never set by the app: makes sign-in answer cancelled by the user. */
    var authAnswersCancelled = false

    fun createWXAPI(context: Context, appId: String): IWXAPI = Api(context)

    private class Api(private val context: Context) : IWXAPI {
        override fun sendReq(req: BaseReq): Boolean {
            val kind = when (req) {
                is SendAuth.Req -> "auth"
                is PayReq -> "pay"
                is WXLaunchMiniProgram.Req -> "mini"
                is SendMessageToWX.Req -> "share"
                else -> return false
            }
            val cancelled = kind == "pay" || kind == "auth" && authAnswersCancelled
            val entry = if (kind == "pay") "WXPayEntryActivity" else "WXEntryActivity"
            val intent = Intent().setClassName(context, "${context.packageName}.wxapi.$entry")
                .putExtra("_wx_kind", kind)
                .putExtra("_wx_err", if (cancelled) BaseResp.ERR_USER_CANCEL else BaseResp.ERR_OK)
            if (kind == "auth" && !cancelled) intent.putExtra("_wx_code", "wx-code-" + UUID.randomUUID())
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        }

        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            val resp = when (intent.getStringExtra("_wx_kind")) {
                "auth" -> SendAuth.Resp(intent.getStringExtra("_wx_code"))
                "pay" -> PayResp()
                "mini" -> WXLaunchMiniProgram.Resp(null)
                "share" -> SendMessageToWX.Resp()
                else -> return false
            }
            resp.errCode = intent.getIntExtra("_wx_err", BaseResp.ERR_OK)
            handler.onResp(resp)
            return true
        }
    }
}
