/*
 * Declares the backend endpoints for Retrofit, each a suspend function returning a BaseResp of its
 * data type. The paths have no leading slash, so Retrofit resolves them under the base URL's path.
 * POST bodies are HashMapNonNull maps that Gson writes as JSON objects; only user/update is
 * multipart.
 */
package com.beldera.app.net

import com.beldera.app.data.login.LoginData
import com.beldera.app.data.mine.AdOrderInfo
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.data.mine.NovelInfo
import com.beldera.app.data.mine.StoreADRewardData
import com.beldera.app.data.mine.VipLevelInfo
import com.beldera.app.data.mine.WithdrawData
import com.beldera.app.data.mine.WithdrawInfo
import com.beldera.app.data.mine.WithdrawSettingInfo
import com.beldera.app.data.mine.WxPayOrder
import com.beldera.app.data.user.UserData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

/**
 * 接口（相对 BaseUrls.API_URL）；参数以 JSON 提交，头像以 multipart 上传。
 */
interface ApiService {
    /**
     * The response's data is parsed into ConfigurationInfo; any keys it lacks keep that class's
     * defaults.
     */
    @GET("config/app")
    suspend fun getAppConfig(): BaseResp<ConfigurationInfo>

    @GET("config/novel")
    suspend fun getNovel(): BaseResp<NovelInfo>

    // 登录注册
    @POST("sms/send")
    suspend fun sendVerificationCode(@Body map: HashMapNonNull): BaseResp<Any>

    @POST("user/register")
    suspend fun register(@Body map: HashMapNonNull): BaseResp<Any>

    /**
     * login and wxLogin return the same LoginData shape, so one result handler serves both.
     */
    @POST("user/login")
    suspend fun login(@Body map: HashMapNonNull): BaseResp<LoginData>

    @POST("user/wxLogin")
    suspend fun wxLogin(@Body map: HashMapNonNull): BaseResp<LoginData>

    @POST("user/resetPwd")
    suspend fun resetPwd(@Body map: HashMapNonNull): BaseResp<Any>

    // 用户
    @GET("user/info")
    suspend fun getUserInfo(): BaseResp<UserData>

    @Multipart
    @POST("user/update")
    suspend fun updateUserInfo(
        @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part avatar: MultipartBody.Part?
    ): BaseResp<HashMapNonNull>

    @POST("user/bindWechat")
    suspend fun bindWechat(@Body map: HashMapNonNull): BaseResp<Any>

    @POST("user/bindAgent")
    suspend fun bindAgent(@Body map: HashMapNonNull): BaseResp<Any>

    // 会员
    @GET("vip/levels")
    suspend fun getVipLevelList(): BaseResp<VipLevelInfo>

    /**
     * Same path as createAliPayOrder. Which method is called decides how data is parsed: here as
     * an object of WeChat pay fields, there as a string.
     */
    @POST("vip/order")
    suspend fun createWxPayOrder(@Body map: HashMapNonNull): BaseResp<WxPayOrder>

    @POST("vip/order")
    suspend fun createAliPayOrder(@Body map: HashMapNonNull): BaseResp<String>

    // 提现
    @GET("withdraw/list")
    suspend fun getWithdrawList(): BaseResp<WithdrawInfo>

    @POST("withdraw/apply")
    suspend fun applyWithdraw(@Body map: HashMapNonNull): BaseResp<Any>

    @GET("withdraw/setting")
    suspend fun getWithdrawSetting(): BaseResp<WithdrawSettingInfo>

    @POST("withdraw/bindBank")
    suspend fun bindBankCard(@Body map: HashMapNonNull): BaseResp<Any>

    @POST("withdraw/bindAlipay")
    suspend fun bindAlipay(@Body map: HashMapNonNull): BaseResp<Any>

    /**
     * data is itself an object that wraps the array, for example
     * {"code":200,"data":{"data":[{"id":1,"status":0}]}}.
     */
    @GET("withdraw/wait")
    suspend fun getWaitWithDraw(): BaseResp<ListData<WithdrawData>>

    /**
     * data comes back as a string; the request body carries the withdrawal record id.
     */
    @POST("withdraw/receive")
    suspend fun successWithDraw(@Body map: HashMapNonNull): BaseResp<String>

    // 广告订单
    @POST("ad/order")
    suspend fun createAdOrder(@Body map: HashMapNonNull): BaseResp<AdOrderInfo>

    /**
     * Reports the ad result for an order; the response data is a string.
     */
    @POST("ad/report")
    suspend fun updateAdOrder(@Body map: HashMapNonNull): BaseResp<String>

    @POST("ad/reward")
    suspend fun getStoreADReward(@Body map: HashMapNonNull): BaseResp<StoreADRewardData>

    @POST("ad/ecpm")
    suspend fun getAdOrderEcpm(@Body map: HashMapNonNull): BaseResp<String>
}
