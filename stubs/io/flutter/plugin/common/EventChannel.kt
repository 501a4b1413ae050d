// Stand-in for Flutter's EventChannel: the Dart side's "listen" and "cancel" calls reach the
// stream handler, and what its sink sends goes back to the Dart side on the same channel.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { streamHandler ->
            object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    when (call.method) {
                        "listen" -> streamHandler.onListen(call.arguments, object : EventSink {
                            override fun success(event: Any?) = messenger.send(name, event)
                        })
                        "cancel" -> streamHandler.onCancel(call.arguments)
                        else -> return result.notImplemented()
                    }
                    result.success(null)
                }
            }
        })
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's sink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
