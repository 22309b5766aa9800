// Stand-in for the Flutter embedding's BinaryMessenger: no message codec; it keeps the handlers that the
// channels register by name, and the Dart side (the example and the tests) calls them directly.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    /** The Dart side's call of a method on a method channel. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler on the calling thread. Flutter delivers calls on the platform
            // thread.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side's listening on an event channel; false when nothing streams there. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(arguments, sink);
        return handler != null;
    }

    /** The Dart side's cancelling of its listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    static <T> void register(Map<String, T> handlers, String name, T handler) {
        if (handler == null) handlers.remove(name); else handlers.put(name, handler);
    }
}
