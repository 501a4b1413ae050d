/*
 * Exposes device location updates to Flutter through an event channel: attaching to the engine
 * builds the channel and a LocationStreamHandler and links them, while detaching unlinks them,
 * cancels the handler's updates and drops both references.
 */
package app.location

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class LocationPlugin: FlutterPlugin{

    private var channel : EventChannel? = null
    private var locationHandler: LocationStreamHandler? = null
    /**
     * Must run before stopListening, because that method dereferences both fields with !! and
     * expects them to be set.
     */
    fun startListening(messenger: BinaryMessenger, context : Context) {

        channel = EventChannel(messenger,"tinet/location")
        locationHandler= LocationStreamHandler(context)
        channel!!.setStreamHandler(locationHandler)
    }

    fun stopListening() {
        channel!!.setStreamHandler(null)
        locationHandler!!.onCancel(null)
        channel = null
        locationHandler = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        startListening(binding.binaryMessenger,binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
    }

}
