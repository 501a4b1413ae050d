/*
 * Drives the plugin's request method channel and its response event channel through the engine's
 * messenger, as Dart would, after launching MainActivity. Each test checks the reply together with
 * its side effect: values in shared preferences, started activities, or work run on a looper
 * handle. Device answers rely on connectDevice and on the power manager shadow's
 * battery-optimization state.
 */
package app.wechat

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.hh.sign.connectDevice
import com.hh.sign.launch
import device.NetworkInfoHelper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor

    @Before
    fun start() {
        // Launching MainActivity brings up the engine that the plugin's channels answer on; only
        // the messenger is kept.
        dart = launch().second
    }

    /**
     * Sends a method call on the plugin's request channel and returns its Reply.
     */
    private fun call(method: String, arguments: Any? = null) =
        dart.invokeMethod("com.tinet.wechat/wechatRequest", method, arguments)

    /**
     * Reads a string from the named preferences file; null means the key was never written.
     */
    private fun stored(prefs: String, key: String) =
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun openMiniProgramAnswersAfterTheRequest() {
        val request = mapOf("appId" to "wx0001", "userName" to "gh_0001", "path" to "pages/sign", "miniprogramType" to 0)
        // openMiniProgram answers true once the request has been made.
        assertEquals(Reply.Success(true), call("openMiniProgram", request))
    }

    @Test
    fun tokenAndSignInfoAreStored() {
        assertEquals(Reply.Success(true), call("writeToken", mapOf("token" to "t-42")))
        assertEquals("t-42", stored("sign_token", "token"))
        // A map without token still replies true and stores an empty string, not null.
        assertEquals(Reply.Success(true), call("writeToken", mapOf<String, Any>()))
        assertEquals("", stored("sign_token", "token"))

        assertEquals(Reply.Success(true), call("writeSignInfo", mapOf("longitude" to "120.1", "latitude" to "30.2")))
        assertEquals("120.1", stored("sign_location", "longitude"))
        assertEquals("30.2", stored("sign_location", "latitude"))
        // radius was not sent, so it is stored as an empty string.
        assertEquals("", stored("sign_location", "radius"))
    }

    @Test
    fun deviceQueriesAnswerFromTheDevice() {
        // Gives the device the Wi-Fi name, MAC and Android ID that the queries below expect.
        connectDevice()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, false)

        assertEquals(Reply.Success("02:11:22:33:44:55"), call("macAddress"))
        assertEquals(Reply.Success(NetworkInfoHelper.getLocalIp()), call("ipAddress"))
        assertEquals(Reply.Success("a1b2c3"), call("androidId"))
        // The answer includes quote marks around the SSID.
        assertEquals(Reply.Success("\"office\""), call("wifiName"))
        assertEquals(Reply.Success(false), call("isWhiteAddress"))
        // While the app is not exempt, addWhiteAddress opens the battery-optimization prompt and
        // still answers success.
        assertEquals(Reply.Success("success"), call("addWhiteAddress"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(Reply.Success(true), call("isWhiteAddress"))
        assertEquals(Reply.Success("success"), call("addWhiteAddress"))
        // Once the app is exempt, no prompt is started.
        assertNull(shadowOf(app).nextStartedActivity)
        // Unknown methods answer NotImplemented.
        assertEquals(Reply.NotImplemented, call("shareText"))
    }

    @Test
    fun responseChannelAcceptsListenAndCancel() {
        // The response stream accepts a listener and a cancel, and each answers null.
        assertEquals(Reply.Success(null), dart.listen("com.tinet.wechat/wechatResponse", {}))
        assertEquals(Reply.Success(null), dart.cancel("com.tinet.wechat/wechatResponse"))
    }

    @Test
    fun looperHandleRunsOnItsLooper() {
        // Built directly on the main looper, with the folder and index kept on its handler.
        val handle = WechatLooperHandle(Looper.getMainLooper(), "wechat", 2)
        assertEquals("wechat" to 2, handle.handler.folder to handle.handler.index)
        var ranOn: Looper? = null
        handle.handler.post { ranOn = Looper.myLooper() }
        // Posted work runs only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), ranOn)
    }
}
