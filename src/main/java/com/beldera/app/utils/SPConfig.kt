/*
 * Collects constant key strings, commented as the service-agreement flag, token, user id and shop
 * token, plus WX_APP_ID.
 */
package com.beldera.app.utils

object SPConfig {
    //是否同意服务条款及隐私协议
    const val KEY_IS_AGREE_SERVICE = "key_agree_service_data"

    //token
    const val KEY_TOKEN = "key_token"

    //userId
    const val KEY_USERID = "key_userId"

    //商家token
    const val KEY_SHOP_TOKEN = "shop_remote_token"

    const val WX_APP_ID = "wx_app_id"

}
