/*
 * Registers four plug-ins and a method channel on the activity's Flutter engine, and answers the
 * proxy channel's urlFor from a MediaProxyServer that lives as long as the activity. Three plug-in
 * references and the proxy are kept so that cleanUpFlutterEngine can release them when the engine
 * is cleaned up.
 */
package com.pellario.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The launcher: registers the plug-ins on its engine and answers the proxy channel. */
class MainActivity : FlutterActivity() {
    private val proxy = MediaProxyServer()
    private var updatePlugin: UpdateDownloadPlugin? = null
    private var exoPlugin: LinPlayerExoPlugin? = null
    private var nativeCorePlugin: NativeCorePlayerPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        updatePlugin = UpdateDownloadPlugin.registerWith(flutterEngine, this)
        exoPlugin = LinPlayerExoPlugin.registerWith(flutterEngine, this)
        nativeCorePlugin = NativeCorePlayerPlugin.registerWith(flutterEngine, this)
        // The returned value is not kept, so nothing in this class disposes the download plug-in.
        MediaDownloadPlugin.registerWith(flutterEngine, this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "uplayer.proxy").setMethodCallHandler { call, result ->
            if (call.method != "urlFor") return@setMethodCallHandler result.notImplemented()
            try {
                // Missing arguments are passed as empty strings, not null.
                result.success(proxy.urlFor(call.argument<String>("url").orEmpty(), call.argument<String>("referer").orEmpty()))
            } catch (error: Exception) {
                // Failures reach Dart as PROXY_ERROR, and an exception without a message reports
                // its class name instead.
                result.error("PROXY_ERROR", error.message ?: error.javaClass.simpleName, null)
            }
        }
    }

    /**
     * Releases what configureFlutterEngine kept, before the superclass's own cleanup runs.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        updatePlugin?.dispose()
        exoPlugin?.disposeAll()
        nativeCorePlugin?.disposeAll()
        proxy.stop()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
