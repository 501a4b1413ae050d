/*
 * Bridges a Flutter UI to Android services. In onCreate the activity registers plugins on its
 * engine, among them PowerChannelHandler, which answers calls on the "powerflutter" channel. Those
 * calls check or request battery-optimization exemption, location and exact-alarm permissions,
 * read Wi-Fi and device identifiers, install an APK file and schedule background sign-in work.
 * Scheduling goes through WorkManager with SignWork as the worker: scheduleDailyTasks queues four
 * daily requests at given clock times, and scheduleSignWork queues a 15-minute periodic request
 * aligned to the half hour plus one immediate run. The alarm-permission screen reports back
 * through onActivityResult under request code 200.
 */
package com.hh.sign.sign

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.location.LocationPlugin
import app.wechat.plugin.WechatPlugin
import background.BackgroundPlugin
import com.hh.sign.SignApplication
import com.hh.sign.service.SignWork
import device.AlarmScheduler
import device.ApkInstaller
import device.LocationHelper
import device.NetworkInfoHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import logging.Logger
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Handles calls on the "powerflutter" channel. Every call gets a reply through result; a method
     * not listed here answers notImplemented.
     */
    class PowerChannelHandler(private val activity: MainActivity) :
        FlutterPlugin, MethodChannel.MethodCallHandler {

        /**
         * Assigned only in onAttachedToEngine, so onDetachedFromEngine must not run before an
         * attach, or reading it throws UninitializedPropertyAccessException.
         */
        private lateinit var channel: MethodChannel


        override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            // The Dart side must open a MethodChannel with this same name, or its calls reach no
            // handler.
            channel = MethodChannel(binding.binaryMessenger, "powerflutter")

            channel.setMethodCallHandler(this)
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            channel.setMethodCallHandler(null);
        }


        /**
         * Most branches store their reply in value and fall through to the single result.success
         * at the end. getLocation and unknown methods reply on their own and return early, so each
         * call is answered exactly once.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            Logger.log("插件方法：${call.method}")
            var value: Any? = null

            if (call.method == "hasPower") {
                val packageName = activity.packageName
                val pm = activity.getSystemService(
                    POWER_SERVICE
                ) as PowerManager
                // Battery-optimization exemption exists only from API 23 (M), so older devices
                // report true, as if already exempt.
                value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pm.isIgnoringBatteryOptimizations(packageName)
                } else true
            } else if (call.method == "requestPower") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val intent = Intent()
                    val packageName = activity.packageName
                    val pm = activity.getSystemService(
                        POWER_SERVICE
                    ) as PowerManager
                    // The settings prompt opens only when the app is not yet exempt. The reply is
                    // true either way, so it reports that the call ran, not that the user
                    // accepted.
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        intent.data = Uri.parse("package:${packageName}")
                        activity.startActivity(intent)
                    }
                }

                value = true;
            } else if (call.method == "hasPermission") {
                // From API 29 (Q) background location is a separate grant, so all three must be
                // held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    value =
                        ContextCompat.checkSelfPermission(
                            activity,
                            "android.permission.ACCESS_FINE_LOCATION"
                        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            activity,
                            "android.permission.ACCESS_COARSE_LOCATION"
                        ) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(
                                    activity,
                                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                                ) == PackageManager.PERMISSION_GRANTED
                } else {
                    value =
                        ContextCompat.checkSelfPermission(
                            activity,
                            "android.permission.ACCESS_FINE_LOCATION"
                        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            activity,
                            "android.permission.ACCESS_COARSE_LOCATION"
                        ) == PackageManager.PERMISSION_GRANTED
                }
            } else if (call.method == "reqLocation") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The permission dialog runs asynchronously, so the true reply below says
                    // nothing about the outcome; Flutter has to call hasPermission again to learn
                    // it.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION",
                            "android.permission.ACCESS_BACKGROUND_LOCATION"
                        ), 1
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"
                        ), 1
                    )
                }
                value = true;
            } else if (call.method == "reqAuto") {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Opens the system app-details page for this package, where the user can change
                // settings by hand.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
                value = true
            } else if (call.method == "wifiName") {
                value = NetworkInfoHelper.getWifiSsid(SignApplication.instance)
            } else if (call.method == "getLocation") {
                if (LocationHelper.isLocationEnabled(activity)) {
                    val location = LocationHelper.getLastKnownLocation(activity)
                    if (location != null) {
                        val jObject = JSONObject()
                        // JSONObject.put rejects NaN and infinite doubles with JSONException. That
                        // exception is swallowed, so the reply may then be a JSON string missing a
                        // coordinate.
                        try {
                            jObject.put("longitude", location.longitude)
                            jObject.put("latitude", location.latitude)
                        } catch (e: JSONException) {
                        }
                        result.success(jObject.toString())
                        return
                    }
                }

                // Reached when location services are off or no last known fix exists. Both cases
                // give the same error, with an empty code and message.
                result.error("", "", Any())
                return
            } else if (call.method == "macName") {
                value = NetworkInfoHelper.getWifiMacAddress(SignApplication.instance)
            } else if (call.method == "idName") {
                value = NetworkInfoHelper.getAndroidId(SignApplication.instance)
            } else if (call.method == "scheduledTask") {
                // A missing argument becomes an empty string, which fails to parse in
                // scheduleWork. That slot is then skipped, and any earlier work under its tag
                // stays queued.
                val amStart: String = (call.argument<String>("amStart") ?: "")
                val amEnd: String = (call.argument<String>("amEnd") ?: "")
                val pmStart: String = (call.argument<String>("pmStart") ?: "")
                val pmEnd: String = (call.argument<String>("pmEnd") ?: "")

                activity.scheduleDailyTasks(amStart, amEnd, pmStart, pmEnd)
                value = true
            } else if (call.method == "hasAlarmPermission") {
                value = AlarmScheduler.getInstance().canScheduleExactAlarms()
            } else if (call.method == "requestAlarmPermission") {
                val intent = AlarmScheduler.getInstance().createExactAlarmIntent()
                activity.startActivityForResult(intent, 200)
                value = true
            } else if (call.method == "startAlarm") {
                AlarmScheduler.getInstance().scheduleRepeating(60)
                value = true
            } else if (call.method == "installApp") {
                // For this method the call's arguments are the file path itself, not a map of
                // named arguments.
                val filePath = call.arguments as String
                ApkInstaller.installApk(activity, File(filePath))
                value = true
            } else if (call.method == "signWorker") {
                activity.scheduleSignWork()
                value = true
            } else if (call.method == "registerLocationPlugin") {
                // flutterEngine is nullable; when it is null nothing is added, but the reply is
                // still true.
                val engine = activity.flutterEngine
                if (engine != null) {
                    engine.plugins
                        ?.add(LocationPlugin())
                }
                value = true
            } else {
                result.notImplemented()
                return
            }

            result.success(value)
        }
    }

    /**
     * Parses dateText with the pattern "yyyy-MM-dd HH:mm:ss" in the device's default time zone and
     * starts a 24-hour periodic SignWork after the delay to that moment. Any exception is caught
     * and dropped. Because the cancel comes after the parse, a failed parse leaves the old work
     * under that tag in place.
     */
    private fun scheduleWork(tag: String, dateText: String) {
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = dateFormat.parse(dateText)
            val targetCal = Calendar.getInstance()
            targetCal.time = date

            val currentTime = System.currentTimeMillis()
            // Example: a target two hours ago gives a delay of -7,200,000 ms. Adding 86,400,000
            // yields 79,200,000 ms, so the first run lands 22 hours from now, at the same clock
            // time tomorrow.
            val delay = targetCal.timeInMillis - currentTime
            // 如果目标时间已经过去，则设置为第二天执行
            val delayTime = if (delay < 0) delay + 24 * 60 * 60 * 1000 else delay

            // 取消旧的请求
            WorkManager.getInstance(getContext()).cancelAllWorkByTag(tag)

            // 构建新的周期请求
            val request: PeriodicWorkRequest
            // Runs repeat every 24 hours from the first one, so the job keeps roughly the clock
            // time of dateText, within WorkManager's usual scheduling slack.
            request = PeriodicWorkRequest.Builder(
                SignWork::class.java, 24, TimeUnit.HOURS
            )
                .setInitialDelay(delayTime, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build()

            // 提交任务
            WorkManager.getInstance(getContext()).enqueue(request)
        } catch (e: Exception) {
        }
    }

    /**
     * Each slot uses its own tag, so calling this again replaces the four requests one for one
     * instead of adding more.
     */
    fun scheduleDailyTasks(amStart: String, amEnd: String, pmStart: String, pmEnd: String) {
        // 上午时间任务
        scheduleWork("amStart", amStart)
        scheduleWork("amEnd", amEnd)

        // 下午时间任务
        scheduleWork("pmStart", pmStart)
        scheduleWork("pmEnd", pmEnd)
    }

    /**
     * Cancels earlier sign-in work, then queues a 15-minute periodic SignWork whose first run
     * falls on the next half hour or full hour, plus one immediate run.
     */
    fun scheduleSignWork() {

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        val seconds = calendar.time.seconds
        val minute = calendar.time.minutes
        // Example: at 10:12:20 minute is 12, so (30-12)*60 - 20 = 1060 seconds, reaching 10:30:00.
        // At 10:47:05 the result is (60-47)*60 - 5 = 775 seconds, reaching 11:00:00. At exactly
        // :00 or :30 the delay is a full 30 minutes.
        val delaySecond = (if ((minute < 30)) {
            (30 - minute) * 60L
        } else {
            //下次执行时间为下个整点
            (60 - (minute)) * 60L
        }) - seconds

        val requestDelay = delaySecond * 1000

        // 取消旧的请求
        WorkManager.getInstance(getContext()).cancelAllWorkByTag("signWork")

        // 构建新的周期请求

        val request: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(
                SignWork::class.java, 15, TimeUnit.MINUTES
            )
                .setInitialDelay(requestDelay, TimeUnit.MILLISECONDS)
                .addTag("signWork")
                .build()

        // 提交任务
        WorkManager.getInstance(getContext()).enqueue(request)

        // This second request has no initial delay, so it signs in once at once; the periodic request
        // above keeps the alignment. It shares the "signWork" tag, so the next call cancels it too.
        val immediateRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(SignWork::class.java)
                .addTag("signWork")
                .build()

        // 提交任务
        WorkManager.getInstance(getContext()).enqueue(immediateRequest)
    }

    /**
     * Request code 200 pairs with requestAlarmPermission. When that settings screen returns
     * RESULT_OK, the same repeating alarm as startAlarm is scheduled, without a further call from
     * Flutter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == RESULT_OK) {
            // 权限已授予，现在安全地启动报警
            AlarmScheduler.getInstance().scheduleRepeating(60)
        }
    }

    /**
     * Plugins are added after super.onCreate, once the engine exists. The safe calls skip each add
     * if flutterEngine is null. PowerChannelHandler receives this activity so its handlers can
     * start settings screens and call the scheduling methods here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine
            ?.plugins
            ?.add(BackgroundPlugin())

        flutterEngine
//注册电池优化插件
            ?.plugins
            ?.add(PowerChannelHandler(this))

        flutterEngine
            ?.plugins
            ?.add(WechatPlugin())
    }

    /**
     * isGranted is true only when no entry in grantResults is denied. An empty array, as when the
     * request is interrupted, also yields true. The request code is not looked at.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 处理权限请求结果逻辑
        handlePermissionResult(grantResults.firstOrNull { it != PackageManager.PERMISSION_GRANTED } == null)
    }

    private fun handlePermissionResult(isGranted: Boolean) {
    }
}
