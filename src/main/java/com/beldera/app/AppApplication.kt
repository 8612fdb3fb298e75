/*
 * The Application publishes itself through instance and keeps process-wide state in companion
 * fields: the logged-in user and the last reward-ad result. Both are plain statics with no
 * synchronization. logout clears the stored tokens and the user, then restarts at the login
 * screen.
 */
package com.beldera.app

import android.app.Application
import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.beldera.app.data.user.UserData
import com.beldera.app.utils.SPConfig
import com.beldera.app.v.login.activity.LoginAccountActivity
import java.io.File

class AppApplication : Application() {

    companion object {
        /**
         * Assigned only in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppApplication
            private set

        //当前登录用户
        @JvmField
        var userData: UserData? = null

        //激励广告结果：0 播放中，1 获得奖励，-1 加载失败
        @JvmField
        var loadAdStatus: Int = 0

        fun getUserData(): UserData? = userData

        fun setUserData(userData: UserData) {
            this.userData = userData
        }

        fun getLoadAdStatus(): Int = loadAdStatus
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // utilcode 记录 Activity 栈（ActivityUtils）需要尽早初始化
        Utils.init(this)
    }

    /**
     * 退出登录：清除 token、商城 token 和用户信息，登录页成为唯一的页面。
     */
    fun logout() {
        SPUtils.getInstance().remove(SPConfig.KEY_TOKEN)
        SPUtils.getInstance().remove(SPConfig.KEY_SHOP_TOKEN)
        userData = null
        // NEW_TASK is required because this starts from an Application context rather than an
        // activity, and CLEAR_TASK with it finishes every existing activity so login is alone.
        startActivity(
            Intent(this, LoginAccountActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** 下载的安装包存放路径 */
    fun getUpdateVersionFilePath(fileName: String): String = File(filesDir, "$fileName.apk").absolutePath
}
