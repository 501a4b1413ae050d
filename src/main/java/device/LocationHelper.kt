/*
 * Wraps LocationManager for one-shot lookups and for continuous updates. requestLocation stores
 * the manager and the caller's callback in shared fields, reports any cached fix at once, and
 * registers a single LocationForwarder. That forwarder passes later updates to whatever callback
 * is stored at that moment. removeLocation unregisters it and clears the callback, so it has to
 * follow requestLocation to stop updates.
 */
package device

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import java.io.IOException
import java.util.Locale

/**
 * 描述:帮助类
 */
object LocationHelper {
    /**
     * Set by requestLocation and reused by removeLocation to unregister the forwarder.
     */
    private var locationManager: LocationManager? = null
    /**
     * Read by LocationForwarder on every update; it is null after removeLocation, which stops
     * forwarding.
     */
    private var callback: LocationCallback? = null
    private var listener: LocationForwarder? = null

    /**
     * 创建地址
     */
    @JvmStatic
    fun getAddress(context: Context, lat: Double, lng: Double): Address? {
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            // Asks for at most one result and returns it, or null when the geocoder finds nothing
            // or throws IOException.
            val addr = geocoder.getFromLocation(lat, lng, 1)
            if ((addr?.size ?: 0) > 0) {
                return addr!![0]
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * 是否开启位置服务
     */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either the network or the GPS provider is on; other providers are not
        // considered.
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

    /**
     * 获取标准
     */
    fun createCriteria(): Criteria {
        // Used with getBestProvider, which picks the enabled provider that best fits fine
        // accuracy, low power and speed, bearing and altitude support.
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.isSpeedRequired = true
        criteria.isCostAllowed = true
        criteria.isBearingRequired = true
        criteria.isAltitudeRequired = true
        criteria.powerRequirement = Criteria.POWER_LOW
        return criteria
    }

    /**
     * 获取最后位置信息
     */
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With enabledOnly true, provider is null when no provider is enabled, and there is then no
        // last location.
        val provider = locationManager.getBestProvider(createCriteria(), true) ?: return null
        return locationManager.getLastKnownLocation(provider)
    }

    @SuppressLint("MissingPermission")
    fun requestLocation(
        context: Context,
        interval: Long,
        distance: Long,
        locationCallback: LocationCallback?,
    ): Boolean {
        if (locationCallback == null) {
            return false
        }
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.callback = locationCallback
        if (!isLocationEnabled(context)) {
            return false
        }
        var provider = locationManager!!.getBestProvider(createCriteria(), true)
        var lastKnown = locationManager!!.getLastKnownLocation(provider!!)
        // Each provider with a cached fix overwrites the previous choice, so the last one in
        // allProviders order wins. For example, with gps then network both holding fixes, network
        // is used and also becomes the provider for the update request below.
        if (null == lastKnown) {
            //说明查询指定工作方式定位没有结果，需要查询所有方式
            for (i in locationManager!!.allProviders) {
                val providerLocation = locationManager!!.getLastKnownLocation(i)
                if (null != providerLocation) {
                    lastKnown = providerLocation
                    provider = i
                }
            }
        }
        if (lastKnown != null) {
            // The cached fix comes through onLocationFound, apart from live updates that arrive
            // through onLocationChanged.
            locationCallback.onLocationFound(lastKnown)
        }
        if (listener == null) {
            listener = LocationForwarder()
        }
        // The interval is in milliseconds and the distance is in metres, converted to a float as
        // LocationManager takes it.
        locationManager!!.requestLocationUpdates(provider!!, interval, distance.toFloat(), listener!!)
        return true
    }

    /**
     * 停止位置更新，同时放开回调
     */
    fun removeLocation() {
        if (listener != null) locationManager?.removeUpdates(listener!!)
        callback = null
    }


    /**
     * 位置回调
     */
    interface LocationCallback {
        fun onLocationFound(location: Location?)
        fun onLocationChanged(location: Location?)
        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
    }

    /**
     * Forwards only location changes and status updates to the stored callback; provider enable
     * and disable events are dropped.
     */
    private class LocationForwarder : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (callback != null) callback!!.onLocationChanged(location)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            if (callback != null) callback!!.onStatusChanged(provider, status, extras)
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }

    }
}
