// Stand-in for Flutter's plugin registry: add attaches the plugin to the engine at once.
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    fun add(plugin: FlutterPlugin) {
        // Re-adding attaches again; Flutter skips duplicates.
        plugin.onAttachedToEngine(binding)
    }
}
