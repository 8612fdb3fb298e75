/*
 * Wraps each ApiService endpoint used by MainViewModel in ApiClient.request and returns a cold
 * Flow. Nothing is sent until the flow is collected, and each collection sends the request again.
 * Every flow yields exactly one BaseResp, with code -1 when the call fails, so callers need no
 * exception handling. Only updateUserInfo reshapes its input before sending.
 */
package com.beldera.app.m_vm.main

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
import com.beldera.app.net.ApiClient.request
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.ListData
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * MainViewModel 的请求，每个接口一个 Flow
 */
class MainManager {

    fun getAppConfig(): Flow<BaseResp<ConfigurationInfo>> = request { getAppConfig() }

    fun getUserInfo(): Flow<BaseResp<UserData>> = request { getUserInfo() }

    fun getNovel(): Flow<BaseResp<NovelInfo>> = request { getNovel() }

    fun getVipLevelList(): Flow<BaseResp<VipLevelInfo>> = request { getVipLevelList() }

    /**
     * createWxPayOrder and createAliPayOrder call the same endpoint. The pay_way in map decides
     * what the server returns, so the caller must pick the method whose result type matches it.
     */
    fun createWxPayOrder(map: HashMapNonNull): Flow<BaseResp<WxPayOrder>> = request { createWxPayOrder(map) }

    fun createAliPayOrder(map: HashMapNonNull): Flow<BaseResp<String>> = request { createAliPayOrder(map) }

    fun getWithdrawList(): Flow<BaseResp<WithdrawInfo>> = request { getWithdrawList() }

    fun applyWithdraw(map: HashMapNonNull): Flow<BaseResp<Any>> = request { applyWithdraw(map) }

    fun getWithdrawSetting(): Flow<BaseResp<WithdrawSettingInfo>> = request { getWithdrawSetting() }

    fun bindBankCard(map: HashMapNonNull): Flow<BaseResp<Any>> = request { bindBankCard(map) }

    fun bindAlipay(map: HashMapNonNull): Flow<BaseResp<Any>> = request { bindAlipay(map) }

    fun getWaitWithDraw(): Flow<BaseResp<ListData<WithdrawData>>> = request { getWaitWithDraw() }

    fun successWithDraw(map: HashMapNonNull): Flow<BaseResp<String>> = request { successWithDraw(map) }

    /**
     * 文字字段和头像文件一起以 multipart 提交
     */
    fun updateUserInfo(map: HashMapNonNull, avatar: File?): Flow<BaseResp<HashMapNonNull>> = request {
        updateUserInfo(
            map.mapValues { it.value.toString().toRequestBody() },
            avatar?.let { MultipartBody.Part.createFormData("avatar", it.name, it.asRequestBody("image/*".toMediaType())) }
        )
    }

    fun createAdOrder(map: HashMapNonNull): Flow<BaseResp<AdOrderInfo>> = request { createAdOrder(map) }

    fun updateAdOrder(map: HashMapNonNull): Flow<BaseResp<String>> = request { updateAdOrder(map) }

    fun getStoreADReward(map: HashMapNonNull): Flow<BaseResp<StoreADRewardData>> = request { getStoreADReward(map) }

    fun getAdOrderEcpm(map: HashMapNonNull): Flow<BaseResp<String>> = request { getAdOrderEcpm(map) }
}
