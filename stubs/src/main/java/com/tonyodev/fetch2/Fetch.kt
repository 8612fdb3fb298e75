// Stand-in for the Fetch2 download manager: a small working replacement that downloads each Request over
// HttpURLConnection on a background thread (at most the configured number at once) and reports progress (no ETA or
// speed: -1), completion and errors to the listeners on the main thread; cancel(id) stops a download and deletes its
// partial file.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class FetchConfiguration private constructor(internal val downloadConcurrentLimit: Int) {
    class Builder(context: Context) {
        private var limit = 1

        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = limit }

        fun build() = FetchConfiguration(limit)
    }
}

class Request(val url: String, val file: String) {
    val id = (url + file).hashCode()
}

class Download internal constructor(val file: String) {
    /** 0..100, -1 while the size is unknown */
    @Volatile
    var progress = 0
        internal set
}

enum class Error { HTTP_RESPONSE, IO }

/**
 * Only these three callbacks exist in this stub; Fetch2's listener also has callbacks such as
 * onQueued, onStarted, onPaused and onCancelled.
 */
abstract class AbstractFetchListener {
    open fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    open fun onError(download: Download, error: Error, throwable: Throwable?) {}
    open fun onCompleted(download: Download) {}
}

class Fetch private constructor(configuration: FetchConfiguration) {

    private val executor = ThreadPoolExecutor(
        configuration.downloadConcurrentLimit, configuration.downloadConcurrentLimit,
        10, TimeUnit.SECONDS, LinkedBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<AbstractFetchListener>()
    private val cancelled = ConcurrentHashMap.newKeySet<Int>()

    fun addListener(listener: AbstractFetchListener) {
        listeners.add(listener)
    }

    /**
     * Cancelling here sends no listener callback, unlike Fetch2, which calls onCancelled.
     */
    fun cancel(id: Int) {
        cancelled.add(id)
    }

    /**
     * func2 is never called in this stub, whereas Fetch2 calls it when a request cannot be
     * enqueued.
     */
    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) {
        cancelled.remove(request.id)
        executor.execute { download(request) }
        func?.call(request)
    }

    private fun notify(event: (AbstractFetchListener) -> Unit) {
        mainHandler.post { listeners.forEach(event) }
    }

    private fun download(request: Request) {
        val download = Download(request.file)
        val file = File(request.file)
        try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode !in 200..299) {
                    notify { it.onError(download, Error.HTTP_RESPONSE, IOException("HTTP ${connection.responseCode}")) }
                    return
                }
                val total = connection.contentLengthLong
                var done = 0L
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            if (request.id in cancelled) break
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val progress = if (total > 0) (done * 100 / total).toInt() else -1
                            if (progress != download.progress) {
                                download.progress = progress
                                notify { it.onProgress(download, -1, -1) }
                            }
                        }
                    }
                }
                if (request.id in cancelled) {
                    file.delete()
                    return
                }
                download.progress = 100
                notify { it.onCompleted(download) }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            notify { it.onError(download, Error.IO, e) }
        }
    }

    companion object {
        fun getInstance(configuration: FetchConfiguration) = Fetch(configuration)
    }
}
