/*
 * Base for the channel tests. Before each test it drops any process-wide download plug-in, starts
 * a MockWebServer whose dispatcher calls serve, and then launches MainActivity through DartSide;
 * afterwards it undoes these steps in reverse. resetDownloads must run before DartSide so that the
 * new activity registers a fresh plug-in. Tests put response bodies into files by path, change
 * honourRange and bytesPer100Ms between steps, and inspect the recorded requests.
 */
package com.pellario.app

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity and a media server on 127.0.0.1 that serves [files], with Range and HEAD. */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTest {
    lateinit var dart: DartSide
    val server = MockWebServer()
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Written on the server's threads while the test thread reads it.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile var honourRange = true
    /**
     * Zero means an unthrottled body; 16_384 sends 16 KiB per 100 ms, which is about 160 KiB a
     * second.
     */
    @Volatile var bytesPer100Ms = 0L

    @Before
    fun startApp() {
        resetDownloads()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        dart = DartSide()
    }

    @After
    fun stopApp() {
        dart.close()
        resetDownloads()
        server.shutdown()
    }

    fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    fun call(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
        dart.call(channel, method, mapOf(*arguments))

    fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) =
        check(dart.waitFor(timeoutMs, condition)) { "timed out" }

    open fun serve(request: RecordedRequest): MockResponse {
        requests += request
        val path = request.path!!.substringBefore('?')
        val body = files[path] ?: return MockResponse().setResponseCode(404)
        // When honourRange is false, the header is ignored and the whole body comes back with 200.
        // For a 1,000-byte body, bytes=10-19 gives 206 with bytes 10-19/1000 and ten bytes, and
        // bytes=100- runs to index 999.
        val range = request.getHeader("Range")?.takeIf { honourRange }
            ?.let { Regex("bytes=(\\d+)-(\\d*)").find(it)?.groupValues }
        val from = range?.get(1)?.toInt() ?: 0
        val to = range?.get(2)?.toIntOrNull() ?: body.lastIndex
        val response = MockResponse().setResponseCode(if (range == null) 200 else 206)
            .setHeader("Content-Type", if (path.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "application/octet-stream")
            .setHeader("Accept-Ranges", "bytes")
        if (range != null) response.setHeader("Content-Range", "bytes $from-$to/${body.size}")
        // HEAD gets the headers with the length of the selected span, and no body.
        if (request.method == "HEAD") return response.setHeader("Content-Length", to + 1 - from)
        response.setBody(Buffer().write(body.copyOfRange(from, to + 1)))
        return if (bytesPer100Ms > 0) response.throttleBody(bytesPer100Ms, 100, TimeUnit.MILLISECONDS) else response
    }

    /** MediaDownloadPlugin is one per process: drop it, as a new process would start without it. */
    fun resetDownloads() {
        val field = MediaDownloadPlugin::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }
        // Shutting down both executors interrupts the old instance's work before the field is
        // cleared.
        field.get(null)?.let { plugin ->
            listOf("dispatcher", "workers").forEach {
                (MediaDownloadPlugin::class.java.getDeclaredField(it).apply { isAccessible = true }.get(plugin) as ExecutorService)
                    .shutdownNow()
            }
        }
        field.set(null, null)
    }
}
