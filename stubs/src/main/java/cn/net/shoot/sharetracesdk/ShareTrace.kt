// Stand-in for the ShareTrace install-attribution SDK: getInstallTrace answers onInstall with the install parameters
// given by the system property "sharetrace.params" (empty by default).
package cn.net.shoot.sharetracesdk

import android.app.Application

object ShareTrace {
    fun init(application: Application) {
    }

    fun getInstallTrace(listener: ShareTraceInstallListener) {
        // Answers synchronously and never calls onError, unlike the SDK's server lookup.
        listener.onInstall(AppData(System.getProperty("sharetrace.params", "")))
    }
}

interface ShareTraceInstallListener {
    fun onInstall(appData: AppData)
    fun onError(code: Int, msg: String)
}

data class AppData(val paramsData: String?)
