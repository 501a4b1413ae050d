/*
 * Registers with the Flutter engine as a plugin whose attach and detach hooks do nothing.
 */
package background

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * 描述:后台插件，注册到引擎；它不开设通道
 */
class BackgroundPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
