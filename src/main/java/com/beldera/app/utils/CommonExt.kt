/*
 * Small helpers for toasts, shop URLs and picking images into the cache directory.
 */
package com.beldera.app.utils

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.beldera.app.AppApplication
import com.beldera.app.BaseUrls
import java.io.File

/** 可在任意线程调用 */
fun toastShort(msg: String) = toastShort(AppApplication.instance, msg)

fun toastShort(context: Context, msg: String) {
    // ThreadUtils runs the block at once on the main thread and posts it otherwise, so callers may
    // use any thread.
    ThreadUtils.runOnUiThread {
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}

/** 商城页面路径加上商城域名 */
fun String.addShopHost(): String = BaseUrls.SHOP_HOST + this

/** 拼上登录时保存的商城 token */
fun String.appendMultiShopToken(separator: String = "?"): String =
    "$this${separator}token=${SPUtils.getInstance().getString(SPConfig.KEY_SHOP_TOKEN)}"

/**
 * 用系统选择器选图片，复制到缓存目录后把本地路径交给 callback（取消时为空列表）。
 * 不支持裁剪和拍照，isCrop、isCamera 不起作用。
 */
fun ComponentActivity.chooseLocalPic(isCrop: Boolean, maxCount: Int, isCamera: Boolean, callback: (List<String>) -> Unit) {
    // lateinit lets the result callback unregister its own launcher. Registering through the
    // registry directly, rather than with registerForActivityResult, allows the call at any point
    // in the lifecycle.
    lateinit var launcher: ActivityResultLauncher<String>
    launcher = activityResultRegistry.register("chooseLocalPic", ActivityResultContracts.GetMultipleContents()) { uris ->
        launcher.unregister()
        // take caps the selection at maxCount, and uris that cannot be opened are dropped; a
        // cancelled pick gives an empty list.
        callback(uris.take(maxCount).mapIndexedNotNull { i, uri ->
            contentResolver.openInputStream(uri)?.use { input ->
                val file = File(cacheDir, "pic_${System.currentTimeMillis()}_$i")
                // The timestamp plus index keeps names distinct within one pick, for example
                // pic_<ms>_0 and pic_<ms>_1.
                file.outputStream().use { input.copyTo(it) }
                file.absolutePath
            }
        })
    }
    launcher.launch("image/*")
}
