/*
 * Builds and posts notifications that open MainActivity when tapped. From Android 8.0 each build
 * first registers a minimum-importance channel with a hidden lock screen view, and ties the
 * notification to that channel. showNotification posts the result under the caller's id.
 */
package device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.hh.sign.SignApplication
import com.hh.sign.sign.MainActivity
import com.hh819880.sign.R

/**
 * 描述:提示帮助类
 */
object NotificationHelper {
    fun buildNotification(title: String, text: String): Notification {
        // Registering the channel on every call does not create duplicates, because a channel with
        // an existing id is not added a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nc =
                NotificationChannel(CHANNEL_ID, SignApplication.instance.getString(R.string.notify_title), NotificationManager.IMPORTANCE_MIN)
            nc.enableLights(false)
            nc.setShowBadge(false)
            nc.lockscreenVisibility = Notification.VISIBILITY_SECRET
            val nm = SignApplication.instance
                .getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(nc)
        }
        var builder: NotificationCompat.Builder = NotificationCompat.Builder(SignApplication.instance)
        // Request code 11 with the same MainActivity intent gives the same PendingIntent on every
        // build. From Android 12 a mutability flag is required, so FLAG_IMMUTABLE is used there,
        // while older versions update the existing PendingIntent.
        var intent: PendingIntent?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(
                SignApplication.instance,
                11,
                Intent(SignApplication.instance, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            intent = PendingIntent.getActivity(
                SignApplication.instance,
                11,
                Intent(SignApplication.instance, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        builder.setContentIntent(intent)
        // The vibration pattern is a 0 ms delay, 1000 ms of vibration, a 1000 ms pause and 100 ms
        // of vibration. The light is green, on for 1000 ms and off for 2000 ms.
        builder.setContentTitle(title)
            .setChannelId(CHANNEL_ID)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVibrate(longArrayOf(0, 1000, 1000, 100))
            .setLights(Color.GREEN, 1000, 2000)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.mipmap.launcher_icon)
        return builder.build()
    }

    /**
     * 消息发送
     */
    fun showNotification(title: String, text: String, id: Int) {
        val nm = SignApplication.instance
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with an id already in use replaces that notification.
        nm.notify(id, buildNotification(title, text))
    }

    // Android8.0之后的通知管道名
    private const val CHANNEL_ID = "com.hh.sign"
}
