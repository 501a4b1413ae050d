/*
 * Drives the launched app through its Dart-side messenger and prints what each powerflutter call
 * returns, so it asserts nothing and fails only if launch or a call throws.
 */
package start

import com.hh.sign.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does (the application from the manifest, then MainActivity) and, as
 * the Dart side, calls a few "powerflutter" methods and prints each reply. Run it with
 * `mvn test -Dtest=Start`; the test run does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val dart = launch().second
        for (method in listOf("hasPower", "wifiName", "idName")) {
            println("powerflutter.$method -> ${dart.invokeMethod("powerflutter", method)}")
        }
    }
}
