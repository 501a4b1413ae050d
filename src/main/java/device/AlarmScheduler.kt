package device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.hh.sign.SignApplication
import com.hh.sign.service.SignReceiver
import java.util.Calendar
import util.writeLog

/**
 * 描述:闹钟管理
 */
class AlarmScheduler {

    companion object {
        @Volatile
        private var instance: AlarmScheduler? = null
        fun getInstance(): AlarmScheduler =
            instance ?: synchronized(AlarmScheduler::class.java) {
                instance ?: AlarmScheduler().also { instance = it }
            }
    }

    /**
     * 获取闹钟管理器
     */
    private fun getAlarmManager(): AlarmManager {
        return SignApplication.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }


    fun createExactAlarmIntent(): Intent {
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${SignApplication.instance.packageName}")
        }
    }

    /**
     * canScheduleExactAlarms exists only from Android 12 (API 31); earlier versions need no grant,
     * so true is returned.
     */
    fun canScheduleExactAlarms(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return this.getAlarmManager().canScheduleExactAlarms()
        }
        return true
    }

    /**
     * 定时闹钟开启
     */
    fun scheduleRepeating(interval: Int) {
        try {
            "定时闹钟开启 - 开始".writeLog()
            // 初始化calendar
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // The first alarm fires interval minutes from now, not immediately.
            calendar.add(Calendar.MINUTE, interval)
            val app = SignApplication.instance
            val intent = Intent(app, SignReceiver::class.java)
            intent.action = "com.hh.sign.action"
            // The same intent and request code 0 with FLAG_CANCEL_CURRENT cancel any earlier
            // PendingIntent, so only the latest schedule keeps firing. From Android 12 a PendingIntent
            // must say whether it is mutable; this broadcast is never changed, so it is immutable.
            val pending = PendingIntent.getBroadcast(
                app, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The period is in milliseconds: interval 15 gives 1000 * (15 * 60) = 900,000. An
            // exception is logged as a failure instead of the success line.
            this.getAlarmManager()
                .setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                    1000L * (interval * 60), pending)
            "定时闹钟开启 - 成功".writeLog()
        } catch (e: Exception) {
            "定时闹钟开启 - 失败:${e.message}".writeLog()
        }
    }
}
