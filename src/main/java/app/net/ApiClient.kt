/*
 * Sends POST requests through one shared OkHttp client with 20-second connect and read timeouts
 * and a logging interceptor. Both entry points build the same request: the given url is appended
 * to a fixed base path, and the token header is added along with the device brand, OS name and OS
 * version. postSync blocks and returns the body text, while postAsync enqueues the call and lets
 * LoggingCallback log the body or the failure message.
 */
package app.net

import android.os.Build
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {

    private fun log(message: String) {
        //把报文打印到控制台去
        Log.d("ti-net", message)
    }

    /**
     * Passes each line the interceptor emits to log, so it appears under the "ti-net" tag.
     */
    private var logger = HttpLoggingInterceptor { message: String ->
        log(
            message
        )
    }

    private var client= OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS) // 连接超时时间
        .readTimeout(20, TimeUnit.SECONDS) // 读取超时时间
        .addInterceptor(logger) // 添加日志拦截器
        .build()

    /**同步方法 运行在非主线程*/
    fun postSync(url: String?,requestBody: RequestBody,token:String): String? {
        // A null url is written into the path as the text "null" by the string template.
        log("发送请求:http://server.example:18951/Allow/${url}")
        log("发送请求【token】:******")
        val request = Request.Builder()
            .url("http://server.example:18951/Allow/${url}")
            .addHeader("NJSYXX",token)
            .addHeader("mobile_brand", android.os.Build.BRAND)  //手机品牌
            .addHeader("os", "android")
            .addHeader("os_version", android.os.Build.VERSION.RELEASE) //系统版本
            .post(requestBody)
            .build()
        // execute blocks the calling thread until the response arrives. It throws IOException on
        // network failure, and this method does not catch it.
        val response = client.newCall(request).execute()
        val body = response.body?.string()
        log("响应:${body}")
        return body
    }

    /**异步方法  send data to server*/
    fun postAsync(url: String?,requestBody: RequestBody,token:String) {

        log("发送请求:http://server.example:18951/Allow/${url}")
        log("发送请求【token】:******")
        val request = Request.Builder()
            .url("http://server.example:18951/Allow/${url}")
            .addHeader("NJSYXX",token)
            .addHeader("mobile_brand", android.os.Build.BRAND)
            .addHeader("os", "android")
            .addHeader("os_version", android.os.Build.VERSION.RELEASE)
            .post(requestBody)
            .build()
        // enqueue returns at once; OkHttp runs the call on its own dispatcher threads and then
        // reports to LoggingCallback.
        client.newCall(request).enqueue(LoggingCallback())
    }


    class LoggingCallback : Callback {
        override fun onResponse(call: Call, response: Response) {
            logAsync("响应:${response.body?.string()}")
        }

        override fun onFailure(call: Call, e: IOException) {
            logAsync("响应:${e.message}")
        }
    }

    private fun logAsync(data: String?) {
        //把报文打印到控制台去
        Log.d("ti-net_async", data!!)
    }
}
