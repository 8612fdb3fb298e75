/*
 * Models the common response envelope and passes it to at most one of three callbacks. parseData
 * fills a RespScope through the caller's block, then checks code first. Code 200 with data calls
 * success, 200 without data calls empty, and any other code, such as -1 from a failed request,
 * calls error.
 */
package com.beldera.app.net

/**
 * 接口返回：{"code":200,"msg":"ok","data":…}；网络失败时 code 为 -1。
 */
open class BaseResp<T>(val code: Int = 0, val msg: String = "", val data: T? = null)

/** 本地已有数据时当作成功结果使用 */
class SuccessResp<T>(data: T) : BaseResp<T>(200, "ok", data)

class ListData<T>(val data: List<T> = emptyList())

/** 请求参数 */
class HashMapNonNull : HashMap<String, Any>()

class RespScope<T> {
    internal var onSuccess: ((T) -> Unit)? = null
    internal var onEmpty: (() -> Unit)? = null
    internal var onError: ((Int, String) -> Unit)? = null

    /** code 为 200 且有 data */
    fun success(block: (T) -> Unit) {
        onSuccess = block
    }

    /** code 为 200 但没有 data */
    fun empty(block: () -> Unit) {
        onEmpty = block
    }

    /** 其余情况（含网络失败） */
    fun error(block: (code: Int, msg: String) -> Unit) {
        onError = block
    }
}

fun <T> BaseResp<T>.parseData(block: RespScope<T>.() -> Unit) {
    val scope = RespScope<T>().apply(block)
    when {
        // A callback left unset is simply skipped, so an unhandled case does nothing.
        code != 200 -> scope.onError?.invoke(code, msg)
        data != null -> scope.onSuccess?.invoke(data)
        else -> scope.onEmpty?.invoke()
    }
}
