/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package logging

import android.util.Log

/**
 * 描述:日志
 */
object Logger {
    fun log(message: String) {
        Log.d("ti-net", message)
    }
}
