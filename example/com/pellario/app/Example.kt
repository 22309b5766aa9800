package com.pellario.app

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: reads the calls file named by -Dcalls and plays it against MainActivity's engine.
 * A line is `CHANNEL METHOD {json arguments}`, `listen CHANNEL` or `wait MILLISECONDS`; `$name` in it stands for
 * the value under `name` in the most recent map reply that held it. After each line, the activities and services
 * that the app started or stopped are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // This relative path is read from the working directory when -Dcalls is not given.
        val lines = File(System.getProperty("calls") ?: "example/calls.txt").readLines()
        // Every key of every map reply lands here, so a later reply that repeats a key wins. A
        // `$name` never seen stays as written.
        val values = mutableMapOf<String, Any?>()
        DartSide().use { dart ->
            lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { written ->
                val line = Regex("\\$(\\w+)").replace(written) { name ->
                    if (name.groupValues[1] in values) "${values[name.groupValues[1]]}" else name.value
                }
                // The split stops at three parts, so spaces inside the JSON arguments survive:
                // `uplayer.downloads enqueue {"a": 1}` keeps `{"a": 1}` whole.
                val parts = line.split(Regex("\\s+"), limit = 3)
                when (parts[0]) {
                    "wait" -> dart.pump(parts[1].toLong())
                    "listen" -> dart.listen(parts[1]) { println("event ${parts[1]}: $it") }
                    else -> {
                        // A call line without arguments sends an empty map. Text that is not a
                        // JSON object throws and ends the run.
                        val arguments = DartSide.fromJson(JSONObject(parts.getOrElse(2) { "{}" }))
                        @Suppress("UNCHECKED_CAST")
                        val reply = dart.call(parts[0], parts[1], arguments as Map<String, Any?>)
                        (reply.value as? Map<*, *>)?.forEach { (key, value) -> values[key.toString()] = value }
                        println("reply ${parts[0]} ${parts[1]}: $reply")
                    }
                }
                // This runs after wait and listen lines too, so work that finishes while waiting
                // is reported.
                printHandedToSystem()
            }
        }
    }

    private fun printHandedToSystem() {
        val system = shadowOf(RuntimeEnvironment.getApplication())
        // Each next… call removes the intent it returns, so nothing is printed twice, and the
        // sequence ends at null.
        generateSequence { system.nextStartedActivity }.forEach { println("activity started: ${it.described()}") }
        generateSequence { system.nextStartedService }.forEach { println("service started: ${it.described()}") }
        generateSequence { system.nextStoppedService }.forEach { println("service stopped: ${it.described()}") }
    }

    private fun Intent.described() = listOfNotNull(
        action?.let { "action=$it" }, component?.let { "component=${it.className}" }, data?.let { "data=$it" },
        type?.let { "type=$it" }, "flags=0x${Integer.toHexString(flags)}",
        extras?.let { bundle -> "extras=${bundle.keySet().associateWith { bundle.get(it) }}" },
    ).joinToString(" ")
}
