/*
 * Flutter plugin entry point: on attach it opens the "wechatRequest" method channel, starts the
 * response event channel and creates WechatHandle with the application context. Each incoming call
 * is logged and forwarded to that handle. On detach both handlers are removed. The lateinit fields
 * are assigned only in onAttachedToEngine, so nothing may use them before attach.
 */
package app.wechat.plugin

import android.util.Log
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.net.SocketException

/**
 * 微信响应处理者
 *
 *
 */
class WechatPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel : MethodChannel
    private lateinit var eventHandler: WechatEventHandler
    private lateinit var wechatHandle: WechatHandle

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.tinet.wechat/wechatRequest")
        channel.setMethodCallHandler(this)
        eventHandler = WechatEventHandler()
        eventHandler.startListening(flutterPluginBinding.binaryMessenger)
        wechatHandle = WechatHandle(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventHandler.stopListening()
    }

    @Throws(SocketException::class)
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        // 不在日志中输出token
        val arguments = if (call.method == "writeToken") "***" else call.arguments
        Log.d("acme", "方法：[" + call.method + "],参数：[" + arguments + "]")
        // Exceptions from the handle, such as a SocketException, are not caught here.
        wechatHandle.handleCall(call, result)
    }
}
