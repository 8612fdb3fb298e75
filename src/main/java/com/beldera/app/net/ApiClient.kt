/*
 * Builds the single Retrofit ApiService and turns each call into a Flow of one BaseResp. The
 * service is created lazily on the first request. Its interceptor reads the saved token for every
 * request, so a token stored after login applies to the next call without rebuilding anything.
 */
package com.beldera.app.net

import com.beldera.app.BaseUrls
import com.beldera.app.utils.SPConfig
import com.blankj.utilcode.util.SPUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * catch in request covers only the call itself; an exception thrown by a collector's own code
 * still propagates.
 */
object ApiClient {

    // 第一次请求时才创建，之前可用系统属性改接口地址
    private val api: ApiService by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // 每个请求都带上登录保存的 token
                chain.proceed(
                    chain.request().newBuilder()
                        .header("token", SPUtils.getInstance().getString(SPConfig.KEY_TOKEN))
                        .build()
                )
            }
            .build()
        // Gson converts in both directions, including the HashMapNonNull request bodies.
        Retrofit.Builder()
            .baseUrl(BaseUrls.API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * 一个请求一个 Flow；网络、HTTP、解析失败都变成 code -1 的 BaseResp，不抛异常。
     */
    fun <T> request(call: suspend ApiService.() -> BaseResp<T>): Flow<BaseResp<T>> =
        flow { emit(api.call()) }.catch { emit(BaseResp(-1, it.message ?: "网络请求失败")) }
}
