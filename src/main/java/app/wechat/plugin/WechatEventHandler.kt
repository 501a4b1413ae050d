/*
 * Holds the sink of the "wechatResponse" event channel so events can be sent back to Dart. The
 * sink is set when the Dart side starts listening and cleared when it cancels, so it is null
 * outside that window.
 */
package app.wechat.plugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * 事件处理
 *
 *
 */
class WechatEventHandler {
    private var sink: EventSink? = null // 事件回调
    private var channel: EventChannel? = null

    private fun setSink(sink: EventSink?) {
        this.sink = sink
    }

    fun startListening(messenger: BinaryMessenger) {
        val eventChannel = EventChannel(messenger, "com.tinet.wechat/wechatResponse")
        // Dart's listen and cancel calls drive these callbacks.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                setSink(events)
            }

            override fun onCancel(arguments: Any?) {
                setSink(null)
            }
        })
        channel = eventChannel
    }

    fun stopListening() {
        // Removes the stream handler without clearing the stored sink.
        channel?.setStreamHandler(null)
    }
}
