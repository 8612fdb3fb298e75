// Stand-in for the WeChat OpenSDK: launch of a mini-program (by its user name, at a path) and its answer.
package com.tencent.mm.opensdk.modelbiz

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class WXLaunchMiniProgram {
    class Req : BaseReq() {
        var userName = ""
        var path = ""
    }

    class Resp(val extMsg: String?) : BaseResp()
}
