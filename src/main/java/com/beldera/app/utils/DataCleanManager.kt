/*
 * Reports the size of the app's internal and external cache directories and clears them.
 */
package com.beldera.app.utils

import android.content.Context
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils

/**
 * 缓存目录（内部与外部）的大小与清理。
 */
object DataCleanManager {

    fun getTotalCacheSize(context: Context): String {
        // A missing external cache directory counts as zero bytes.
        val size = FileUtils.getLength(context.cacheDir) + (context.externalCacheDir?.let { FileUtils.getLength(it) } ?: 0)
        return ConvertUtils.byte2FitMemorySize(size)
    }

    fun clearAllCache(context: Context) {
        // Deletes the contents but keeps the directories themselves.
        FileUtils.deleteAllInDir(context.cacheDir)
        context.externalCacheDir?.let { FileUtils.deleteAllInDir(it) }
    }
}
