package com.hh.sign

import android.location.Location
import android.location.LocationManager
import com.hh.sign.sign.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric

/** Starts MainActivity as Android does and gives the engine's messenger, where the Dart side calls. */
fun launch(): Pair<MainActivity, DartExecutor> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to activity.flutterEngine!!.dartExecutor
}

fun fix(longitude: Double, latitude: Double, provider: String = LocationManager.GPS_PROVIDER) =
    Location(provider).apply {
        this.longitude = longitude
        this.latitude = latitude
        time = System.currentTimeMillis()
    }
