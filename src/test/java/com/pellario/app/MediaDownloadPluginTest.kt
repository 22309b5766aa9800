/*
 * Exercises the downloads channel against the test server. It covers direct downloads with pause
 * and resume, HLS downloads with AES-128 decryption and merging, the task list and its events,
 * bulk controls, the concurrency limit, saved tasks after a restart, posters and the foreground
 * service. The helpers wrap channel calls, and every task is read back from list by its id.
 * Throttling the server body keeps a download running long enough to pause it or count it.
 */
package com.pellario.app

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MediaDownloadPluginTest : ChannelTest() {
    /**
     * 200,000 bytes in a pattern that repeats every 253 bytes, so a file resumed at the wrong
     * offset would not match it.
     */
    private val video = ByteArray(200_000) { (it % 253).toByte() }
    private val key = ByteArray(16) { (it * 3).toByte() }
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * All tasks share the media key and the name Show. The extra pairs come last, so one with a
     * default's name replaces that default.
     */
    private fun enqueue(episode: String, path: String, vararg extra: Pair<String, Any?>) =
        call(
            "uplayer.downloads", "enqueue", "mediaKey" to "show-1", "mediaName" to "Show", "episodeTitle" to episode,
            "lineName" to "line 1", "sourceUrl" to url(path), *extra,
        ).value as Map<*, *>

    @Suppress("UNCHECKED_CAST")
    private fun list() = call("uplayer.downloads", "list").value as List<Map<String, Any?>>

    private fun task(id: Any?) = list().first { it["id"] == id }

    private fun awaitState(id: Any?, state: String) = await { task(id)["state"] == state }

    /**
     * Each control call must answer true.
     */
    private fun control(method: String, id: Any? = null) = assertEquals(true, call("uplayer.downloads", method, "id" to id).value)

    private fun encrypt(plain: ByteArray, iv: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            .doFinal(plain)

    /**
     * Shared by the two resume tests. At 16,384 bytes per 100 ms the 200,000-byte file takes over
     * a second, so the pause lands mid-download. After 400 ms the task must still be paused. Then
     * the server switches its Range handling and stops throttling before resume.
     */
    private fun pauseAndResume(serverHonoursRange: Boolean) {
        files["/ep1.mp4"] = video
        bytesPer100Ms = 16_384
        val id = enqueue("Episode 1", "/ep1.mp4", "mediaKind" to "mp4")["id"]
        await { (task(id)["receivedBytes"] as Long) > 0 }
        control("pause", id)
        dart.pump(400)
        assertEquals("paused", task(id)["state"])
        honourRange = serverHonoursRange
        bytesPer100Ms = 0
        control("resume", id)
        awaitState(id, "completed")
        // Either way the file must equal the source. With Range the server sends only the rest;
        // without it, a full 200 body comes back.
        assertArrayEquals(video, File(task(id)["filePath"] as String).readBytes())
        assertEquals(video.size.toLong(), task(id)["totalBytes"])
        // The last request asked for an open range from a non-zero offset, so resume did not start
        // from zero.
        assertTrue(requests.last().getHeader("Range")!!.matches(Regex("bytes=[1-9][0-9]*-")))
    }

    @Test
    fun `a direct download resumes with Range from its partial file`() {
        pauseAndResume(serverHonoursRange = true)
        // Enqueuing the same episode again returns the existing task instead of adding a new one.
        val again = enqueue("Episode 1", "/ep1.mp4")
        assertEquals(list().single()["id"], again["id"])
        // A blank source URL is refused with DOWNLOAD_ERROR.
        assertEquals("DOWNLOAD_ERROR", call("uplayer.downloads", "enqueue", "sourceUrl" to " ").code)
    }

    @Test
    fun `a resumed download starts over when the server ignores Range`() {
        pauseAndResume(serverHonoursRange = false)
    }

    @Test
    fun `an HLS download takes the highest variant, decrypts with the key and IV and merges to ts`() {
        val iv = ByteArray(16) { it.toByte() }
        val plain = listOf(ByteArray(5_000) { 1 }, ByteArray(7_000) { 2 })
        // Two variants are offered, and only the 800,000-bandwidth one may be fetched, as the
        // check on /hls/low/ requests confirms.
        files["/hls/master.m3u8"] = """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000
            high/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=200000
            low/index.m3u8
        """.trimIndent().toByteArray()
        // The key URI starts with a slash, so it resolves against the server root, and the
        // explicit IV matches iv.
        files["/hls/high/index.m3u8"] = """
            #EXTM3U
            #EXT-X-KEY:METHOD=AES-128,URI="/keys/k.bin",IV=0x000102030405060708090a0b0c0d0e0f
            #EXTINF:4.0,
            a.ts
            #EXTINF:4.0,
            b.ts
            #EXT-X-ENDLIST
        """.trimIndent().toByteArray()
        files["/keys/k.bin"] = key
        files["/hls/high/a.ts"] = encrypt(plain[0], iv)
        files["/hls/high/b.ts"] = encrypt(plain[1], iv)
        val id = enqueue("Episode 2", "/hls/master.m3u8")["id"]
        awaitState(id, "completed")
        val merged = File(task(id)["filePath"] as String)
        assertEquals("merged.ts", merged.name)
        assertArrayEquals(plain[0] + plain[1], merged.readBytes())
        val offline = File(merged.parentFile, "offline.m3u8").readText()
        // The offline playlist names the segments seg_00000.ts and seg_00001.ts in playlist order,
        // keeping their EXTINF lines.
        assertTrue(offline.contains("#EXTINF:4.0,\nseg_00000.ts\n#EXTINF:4.0,\nseg_00001.ts\n#EXT-X-ENDLIST"))
        assertFalse(requests.any { it.path!!.startsWith("/hls/low/") })
        assertEquals("hls", task(id)["mediaKind"])
    }

    @Test
    fun `an HLS download with EXT-X-MAP and a sequence IV merges to mp4`() {
        // With no IV attribute, the segment's media sequence number (7 for the first) serves as a
        // 16-byte big-endian IV: fifteen zero bytes, then 7.
        val sequenceIv = ByteArray(16).also { it[15] = 7 }
        val plain = listOf(ByteArray(3_000) { 5 }, ByteArray(2_000) { 6 })
        files["/fmp4/index.m3u8"] = """
            #EXTM3U
            #EXT-X-MEDIA-SEQUENCE:7
            #EXT-X-MAP:URI="init.mp4"
            #EXT-X-KEY:METHOD=AES-128,URI="key.bin"
            #EXTINF:2.0,
            s1.m4s
            #EXT-X-KEY:METHOD=NONE
            #EXTINF:2.0,
            s2.m4s
        """.trimIndent().toByteArray()
        files["/fmp4/init.mp4"] = ByteArray(100) { 9 }
        files["/fmp4/key.bin"] = key
        files["/fmp4/s1.m4s"] = encrypt(plain[0], sequenceIv)
        // The key is reset to NONE before s2, so that segment is served unencrypted.
        files["/fmp4/s2.m4s"] = plain[1]
        val id = enqueue("Episode 3", "/fmp4/index.m3u8", "mediaKind" to "hls")["id"]
        awaitState(id, "completed")
        val merged = File(task(id)["filePath"] as String)
        assertEquals("merged.mp4", merged.name)
        // With EXT-X-MAP, the init section goes first and the result is an mp4 rather than a ts.
        assertArrayEquals(files["/fmp4/init.mp4"]!! + plain[0] + plain[1], merged.readBytes())
        assertTrue(File(merged.parentFile, "offline.m3u8").readText().contains("#EXT-X-MAP:URI=\"init.mp4\""))
    }

    @Test
    fun `list and events show the tasks newest first`() {
        val first = enqueue("Episode 1", "/missing-1.mp4")
        // Lets time pass, so the second task is created after the first.
        dart.pump(30)
        val second = enqueue("Episode 2", "/missing-2.mp4")
        assertEquals(listOf(second["id"], first["id"]), list().map { it["id"] })
        val events = mutableListOf<Any?>()
        dart.listen("uplayer.downloads/events") { events += it }
        await { events.isNotEmpty() }
        // The first event carries the whole task list, newest first.
        assertEquals(listOf(second["id"], first["id"]), (events.first() as List<*>).map { (it as Map<*, *>)["id"] })
        // A second activity listens and then cancels on the same channel, yet the first listener
        // must still get the update that holds the third task.
        DartSide().use { other ->
            other.listen("uplayer.downloads/events") { }
            other.cancel("uplayer.downloads/events")
            val third = enqueue("Episode 3", "/missing-3.mp4")["id"]
            await { (events.last() as List<*>).any { (it as Map<*, *>)["id"] == third } }
        }
    }

    @Test
    fun `pauseAll and resumeAll pause and finish every task`() {
        files["/ep1.mp4"] = video
        files["/ep2.mp4"] = video
        bytesPer100Ms = 16_384
        val ids = listOf(enqueue("Episode 1", "/ep1.mp4")["id"], enqueue("Episode 2", "/ep2.mp4")["id"])
        // Under the throttle both tasks run at once, so the default limit allows at least two.
        await { list().all { it["state"] == "downloading" } }
        control("pauseAll")
        // Checked without waiting: both tasks are paused by the time pauseAll replies.
        assertEquals(listOf("paused", "paused"), list().map { it["state"] })
        bytesPer100Ms = 0
        control("resumeAll")
        ids.forEach { awaitState(it, "completed") }
    }

    @Test
    fun `remove, clearCompleted and deleteAll drop tasks and their folders`() {
        files["/ep1.mp4"] = video
        files["/ep2.mp4"] = video
        val done = listOf(enqueue("Episode 1", "/ep1.mp4")["id"], enqueue("Episode 2", "/ep2.mp4")["id"])
        done.forEach { awaitState(it, "completed") }
        val folders = done.map { File(task(it)["filePath"] as String).parentFile!! }
        // The missing file makes this task fail, so clearCompleted leaves it in place.
        val pending = enqueue("Episode 3", "/missing.mp4")["id"]
        awaitState(pending, "failed")
        control("remove", done[0])
        assertFalse(folders[0].exists())
        control("clearCompleted")
        assertFalse(folders[1].exists())
        assertEquals(listOf(pending), list().map { it["id"] })
        control("deleteAll")
        assertEquals(emptyList<Any>(), list())
        // The media's folder remains but holds nothing.
        assertEquals(emptyList<String>(), File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "UPlayer/Show").list()!!.toList())
        assertEquals("DOWNLOAD_ERROR", call("uplayer.downloads", "pause", "id" to pending).code)
    }

    @Test
    fun `setConcurrency holds the limit and is saved`() {
        files["/ep1.mp4"] = video
        files["/ep2.mp4"] = video
        // At 8,192 bytes per 100 ms one file takes about 2.4 s, so the first task is still
        // downloading through the ten checks, which span about a second.
        bytesPer100Ms = 8_192
        assertEquals(true, call("uplayer.downloads", "setConcurrency", "value" to 1).value)
        enqueue("Episode 1", "/ep1.mp4")
        enqueue("Episode 2", "/ep2.mp4")
        await { list().any { it["state"] == "downloading" } }
        repeat(10) {
            assertEquals(1, list().count { it["state"] == "downloading" })
            dart.pump(100)
        }
        val preferences = app.getSharedPreferences("uplayer_media_downloads", Context.MODE_PRIVATE)
        assertEquals(1, preferences.getInt("concurrency", 0))
        call("uplayer.downloads", "setConcurrency", "value" to 50)
        // A value of 50 is saved as 8, the upper bound the plug-in keeps.
        assertEquals(8, preferences.getInt("concurrency", 0))
    }

    @Test
    fun `saved tasks come back on restart, downloading ones as queued`() {
        files["/ep1.mp4"] = video
        // A task in the form the tasks preference holds it, with only these fields set.
        fun saved(id: String, state: String, path: String) = JSONObject()
            .put("id", id).put("mediaKey", "show-1").put("mediaName", "Show").put("episodeTitle", id)
            .put("sourceUrl", url(path)).put("mediaKind", "mp4").put("state", state).put("createdAt", 1L)
        app.getSharedPreferences("uplayer_media_downloads", Context.MODE_PRIVATE).edit()
            .putString("tasks", JSONArray().put(saved("running", "downloading", "/ep1.mp4")).put(saved("held", "paused", "/ep1.mp4")).toString())
            .commit()
        // Closes the activity and drops the plug-in, so the next DartSide starts as a new process
        // would and reads the saved tasks.
        dart.close()
        resetDownloads()
        dart = DartSide()
        // The saved downloading task runs again to the end, while the paused one stays paused.
        awaitState("running", "completed")
        assertArrayEquals(video, File(task("running")["filePath"] as String).readBytes())
        assertEquals("paused", task("held")["state"])
    }

    @Test
    fun `the poster is saved once per title`() {
        files["/poster.jpg"] = ByteArray(1_000) { 4 }
        val first = enqueue("Episode 1", "/missing-1.mp4", "imageUrl" to url("/poster.jpg"))["id"]
        // localImagePath stays empty until the poster is saved.
        await { task(first)["localImagePath"] != "" }
        val second = enqueue("Episode 2", "/missing-2.mp4", "imageUrl" to url("/poster.jpg"))["id"]
        await { task(second)["localImagePath"] != "" }
        val poster = File(task(first)["localImagePath"] as String)
        assertEquals(poster.path, task(second)["localImagePath"])
        assertArrayEquals(files["/poster.jpg"], poster.readBytes())
        // The second task reuses the first one's file, so the poster was fetched only once.
        assertEquals(1, requests.count { it.path == "/poster.jpg" })
    }

    @Test
    fun `the foreground service runs while tasks are active`() {
        files["/ep1.mp4"] = video
        bytesPer100Ms = 32_768
        // Discards stops recorded before this test's task, so the final check sees only a stop
        // that follows completion.
        while (shadowOf(app).nextStoppedService != null) continue
        val id = enqueue("Episode 1", "/ep1.mp4")["id"]
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadForegroundService::class.java.name, started.component!!.className)
        // The started intent carries the active count, and running the service with it shows the
        // notification text built from a count of 1.
        val service = Robolectric.buildService(DownloadForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("1 个任务进行中", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)
        awaitState(id, "completed")
        // After completion no further start is pending, and a stop is recorded.
        await { shadowOf(app).peekNextStartedService() == null && shadowOf(app).nextStoppedService != null }
    }
}
