package com.beldera.app.net

/** 同 resp.parseData {…} */
fun <T> parseData(resp: BaseResp<T>, block: RespScope<T>.() -> Unit) = resp.parseData(block)
