package com.beltenix.clean.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.beltenix.clean.App

object WifiUtil {
    /** Adds the WPA network with its password and enables it; false if either step fails. */
    @Suppress("DEPRECATION")
    fun connect(ssid: String, password: String): Boolean {
        val wifiManager = App.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val config = WifiConfiguration()
        config.SSID = "\"" + ssid + "\""
        config.preSharedKey = "\"" + password + "\""
        val networkId = wifiManager.addNetwork(config)
        return networkId != -1 && wifiManager.enableNetwork(networkId, true)
    }
}
