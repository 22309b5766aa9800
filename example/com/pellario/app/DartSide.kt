package com.pellario.app

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side under Robolectric: launches MainActivity, calls its engine's channels through the
 * messenger and lets the main looper (and the clock) run while it waits.
 */
class DartSide : AutoCloseable {
    /**
     * setup() drives the activity through create to resume, so the engine and its channels exist
     * before the first call.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger

    /** A method call's reply: its value, or an error code and message. */
    data class Reply(val value: Any?, val code: String? = null, val message: String? = null) {
        override fun toString() = if (code == null) "$value" else "error $code: $message"
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        // The reply can depend on work posted to the main looper, so it is awaited by running that
        // looper. No reply within 10 s fails with the channel and method.
        check(waitFor(10_000) { reply != null }) { "no reply to $channel $method" }
        return reply!!
    }

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        check(messenger.listen(channel, null) { onEvent(it) }) { "nothing streams on $channel" }
    }

    fun cancel(channel: String) = messenger.cancel(channel, null)

    /** Runs the main looper, advancing its clock with the real one, until the condition holds. */
    fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            // Each round gives worker threads at least 5 ms of real time, then runs whatever is
            // due in the next 10 ms of looper time.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return true
    }

    fun pump(ms: Long) {
        // The condition never holds, so this always runs the full time, and the false result is
        // dropped.
        waitFor(ms) { false }
    }

    override fun close() {
        // close can run twice, once from a test and again from @After, so the activity is torn
        // down only once.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** A JSON value as the Dart side's codec would hand it over: maps, lists and plain values. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            // org.json marks a JSON null with this sentinel, and it becomes a real null here.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
