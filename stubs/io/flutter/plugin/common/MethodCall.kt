// Stand-in for Flutter's MethodCall: the method name and its arguments as the Dart side sent them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * JSONObject arguments throw here; Flutter reads them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
