package com.beldera.app

import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.StubServer
import java.util.UUID

class ServerRulesTest : AppTest() {
    private fun msg(path: String, body: Map<String, Any>? = null, token: String = "") =
        TestServer.call(path, body, token)["msg"].asString

    private fun info(token: String) = TestServer.call("user/info", token = token)["data"].asJsonObject

    @Test
    fun `protected calls need a valid token`() {
        for (token in listOf("", "bogus")) {
            assertEquals(401, TestServer.call("user/info", token = token)["code"].asInt)
            assertEquals(401, TestServer.call("withdraw/apply", mapOf("money" to "1", "type" to "alipay"), token)["code"].asInt)
            assertEquals(401, TestServer.call("ad/order", mapOf(), token)["code"].asInt)
        }
    }

    @Test
    fun `registration needs a known invite code, a free phone and the SMS code while SMS is on`() {
        fun register(phone: String, code: String = "", invite: String = StubServer.ROOT_INVITE_CODE) = msg("user/register",
            mapOf("loginname" to phone, "mobile" to phone, "password" to "abc123", "pwd2" to "abc123", "code" to code, "invite_code" to invite))
        val phone = "13970000001"
        assertEquals("请输入验证码", register(phone))
        msg("sms/send", mapOf("mobile" to phone))
        val code = TestServer.smsCode(phone)
        assertEquals("验证码错误", register(phone, code.reversed() + "9"))
        assertEquals("邀请码不存在", register(phone, code, "ZZZZZZ"))
        assertEquals("ok", register(phone, code))
        assertEquals("该手机号已注册", register(phone, code))

        StubServer.CONFIG_OVERRIDES.addProperty("smsStatus", "0")
        assertEquals("短信验证未开启", msg("sms/send", mapOf("mobile" to "13970000002")))
        assertEquals("ok", register("13970000002"))
    }

    @Test
    fun `a WeChat withdraw becomes one pending packet that is received once`() {
        val token = TestServer.loginNewUser()
        msg("user/bindWechat", mapOf("code" to "wx-code-" + UUID.randomUUID()), token)
        TestServer.earnCoins(token, 3)
        assertEquals("ok", msg("withdraw/apply", mapOf("money" to "0.3", "type" to "weixin"), token))

        val waiting = TestServer.call("withdraw/wait", token = token)["data"].asJsonObject["data"].asJsonArray
        assertEquals(1, waiting.size())
        val packet = waiting[0].asJsonObject
        assertEquals(2, packet["status"].asInt)
        assertEquals("300", packet["coin"].asString)
        val id = mapOf("id" to packet["id"].asInt)
        assertEquals("ok", msg("withdraw/receive", id, token))
        assertEquals("该笔提现已领取", msg("withdraw/receive", id, token))
        assertEquals(0, TestServer.call("withdraw/wait", token = token)["data"].asJsonObject["data"].asJsonArray.size())
    }

    @Test
    fun `an ad reward is credited once per order and only to its owner`() {
        val token = TestServer.loginNewUser()
        val order = mapOf("order_no" to TestServer.call("ad/order", mapOf("sign_type" to "1", "task_id" to "7"), token)
            ["data"].asJsonObject["orderNo"].asString)
        val reward = TestServer.call("ad/reward", mapOf<String, Any>(), token)["data"].asJsonObject["data"].asJsonObject
        assertEquals("100", reward["jindou"].asString)
        assertEquals("暂无可领取的奖励", msg("ad/reward", mapOf(), token))
        assertEquals(100, info(token)["coin"].asInt)
        assertEquals("100", TestServer.call("ad/ecpm", order, token)["data"].asString)
        assertEquals("广告订单不存在", msg("ad/ecpm", order, TestServer.loginNewUser()))
    }
}
