/*
 * Turns coordinates and a tag into a JSON request body with device network details from
 * NetworkInfoHelper, typed by the JsonBody default media type.
 */
package request

import android.util.Log
import com.hh.sign.SignApplication
import device.NetworkInfoHelper
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 描述:请求体
 */

class SignBody(
    private val longitude: String,
    private val latitude: String,
    private val tag: String
) : JsonBody {

    fun buildBody(): RequestBody {
        val jsonObject = JSONObject()
        // A JSONException skips the remaining fields, and the body is still built from the fields
        // already put.
        try {
            jsonObject.put("longitude", longitude)
            jsonObject.put("latitude", latitude)
            jsonObject.put("ip", NetworkInfoHelper.getLocalIp())
            jsonObject.put("wifi", NetworkInfoHelper.getWifiSsid(SignApplication.instance))
            // The tag is joined directly to the MAC text, so "02:00:00:00:00:00" with tag "push"
            // gives "02:00:00:00:00:00push".
            jsonObject.put(
                "mac",
                NetworkInfoHelper.getWifiMacAddress(SignApplication.instance) + tag
            )
            jsonObject.put(
                "identification",
                NetworkInfoHelper.getAndroidId(SignApplication.instance)
            )
            Log.d("ti-net", "请求体：$jsonObject")
        } catch (e: JSONException) {
        }
        return RequestBody.create(mediaType(), jsonObject.toString())
    }

}
