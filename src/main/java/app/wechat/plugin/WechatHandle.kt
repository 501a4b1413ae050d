/*
 * Serves the method calls from the plugin's request channel, dispatching by name to helpers that
 * report device and network details, save values in SharedPreferences, check or request battery
 * optimization exemption, or open a WeChat mini program. Each helper answers through the
 * MethodChannel.Result it is given, and unknown names get notImplemented. The WeChat API object is
 * created on the first mini program launch and kept for later ones.
 */
package app.wechat.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException

class WechatHandle (private val context: Context) {
    /**
     * Created with the appId of the first launch; later launches reuse it even if they pass a
     * different appId.
     */
    private var wxApi: IWXAPI? = null
    // 添加到电池优化白名单
    @SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimization(result: MethodChannel.Result) {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // 加入从电池优化白名单
        if (powerManager.isIgnoringBatteryOptimizations(context.applicationContext.packageName)) {
        } else {
            // Only reached when the app is not yet exempt; in both cases "success" is reported,
            // which says nothing about what the user chose.
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The "package:" URI names this app in the system request.
            intent.data = Uri.parse("package:" + context.applicationContext.packageName)
            // 非Activity上下文启动需要新任务
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.applicationContext.startActivity(intent)
        }
        result.success("success")
    }

    private fun getAndroidId(result: MethodChannel.Result) {
        // May be null, and null is passed through to Dart as is.
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        result.success(androidId)
    }

    @Throws(SocketException::class)
    private fun getIpAddress(result: MethodChannel.Result) {
        val en = NetworkInterface.getNetworkInterfaces()
        var ip = ""
        while (en.hasMoreElements() && ip.isEmpty()) {
            val intf = en.nextElement()
            val enumIpAddr = intf.inetAddresses
            while (enumIpAddr.hasMoreElements() && ip.isEmpty()) {
                val inetAddress = enumIpAddr.nextElement()
                if (inetAddress is Inet6Address) {
                    continue
                }
                val hostAddress = inetAddress.hostAddress // IPv4
                // Only this exact loopback text is skipped; other IPv4 addresses are accepted as
                // they come.
                if ("127.0.0.1" != hostAddress) {
                    ip = hostAddress
                }
            }
        }
        result.success(ip)
    }

    // 电池是否在白名单内
    private fun isIgnoringBatteryOptimizations(result: MethodChannel.Result) {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val whitelist = powerManager.isIgnoringBatteryOptimizations(context.applicationContext.packageName)
        result.success(whitelist)
    }

    // 获取MAC地址
    @SuppressLint("MissingPermission")
    private fun getMacAddress(result: MethodChannel.Result) {
        val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // A null connection info is reported as an empty string rather than null.
        if (wifiInfo != null) {
            result.success(wifiInfo.macAddress)
        } else {
            result.success("")
        }
    }

    /**
     * 直接打开微信小程序
     *
     * @param appId           在开放平台注册的APPID
     * @param userName        拉起的小程序的username
     * @param path            拉起小程序后跳转的页面路径
     * @param miniprogramType 拉起小程序的类型
     */
    private fun launchMiniProgram(appId: String, userName: String?, path: String?, miniprogramType: Int) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, appId)
        }
        val req = WXLaunchMiniProgram.Req() // 填小程序原始id
        req.userName = userName
        req.path = path // 拉起小程序页面的可带参路径
        req.miniprogramType = miniprogramType // 可选打开 开发版，体验版和正式版
        // The outcome of sendReq is ignored; the caller reports true regardless.
        wxApi?.sendReq(req)
    }

    // 获取wifi信息
    private fun getWifiName(result: MethodChannel.Result) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        //获取当前正在使用的wifi连接的wifi信息
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        // The SSID is sent exactly as WifiInfo gives it, which may include surrounding double
        // quotes.
        result.success(wifiInfo.ssid)
    }

    private fun writeSignInfo(call: MethodCall, result: MethodChannel.Result) {
        // 将经纬度和范围半径写入
        val longitude = call.argument<String>("longitude") ?: ""
        // Missing arguments are stored as empty strings, and all three are read as strings, not
        // numbers.
        val latitude = call.argument<String>("latitude") ?: ""
        val radius = call.argument<String>("radius") ?: ""
        // 1.获取SharedPreferences对象。
        val sharedPreferences = context.applicationContext.getSharedPreferences("sign_location", Context.MODE_PRIVATE)

        // 2.获取Editor对象
        val editor = sharedPreferences.edit()

        // 3.添加参数（使用put方法，要什么类型数据就添加什么类型数据）
        editor.putString("longitude", longitude) // 经度
        editor.putString("latitude", latitude) // 纬度
        // The single commit saves all three values together and synchronously; its return value is
        // ignored and true is always reported.
        editor.putString("radius", radius).commit() // 半径
        result.success(true)

    }

    // token写入
    private fun writeToken(call: MethodCall, result: MethodChannel.Result) {
        // 将token写入
        val token = call.argument<String>("token") ?: ""
        // 获取Editor对象并写入
        context.applicationContext.getSharedPreferences("sign_token", Context.MODE_PRIVATE).edit()
                .putString("token", token).commit()
        // Like writeSignInfo, true is sent whatever commit returns.
        result.success(true)
    }

    @Throws(SocketException::class)
    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names are matched as exact strings, in this order.
        if (call.method == "openMiniProgram") { // 打开微信小程序
            val appId = call.argument<String>("appId") ?:""
            // userName and path default to empty strings when Dart omits them.
            val userName = call.argument<String>("userName") ?:""
            val path = call.argument<String>("path") ?:""
            val miniprogramType = call.argument<Int>("miniprogramType")
            // A missing miniprogramType becomes 0.
            launchMiniProgram(appId, userName, path, miniprogramType ?: 0)
            // Answered as soon as the request has been handed to the WeChat API.
            result.success(true)
        } else if (call.method == "writeToken") { // 写入token
            writeToken(call, result)
        } else if (call.method == "writeSignInfo") { // 定位经纬度写入
            writeSignInfo(call, result)
        }
        else if (call.method == "macAddress") {
            getMacAddress(result)
        }
        else if (call.method == "ipAddress") {
            // A SocketException from the interface lookup propagates to the plugin's onMethodCall.
            getIpAddress(result)
        }
        else if (call.method == "androidId") {
            getAndroidId(result)
        }
        else if (call.method == "wifiName") {
            getWifiName(result)
        }
        else if (call.method == "isWhiteAddress") {
            isIgnoringBatteryOptimizations(result)
        }
        else if (call.method == "addWhiteAddress") {
            requestIgnoreBatteryOptimization(result)
        }
        else {
            // Any other method name ends up here.
            result.notImplemented()
        }
    }
}
