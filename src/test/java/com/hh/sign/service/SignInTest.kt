/*
 * Runs the sign-in end to end against a local SignServer, which queues each request it receives in
 * signs. Each path posts a body built from the stored token, the last GPS fix and the device
 * identity: a periodic work enqueued from Dart, an alarm broadcast, or a SignWork run directly.
 * Setup grants location, sets a GPS fix and connects Wi-Fi before every test, so a test only
 * changes what it probes. Paths that run on background threads are polled with timeouts.
 */
package com.hh.sign.service

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.net.ApiClient
import com.hh.sign.connectDevice
import com.hh.sign.fix
import com.hh.sign.launch
import device.AlarmScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import request.SignBody
import signserver.SignServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: SignServer

    @Before
    fun start() {
        // A fresh server for each test, stopped in stop, so queued signs never carry over between
        // tests.
        server = SignServer.start()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix that every successful sign-in is expected to send: longitude 118.75, latitude
        // 32.0.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(118.75, 32.0))
        connectDevice()
    }

    @After
    fun stop() = server.stop()

    /**
     * commit rather than apply, so the token is written before the sign-in reads it.
     */
    private fun token(value: String) =
        app.getSharedPreferences("sign_token", Context.MODE_PRIVATE).edit().putString("token", value).commit()

    /**
     * Polls notification 0 every 20 ms until it appears or waitMillis has passed; with the default
     * of 0 it checks once.
     */
    private fun notification(waitMillis: Long = 0): Notification? {
        val until = System.currentTimeMillis() + waitMillis
        while (true) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)?.let { return it }
            if (System.currentTimeMillis() >= until) return null
            Thread.sleep(20)
        }
    }

    private fun assertSignedIn(sign: SignServer.Sign?, waitMillis: Long = 0) {
        assertEquals("t-42", sign!!.token)
        assertEquals("118.75", sign.body.getString("longitude"))
        assertEquals("32.0", sign.body.getString("latitude"))
        assertEquals("\"office\"", sign.body.getString("wifi"))
        // The MAC is sent with "push" appended.
        assertEquals("02:11:22:33:44:55push", sign.body.getString("mac"))
        assertEquals("a1b2c3", sign.body.getString("identification"))
        assertTrue(sign.body.has("ip"))
        // A sign-in counts only if the success notification was also posted.
        assertEquals("自动签到成功！", notification(waitMillis)!!.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun signWorkFromSignWorkerSignsIn() {
        // A synchronous executor means the enqueued work has run by the time poll is called.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        token("t-42")
        launch().second.invokeMethod("powerflutter", "signWorker")
        assertSignedIn(server.signs.poll())
    }

    @Test
    fun alarmBroadcastSignsIn() {
        token("t-42")
        // Schedules the 60-minute repeating alarm; sending its PendingIntent then delivers the
        // broadcast to SignReceiver.
        AlarmScheduler.getInstance().scheduleRepeating(60)
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        // Idling the main looper delivers the broadcast; the receiver then signs in on its own
        // thread, hence the 10-second waits.
        shadowOf(Looper.getMainLooper()).idle()
        assertSignedIn(server.signs.poll(10, TimeUnit.SECONDS), 10_000)
    }

    /**
     * Runs SignWork directly on the calling thread, without WorkManager.
     */
    private fun signWork() = TestListenableWorkerBuilder.from(app, SignWork::class.java).build().doWork()

    @Test
    fun nothingIsSentWithoutTokenOrGrant() {
        // No token is stored yet, so nothing is sent.
        signWork()
        assertNull(server.signs.poll())

        token("t-42")
        // With a token but coarse location denied, nothing is sent and no notification appears.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        signWork()
        assertNull(server.signs.poll())
        assertNull(notification())
    }

    @Test
    fun otherStatusShowsNoNotification() {
        token("t-42")
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Without a last fix the body is still sent, with longitude as the string "null".
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        signWork()
        assertEquals("null", server.signs.poll()!!.body.getString("longitude"))
        // No notification is posted for this sign-in.
        assertNull(notification())

        // With location switched off entirely, the longitude is "null" again.
        location.setLocationEnabled(false)
        signWork()
        assertEquals("null", server.signs.poll()!!.body.getString("longitude"))
    }

    @Test
    fun postAsyncLogsTheAnswer() {
        // postAsync sends the body on its own thread and logs the server's answer under a tag of
        // its own.
        ApiClient.postAsync("MemberPush.aspx", SignBody("1.5", "2.5", "push").buildBody(), "t-42")
        assertEquals("t-42", server.signs.poll(10, TimeUnit.SECONDS)!!.token)
        val until = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the log line, because the answer arrives asynchronously.
        while (ShadowLog.getLogsForTag("ti-net_async").isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals("响应:{\"status\":\"100\"}", ShadowLog.getLogsForTag("ti-net_async").single().msg)
    }
}
