/*
 * Collects device network identifiers for request bodies. These are the Android ID, the first IPv4
 * address that is not loopback, and the Wi-Fi MAC address and SSID from WifiManager.
 */
package device

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * 描述:帮助类
 */
object NetworkInfoHelper {
    /**
     * 获取Android唯一标识
     */
    fun getAndroidId(context: Context): String? {
        return Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )
    }

    /**
     * 获取本地IP
     */
    fun getLocalIp(): String {
        val en = NetworkInterface.getNetworkInterfaces()
        var sLAN = ""
        while (en.hasMoreElements()) {
            val netI = en.nextElement()
            val enumIpAddr = netI.inetAddresses
            while (enumIpAddr.hasMoreElements()) {
                val ip = enumIpAddr.nextElement()
                if (ip is Inet6Address) continue
                val hostAddress = ip.hostAddress
                if("127.0.0.1" != hostAddress){
                    sLAN = hostAddress
                    break
                }
            }
            if (sLAN.isNotEmpty()) {
                break
            }
        }
        return sLAN
    }

    /**
     * 获取MAC
     */
    fun getWifiMacAddress(context: Context): String {
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // Missing connection info gives an empty string rather than null.
        return wifiInfo?.macAddress ?: ""
    }

    fun getWifiSsid(context: Context): String {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info: WifiInfo = wifiManager.connectionInfo
        return info.ssid
    }

}
