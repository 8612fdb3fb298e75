// Stand-in for the WeChat OpenSDK: sign-in request and its answer (the auth code).
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth {
    class Req : BaseReq() {
        var scope = ""
    }

    class Resp(val code: String?) : BaseResp()
}
