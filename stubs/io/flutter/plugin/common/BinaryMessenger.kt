// Stand-in for Flutter's BinaryMessenger: messages pass as method calls, not encoded bytes.
package io.flutter.plugin.common

/**
 * Flutter's version also offers send with a reply callback.
 */
interface BinaryMessenger {
    /** Sets, or clears with null, the handler of the Dart side's messages on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends an event on [channel] to the Dart side. */
    fun send(channel: String, message: Any?)
}
