// Stand-in for Flutter's DartExecutor, the engine's messenger. It also plays the Dart side's part:
// invokeMethod calls a channel's handler and gives back its reply, listen and cancel drive an event
// channel and collect its events.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, (Any?) -> Unit>()

    /** What the Dart side gets back from a call. */
    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?, val details: Any?) : Reply()
        object NotImplemented : Reply() {
            override fun toString() = "NotImplemented"
        }
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        // Unlike Flutter's send, which takes encoded bytes bound for Dart, this calls the listen
        // callback at once, or drops the event.
        listeners[channel]?.invoke(message)
    }

    /** Returns the handler's reply, NotImplemented when no handler is set, or null when it sends none. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply? {
        val handler = handlers[channel] ?: return Reply.NotImplemented
        var reply: Reply? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply.Success(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply.Error(errorCode, errorMessage, errorDetails)
            }

            override fun notImplemented() {
                reply = Reply.NotImplemented
            }
        })
        // Replies given after onMethodCall returns are lost.
        return reply
    }

    fun listen(channel: String, onEvent: (Any?) -> Unit, arguments: Any? = null): Reply? {
        listeners[channel] = onEvent
        return invokeMethod(channel, "listen", arguments)
    }

    fun cancel(channel: String, arguments: Any? = null): Reply? {
        listeners.remove(channel)
        return invokeMethod(channel, "cancel", arguments)
    }
}
