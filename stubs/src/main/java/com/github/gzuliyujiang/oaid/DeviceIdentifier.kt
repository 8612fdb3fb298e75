// Stand-in for the OAID device-identifier library: there is no OAID service on these devices, so the OAID is empty.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context

object DeviceIdentifier {
    fun register(application: Application) {
    }

    fun getOAID(context: Context): String = ""
}
