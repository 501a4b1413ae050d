/*
 * Exercises the activity's method channel as Dart would, one method per test. Each test checks
 * both the reply and the platform effect: started intents, requested permissions, enqueued
 * WorkManager work, alarms or streamed location events. Every test gets a test WorkManager on a
 * synchronous executor and a freshly launched activity, so enqueued work is visible at once and no
 * state carries over. Replies are Success with a value, Error, or NotImplemented for unknown
 * channels and methods.
 */
package com.hh.sign.sign

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.hh.sign.SignApplication
import com.hh.sign.connectDevice
import com.hh.sign.fix
import com.hh.sign.launch
import com.hh.sign.service.SignReceiver
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var dart: DartExecutor

    @Before
    fun start() {
        // Done before launch, so any WorkManager use during startup already finds the test
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        launch().let { (a, d) -> activity = a; dart = d }
    }

    /**
     * Calls a method on the activity's own channel.
     */
    private fun call(method: String, arguments: Any? = null) = dart.invokeMethod("powerflutter", method, arguments)

    /**
     * Takes and removes the next started intent; null when none was started.
     */
    private fun startedActivity() = shadowOf(activity).nextStartedActivity

    @Test
    fun startCreatesTheAppAndAnswersOnPowerflutter() {
        // Launching creates the Application, whose onCreate fills SignApplication.instance.
        assertSame(app, SignApplication.instance)
        assertTrue(call("hasPower") is Reply.Success)
        // An unregistered channel and an unknown method both answer NotImplemented.
        assertEquals(Reply.NotImplemented, dart.invokeMethod("no/such/channel", "hasPower"))
        assertEquals(Reply.NotImplemented, call("noSuchMethod"))
    }

    @Test
    fun powerAskedOnlyWhileNotExempt() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // While the app is not exempt, hasPower is false and requestPower starts the system
        // prompt.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(Reply.Success(false), call("hasPower"))
        assertEquals(Reply.Success(true), call("requestPower"))
        val prompt = startedActivity()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        // The prompt targets this app through a package: URI.
        assertEquals("package:com.hh819880.sign", prompt.dataString)

        // Once the app is exempt, requestPower still answers true but starts nothing.
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(Reply.Success(true), call("hasPower"))
        assertEquals(Reply.Success(true), call("requestPower"))
        assertNull(startedActivity())
    }

    @Test
    fun locationGrantsNeedBackgroundToo() {
        // With no grants yet, reqLocation asks for all three location permissions under request
        // code 1.
        assertEquals(Reply.Success(false), call("hasPermission"))
        assertEquals(Reply.Success(true), call("reqLocation"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())

        // Fine and coarse alone are not enough; hasPermission also needs background location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(Reply.Success(false), call("hasPermission"))
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertEquals(Reply.Success(true), call("hasPermission"))
    }

    @Test
    fun reqAutoOpensAppDetails() {
        // reqAuto opens this app's system details screen.
        assertEquals(Reply.Success(true), call("reqAuto"))
        val intent = startedActivity()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.hh819880.sign", intent.dataString)
    }

    @Test
    fun deviceNamesComeFromTheDevice() {
        connectDevice()

        // Each name is read back from the values connectDevice set, the SSID with its quotes.
        assertEquals(Reply.Success("\"office\""), call("wifiName"))
        assertEquals(Reply.Success("02:11:22:33:44:55"), call("macName"))
        assertEquals(Reply.Success("a1b2c3"), call("idName"))
    }

    @Test
    fun getLocationAnswersTheLastFixOrAnError() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // With location off and both providers off, getLocation answers Error.
        location.setLocationEnabled(false)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertTrue(call("getLocation") is Reply.Error)

        location.setLocationEnabled(true)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With location on and GPS enabled but no fix, getLocation still answers Error.
        assertTrue(call("getLocation") is Reply.Error)

        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(120.5, 30.25))
        // With a fix, the answer is a JSON string of longitude and latitude.
        assertEquals(Reply.Success("{\"longitude\":120.5,\"latitude\":30.25}"), call("getLocation"))
    }

    /**
     * Unfinished work carrying the tag; finished or cancelled entries are dropped, so replaced
     * work does not count.
     */
    private fun liveWork(tag: String) =
        WorkManager.getInstance(app).getWorkInfosByTag(tag).get().filter { !it.state.isFinished }

    @Test
    fun scheduledTaskKeepsOneDailyWorkPerValidSlot() {
        // amEnd holds only a time and must get no work; pmEnd is not sent at all.
        val slots = mapOf("amStart" to "2026-12-15 08:30:00", "amEnd" to "12:00", "pmStart" to "2026-12-15 14:00:00")
        // Calling twice must still leave one live work per slot, not two.
        repeat(2) { assertEquals(Reply.Success(true), call("scheduledTask", slots)) }

        for (tag in listOf("amStart", "pmStart")) {
            val work = liveWork(tag).single()
            // Each slot repeats every 24 hours and carries the SignWork class name as a tag.
            assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)
            assertTrue(work.tags.contains(SignWorkName))
        }
        assertEquals(0, liveWork("amEnd").size)
        assertEquals(0, liveWork("pmEnd").size)
    }

    @Test
    fun signWorkerEnqueuesOneAlignedQuarterHourWorkBesideTheDailySlots() {
        call("scheduledTask", mapOf("amStart" to "2026-12-15 08:30:00"))
        assertEquals(Reply.Success(true), call("signWorker"))
        // Only the periodic entry under the signWork tag is checked.
        val work = liveWork("signWork").single { it.periodicityInfo != null }
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(work.tags.contains(SignWorkName))
        val first = Calendar.getInstance().apply { timeInMillis = work.nextScheduleTimeMillis }
        // The first run must fall within 5 seconds after a half-hour mark: (minute % 30) * 60 +
        // second, so 10:30:03 gives 0 * 60 + 3 = 3.
        assertTrue(first.get(Calendar.MINUTE) % 30 * 60 + first.get(Calendar.SECOND) < 5)
        // The daily amStart work stays in place beside it.
        assertEquals(1, liveWork("amStart").size)
    }

    private fun assertSignAlarm() {
        // Expects exactly one alarm: a 60-minute repeat with an immutable PendingIntent for
        // SignReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(TimeUnit.MINUTES.toMillis(60), alarm.interval)
        assertTrue(shadowOf(alarm.operation).isImmutable)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("com.hh.sign.action", intent.action)
        assertEquals(SignReceiver::class.java.name, intent.component!!.className)
    }

    @Test
    fun alarmPermissionResultStartsTheAlarm() {
        // Exact alarms are denied, so requestAlarmPermission opens the settings screen for a
        // result under code 200 and sets no alarm yet.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(Reply.Success(false), call("hasAlarmPermission"))
        assertEquals(Reply.Success(true), call("requestAlarmPermission"))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(200, request.requestCode)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.intent.action)
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // Feeding RESULT_OK back to the activity is what starts the alarm.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertSignAlarm()
    }

    @Test
    fun startAlarmSetsTheRepeatingAlarm() {
        // startAlarm sets the same alarm directly, with no permission step.
        assertEquals(Reply.Success(true), call("startAlarm"))
        assertSignAlarm()
    }

    @Test
    fun installAppOpensTheInstallerForAnExistingFile() {
        // installApp views an existing file through the FileProvider URI with the APK MIME type.
        val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(Reply.Success(true), call("installApp", apk.path))
        val intent = startedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.hh819880.sign.fileprovider/files/update.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)

        // A path to a missing file starts nothing.
        call("installApp", File(app.filesDir, "missing.apk").path)
        assertNull(startedActivity())
    }

    @Test
    fun locationPluginStreamsFixes() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, 2.5))
        // Registering adds the location event stream on its own channel.
        assertEquals(Reply.Success(true), call("registerLocationPlugin"))

        val events = mutableListOf<Any?>()
        // Listening first sends the last known fix, then each new fix, as JSON strings.
        assertEquals(Reply.Success(null), dart.listen("tinet/location", { events += it }))
        location.simulateLocation(fix(3.5, 4.5))
        // Updates are delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"longitude\":1.5,\"latitude\":2.5}", "{\"longitude\":3.5,\"latitude\":4.5}"), events)

        // Cancel removes the location listener from LocationManager.
        assertEquals(Reply.Success(null), dart.cancel("tinet/location"))
        assertTrue(location.getLocationUpdateListeners().isEmpty())
    }

    private companion object {
        /**
         * The SignWork class name, expected as a tag on every scheduled sign work.
         */
        val SignWorkName: String = com.hh.sign.service.SignWork::class.java.name
    }
}
