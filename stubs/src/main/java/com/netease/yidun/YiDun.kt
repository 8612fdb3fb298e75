// Stand-in for the NetEase YiDun anti-fraud SDK's init: takes the product id, nothing runs behind it here.
package com.netease.yidun

import android.content.Context
import android.util.Log

object YiDun {
    fun init(context: Context, productId: String) {
        Log.i("YiDun", "init $productId")
    }
}
