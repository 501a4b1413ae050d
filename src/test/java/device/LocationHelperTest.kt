/*
 * Tests LocationHelper's provider choice, geocoding and update registration on Robolectric's
 * LocationManager shadow. Recorder keeps every location passed to each callback, so a test can
 * count and compare deliveries. KnownAddresses replaces Geocoder for one test so its results are
 * fixed. The request test shows that a new callback takes over updates from the previous one.
 */
package device

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.hh.sign.fix
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched anew on each use; the shadow belongs to the application's service, so its settings
     * hold for the whole test.
     */
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Records found and changed locations in call order, nulls included.
     */
    private class Recorder : LocationHelper.LocationCallback {
        val found = mutableListOf<Location?>()
        val changed = mutableListOf<Location?>()

        override fun onLocationFound(location: Location?) {
            found += location
        }

        override fun onLocationChanged(location: Location?) {
            changed += location
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /** A geocoder whose every instance answers [addresses]. */
    @Implements(Geocoder::class)
    class KnownAddresses {
        /**
         * Shared by every Geocoder instance, so a test sets it before calling getAddress.
         */
        companion object {
            var addresses = listOf<Address>()
        }

        /**
         * Answers at most maxResults addresses, whatever the coordinates.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = addresses.take(maxResults)
    }

    @Test
    @Config(shadows = [KnownAddresses::class])
    fun getAddressGivesTheFirstAddressOrNull() {
        // Two addresses are offered and getAddress returns the first; for an empty list it returns
        // null.
        KnownAddresses.addresses = listOf(Address(Locale.CHINA).apply { locality = "南京" }, Address(Locale.CHINA))
        assertEquals("南京", LocationHelper.getAddress(app, 32.0, 118.75)!!.locality)
        KnownAddresses.addresses = emptyList()
        assertNull(LocationHelper.getAddress(app, 32.0, 118.75))
    }

    @Test
    fun lastKnownLocationComesFromTheBestEnabledProvider() {
        // GPS wins while it is enabled; once GPS is off, the network fix is used.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 2.0))
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(3.0, 4.0, LocationManager.NETWORK_PROVIDER))
        assertEquals(1.0, LocationHelper.getLastKnownLocation(app)!!.longitude, 0.0)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(3.0, LocationHelper.getLastKnownLocation(app)!!.longitude, 0.0)
    }

    @Test
    fun requestLocationHandsFixesToTheLatestCallback() {
        // A null callback is refused, and so is a request while both providers are off.
        assertFalse(LocationHelper.requestLocation(app, 1000, 0, null))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(LocationHelper.requestLocation(app, 1000, 0, Recorder()))

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 2.0))
        val first = Recorder()
        // The current last fix goes to onLocationFound at once.
        assertTrue(LocationHelper.requestLocation(app, 1000, 0, first))
        assertEquals(listOf(1.0), first.found.map { it!!.longitude })
        // Later fixes reach onLocationChanged after the looper is idled.
        location.simulateLocation(fix(5.0, 6.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5.0), first.changed.map { it!!.longitude })

        val second = Recorder()
        // A second request replaces the first callback: only second sees 7.0, and first keeps its
        // single change.
        assertTrue(LocationHelper.requestLocation(app, 1000, 0, second))
        location.simulateLocation(fix(7.0, 8.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(7.0), second.changed.map { it!!.longitude })
        assertEquals(1, first.changed.size)
    }
}
