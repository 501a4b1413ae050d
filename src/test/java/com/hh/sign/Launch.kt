/*
 * Provides helpers the Robolectric tests share: launching MainActivity with its engine, building
 * location fixes, and giving the device a fixed Wi-Fi connection and Android ID.
 */
package com.hh.sign

import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.provider.Settings
import com.hh.sign.sign.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Starts MainActivity as Android does and gives the engine's messenger, where the Dart side calls. */
fun launch(): Pair<MainActivity, DartExecutor> {
    // setup runs the activity through create, start and resume so the engine exists;
    // flutterEngine!! throws if it does not.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to activity.flutterEngine!!.dartExecutor
}

/**
 * Stamps the fix with the current time; provider defaults to GPS, and tests pass NETWORK_PROVIDER
 * for network fixes.
 */
fun fix(longitude: Double, latitude: Double, provider: String = LocationManager.GPS_PROVIDER) =
    Location(provider).apply {
        this.longitude = longitude
        this.latitude = latitude
        time = System.currentTimeMillis()
    }

/** Connects the device to the Wi-Fi "office" (MAC 02:11:22:33:44:55) and gives it the Android ID "a1b2c3". */
fun connectDevice() {
    val app = RuntimeEnvironment.getApplication()
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID("office")
    shadowOf(info).setMacAddress("02:11:22:33:44:55")
    // The WifiManager shadow then reports this info as the current connection.
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
}
