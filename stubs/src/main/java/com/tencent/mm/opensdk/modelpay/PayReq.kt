// Stand-in for the WeChat OpenSDK: WeChat Pay request (the server's prepay order) and its answer.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class PayReq : BaseReq() {
    var appId = ""
    var partnerId = ""
    var prepayId = ""
    var packageValue = ""
    var nonceStr = ""
    var timeStamp = ""
    var sign = ""
}

class PayResp : BaseResp()
