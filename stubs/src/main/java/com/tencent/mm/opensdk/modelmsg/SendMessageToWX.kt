// Stand-in for the WeChat OpenSDK: share of a web page to a chat or the moments (scene).
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendMessageToWX {
    class Req : BaseReq() {
        var message: WXMediaMessage? = null
        var scene = 0
    }

    class Resp : BaseResp()
}

class WXMediaMessage(val mediaObject: WXWebpageObject) {
    var title = ""
    var description = ""
}

class WXWebpageObject(val webpageUrl: String)
