package com.pellario.app

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: reads the calls file named by -Dcalls and plays it against MainActivity's engine.
 * A line is `CHANNEL METHOD {json arguments}`, `listen CHANNEL` or `wait MILLISECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val lines = File(System.getProperty("calls") ?: "example/calls.txt").readLines()
        DartSide().use { dart ->
            lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val parts = line.split(Regex("\\s+"), limit = 3)
                when (parts[0]) {
                    "wait" -> dart.pump(parts[1].toLong())
                    "listen" -> dart.listen(parts[1]) { println("event ${parts[1]}: $it") }
                    else -> {
                        val arguments = DartSide.fromJson(JSONObject(parts.getOrElse(2) { "{}" }))
                        @Suppress("UNCHECKED_CAST")
                        println("reply ${parts[0]} ${parts[1]}: ${dart.call(parts[0], parts[1], arguments as Map<String, Any?>)}")
                    }
                }
            }
        }
    }
}
