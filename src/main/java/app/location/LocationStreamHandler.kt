/*
 * Turns LocationHelper callbacks into JSON strings pushed to a Flutter event sink. onListen stores
 * the sink and requests updates only when location is enabled, and both fix callbacks forward
 * non-null locations to sendLocation. onCancel asks LocationHelper to remove updates.
 */
package app.location

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import device.LocationHelper
import io.flutter.plugin.common.EventChannel
import org.json.JSONException
import org.json.JSONObject

class LocationStreamHandler(private val context: Context) :EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())


    /**
     * Builds a JSON object holding longitude and latitude, so a fix at 116.4, 39.9 is sent as
     * {"longitude":116.4,"latitude":39.9}.
     */
    private fun sendLocation(location: Location) {
        val json = JSONObject()
        try {
            json.put("longitude",location.longitude)
            json.put("latitude",location.latitude)
        } catch (e: JSONException) {
        }
        Log.e("ti-net","发送位置："+json)
        // Posting through the main-looper handler makes the sink run on the main thread, whichever
        // thread delivered the location.
        handler.post { eventSink!!.success(json.toString()) }
    }


    override fun onCancel(arguments: Any?) {
        LocationHelper.removeLocation()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {

        eventSink = events

        if (LocationHelper.isLocationEnabled(context)) {
            LocationHelper.requestLocation(context,1000,0,object: LocationHelper.LocationCallback {
                override fun onLocationFound(location: Location?) {

                    if (location != null) sendLocation(location)
                }

                override fun onLocationChanged(location: Location?) {

                    if (location != null) sendLocation(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                }
            })
        }

    }


}
