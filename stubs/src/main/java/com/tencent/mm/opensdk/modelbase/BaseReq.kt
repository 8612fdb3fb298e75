// Stand-in for the WeChat OpenSDK: base types of the requests WechatUtils sends and the responses the wxapi activities read.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq

abstract class BaseResp {
    var errCode = ERR_OK

    companion object {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
    }
}
