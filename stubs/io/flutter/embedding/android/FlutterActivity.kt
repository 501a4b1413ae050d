// Stand-in for Flutter's FlutterActivity (the Flutter engine is not served): an Activity whose
// onCreate creates the engine, with only the members that the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, no configureFlutterEngine call or plugin registration
        // follows.
        flutterEngine = FlutterEngine(this)
    }

    fun getContext(): Context = this
}
