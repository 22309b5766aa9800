/*
 * Runs a background media download queue for Flutter. Method calls on one channel create, pause,
 * resume and remove tasks kept in a concurrent map. A scheduler thread starts queued tasks on a
 * worker pool, up to a configurable limit. Each worker either saves a single file, resuming it
 * with HTTP ranges, or fetches an HLS playlist, downloads and optionally decrypts every segment,
 * writes a local playlist and may join the segments into one file. Task fields and atomic flags
 * are shared by the channel thread, the scheduler and the workers. Each change is written to
 * shared preferences and sent as a full snapshot to every listening event sink on the main thread.
 * registerWith creates one instance per process and restores saved tasks before it wires each
 * engine's channels.
 */
package com.pellario.app

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so the companion's registerWith is the only way to get an instance,
 * and every engine shares one queue, one pool and one scheduler.
 */
class MediaDownloadPlugin private constructor(
    private val context: Context
) : MethodChannel.MethodCallHandler {
    /**
     * Keyed by the task's UUID string. The channel handlers, the scheduler and the workers all
     * read it at the same time. Removing an entry is what takes a task out of snapshots and out of
     * the saved list.
     */
    private val tasks = ConcurrentHashMap<String, Task>()
    /**
     * Each started download and each background poster fetch gets its own thread here. How many
     * downloads run at once is limited by dispatch, not by this pool.
     */
    private val workers =
        Executors.newCachedThreadPool()
    /**
     * Runs only dispatch. Because it has a single thread, two dispatch passes never overlap, so
     * the slot count is never computed twice at once.
     */
    private val dispatcher =
        Executors.newSingleThreadScheduledExecutor()
    /**
     * One client is shared by all requests. The 120-second read timeout applies to each socket
     * read, not to a whole transfer, so a long download does not time out while data keeps
     * arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Written by setConcurrency and restore and read by dispatch on the scheduler thread. Volatile
     * makes a new limit visible on the next tick. Both writers clamp it to the range 1 to 8.
     */
    @Volatile private var concurrency = 2
    /**
     * Holds one sink per engine that is listening. emit iterates the set on the main thread while
     * onListen and onCancel add and remove entries, and a concurrent key set allows that.
     */
    private val eventSinks =
        ConcurrentHashMap.newKeySet<EventChannel.EventSink>()
    /**
     * Used by emit to run sink calls on the main thread.
     */
    private val mainHandler =
        Handler(Looper.getMainLooper())

    /**
     * One handler per engine's event channel, each holding its own sink, so one engine cancelling
     * its stream leaves the others' streams running.
     */
    private fun streamHandler() =
        object : EventChannel.StreamHandler {
            private var eventSink:
                EventChannel.EventSink? = null

            override fun onListen(
                arguments: Any?,
                events: EventChannel.EventSink?
            ) {
                // Drops this handler's earlier sink first, so a second listen on the same channel
                // does not leave the old sink in the shared set.
                eventSink?.let { eventSinks.remove(it) }
                eventSink = events
                events?.let { eventSinks.add(it) }
                // Sends the current list at once, so a new listener does not wait for the next
                // change. emit goes to every sink, so the other engines also get a repeat
                // snapshot.
                emit()
            }

            override fun onCancel(arguments: Any?) {
                eventSink?.let { eventSinks.remove(it) }
                eventSink = null
            }
        }

    /**
     * The constructor runs this before registerWith calls restore, so the first tick may find an
     * empty map; later ticks pick up the restored tasks. Fixed delay means each tick starts 400 ms
     * after the previous dispatch returns.
     */
    init {
        dispatcher.scheduleWithFixedDelay(
            { dispatch() },
            0,
            400,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Runs on the platform thread. Any exception, including a failed require or an unknown task
     * id, is turned into a DOWNLOAD_ERROR result that carries the exception message.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        try {
            when (call.method) {
                "enqueue" -> {
                    // Random id. Its first 8 characters also become part of the task's directory
                    // name in taskDirectory.
                    val id =
                        UUID.randomUUID().toString()
                    val task =
                        Task(
                            id = id,
                            mediaKey =
                                call.argument<String>(
                                    "mediaKey"
                                ).orEmpty(),
                            mediaName =
                                call.argument<String>(
                                    "mediaName"
                                ).orEmpty(),
                            episodeTitle =
                                call.argument<String>(
                                    "episodeTitle"
                                ).orEmpty(),
                            lineName =
                                call.argument<String>(
                                    "lineName"
                                ).orEmpty(),
                            imageUrl =
                                call.argument<String>(
                                    "imageUrl"
                                ).orEmpty(),
                            sourceUrl =
                                call.argument<String>(
                                    "sourceUrl"
                                ).orEmpty(),
                            referer =
                                call.argument<String>(
                                    "referer"
                                ).orEmpty(),
                            headers =
                                stringMap(
                                    call.argument(
                                        "headers"
                                    )
                                ),
                            mediaKind =
                                call.argument<String>(
                                    "mediaKind"
                                ).orEmpty()
                                    .trim().lowercase()
                                    .ifBlank { "unknown" },
                            mergeMp4 = call.argument<Boolean>("mergeMp4") != false,
                            totalBytes = (call.argument<Number>("expectedTotalBytes")?.toLong() ?: 0L)
                                .coerceAtLeast(0L)
                        )
                    // Throws IllegalArgumentException, which the outer catch reports as an error.
                    // The task is never stored, so nothing is persisted for it. A missing
                    // mediaKind became "unknown", which makes download probe the URL. mergeMp4 is
                    // true unless Dart sends false explicitly. A negative expected size is raised
                    // to 0.
                    require(task.sourceUrl.isNotBlank()) {
                        "sourceUrl is required"
                    }
                    // Matching is on mediaKey, episodeTitle and lineName. A task in a failed or
                    // cancelled state does not match, so enqueuing that episode again adds a
                    // second task beside the old one. A queued, downloading, paused or completed
                    // match is returned as is, and its settings are kept.
                    val existing = tasks.values.firstOrNull { item ->
                        item.mediaKey == task.mediaKey &&
                            item.episodeTitle == task.episodeTitle &&
                            item.lineName == task.lineName &&
                            item.state in setOf("queued", "downloading", "paused", "completed")
                    }
                    if (existing != null) {
                        result.success(existing.toMap())
                        return
                    }
                    // Storing the task in the map is enough to schedule it: the next dispatch tick
                    // finds it in the "queued" state and starts it in creation order.
                    tasks[task.id] = task
                    persist()
                    emit()
                    result.success(task.toMap())
                    // Fetches the poster in the background so the list can show it before the
                    // download starts. download calls cachePoster again, which returns early once
                    // localImagePath is set.
                    workers.execute {
                        runCatching { cachePoster(task) }
                    }
                }

                "list" -> result.success(snapshot())
                "pause" -> {
                    // The flag makes a running worker throw PauseSignal at its next checkControl.
                    // The state is set to paused at once, whatever it was. running stays true
                    // until the worker exits, so the slot is held until then.
                    val item = task(call)
                    item.pauseRequested.set(true)
                    item.state = "paused"
                    persist(); emit(); result.success(true)
                }

                "resume" -> {
                    // Clears both flags and any error, then queues the task again from any state.
                    // dispatch starts it only after a previous worker has cleared running, and the
                    // download resumes from the files on disk.
                    val item = task(call)
                    item.pauseRequested.set(false)
                    item.cancelRequested.set(false)
                    item.error = ""
                    item.state = "queued"
                    persist(); emit(); result.success(true)
                }

                "remove" -> {
                    // Files are deleted too. A running worker stops at its next checkControl.
                    removeTask(task(call), true)
                    result.success(true)
                }

                "pauseAll" -> {
                    // Only queued and downloading tasks are paused. Paused, failed, completed and
                    // cancelled tasks keep their state.
                    tasks.values
                        .filter { it.state == "queued" || it.state == "downloading" }
                        .forEach {
                            it.pauseRequested.set(true)
                            it.state = "paused"
                        }
                    persist(); emit(); result.success(true)
                }

                "resumeAll" -> {
                    // Queues paused and failed tasks again. Cancelled and completed tasks are left
                    // as they are.
                    tasks.values
                        .filter { it.state == "paused" || it.state == "failed" }
                        .forEach {
                            it.pauseRequested.set(false)
                            it.cancelRequested.set(false)
                            it.error = ""
                            it.state = "queued"
                        }
                    persist(); emit(); result.success(true)
                }

                "setConcurrency" -> {
                    // A missing value gives 2, and the result is clamped: 20 becomes 8, and 0
                    // becomes 1. A lower limit stops no running task; it only holds back new
                    // starts until the running count drops below it.
                    concurrency =
                        (call.argument<Number>("value")?.toInt() ?: 2)
                            .coerceIn(1, 8)
                    // Saved in the same preferences file as the task list, and restore reads it
                    // back.
                    context
                        .getSharedPreferences(
                            "uplayer_media_downloads",
                            Context.MODE_PRIVATE
                        )
                        .edit()
                        .putInt(
                            "concurrency",
                            concurrency
                        )
                        .apply()
                    result.success(true)
                }

                "clearCompleted" -> {
                    // filter builds a separate list first, so removeTask changes the map only
                    // after the selection is done. Each removal persists and emits on its own.
                    tasks.values
                        .filter { it.state == "completed" }
                        .forEach { removeTask(it, true) }
                    result.success(true)
                }

                "deleteAll" -> {
                    // toList copies the values first for the same reason. Every task is cancelled
                    // and its directory deleted.
                    tasks.values.toList().forEach {
                        removeTask(it, true)
                    }
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            result.error(
                "DOWNLOAD_ERROR",
                e.message ?: e.javaClass.simpleName,
                null
            )
        }
    }

    /**
     * A missing id becomes an empty string, which matches no task, so a missing id and an unknown
     * id give the same error.
     */
    private fun task(call: MethodCall): Task {
        val taskId =
            call.argument<String>("id")
                .orEmpty()
        return tasks[taskId]
            ?: throw IllegalArgumentException(
                "Unknown download task"
            )
    }

    /**
     * Free slots are the limit minus the tasks whose running flag is set. For example, with
     * concurrency 3 and one task running, up to two queued tasks start, oldest first. The
     * foreground service is updated on every tick, even when no slot is free.
     */
    private fun dispatch() {
        var slots =
            concurrency -
                tasks.values.count {
                    it.running.get()
                }
        updateForegroundService()
        if (slots <= 0) return
        tasks.values
            .sortedBy { it.createdAt }
            .forEach { task ->
                if (slots <= 0) return
                // compareAndSet claims the task atomically. A task that was resumed while its old
                // worker is still winding down keeps running set, so it is not started a second
                // time.
                if (
                    task.state == "queued" &&
                    task.running.compareAndSet(
                        false,
                        true
                    )
                ) {
                    slots -= 1
                    // The finally block clears running even if download throws, which frees the
                    // slot for the next tick. The final persist and emit publish whatever state
                    // download left.
                    workers.execute {
                        try {
                            download(task)
                        } finally {
                            task.running.set(false)
                            persist(); emit()
                        }
                    }
                }
            }
    }

    /**
     * Fetches the poster first, and a poster failure never stops the download. State and error are
     * reset before the pause check below.
     */
    private fun download(task: Task) {
        runCatching { cachePoster(task) }
        task.state = "downloading"
        task.error = ""
        // A pause that came after dispatch picked the task, while the poster was fetched, stands:
        // the task stays paused and is not started.
        if (task.pauseRequested.get()) {
            task.state = "paused"
            return
        }
        // Publishes the downloading state before any network work on the media itself starts.
        persist(); emit()
        try {
            // HLS is chosen when the kind says so, when the URL mentions .m3u8, or when the kind
            // is unknown and a probe finds a playlist. The probe may also set mediaKind to mp4 or
            // webm, which downloadDirect then uses for the file extension.
            val kind = task.mediaKind.trim().lowercase()
            if (
                kind == "hls" ||
                    isHlsUrl(task.sourceUrl) ||
                    (
                        kind == "unknown" &&
                            detectHls(task)
                    )
            ) {
                task.mediaKind = "hls"
                downloadHls(task)
            } else {
                downloadDirect(task)
            }
            // The task completes only if no pause or cancel was requested. If a request came after
            // the last checkControl, the state the channel handler set, paused or deleted, is
            // kept.
            if (
                !task.pauseRequested.get() &&
                    !task.cancelRequested.get()
            ) {
                // An unknown or too-small total is raised to the bytes received. Received is then
                // set to the total, so progress shows 100%. For example, an HLS estimate of
                // 50,000,000 with 48,700,000 received ends with both at 50,000,000.
                if (task.totalBytes <= 0 || task.totalBytes < task.receivedBytes) {
                    task.totalBytes = task.receivedBytes
                }
                task.receivedBytes = task.totalBytes
                task.state = "completed"
                task.speedBytesPerSecond = 0.0
            }
        } catch (signal: PauseSignal) {
            task.state = "paused"
            task.speedBytesPerSecond = 0.0
        } catch (signal: CancelSignal) {
            task.state = "cancelled"
            task.speedBytesPerSecond = 0.0
        } catch (e: Throwable) {
            task.state = "failed"
            task.error =
                e.message ?: e.javaClass.simpleName
            task.speedBytesPerSecond = 0.0
        }
        persist(); emit()
    }

    /**
     * Cancel is checked first, so a task that is both removed and paused ends as cancelled. Every
     * transfer loop calls this between reads, so control requests take effect within one buffer.
     */
    private fun checkControl(task: Task) {
        if (task.cancelRequested.get()) {
            throw CancelSignal()
        }
        if (task.pauseRequested.get()) {
            throw PauseSignal()
        }
    }

    /**
     * Returns true only when the response looks like an HLS playlist, and any exception gives
     * false, so the direct path is tried next. Identity encoding asks for raw bytes, so the probed
     * bytes are the file's own.
     */
    private fun detectHls(task: Task): Boolean {
        return try {
            val request =
                requestBuilder(
                    task.sourceUrl,
                    task
                )
                    .header(
                        "Accept-Encoding",
                        "identity"
                    )
                    .header(
                        "Range",
                        "bytes=0-65535"
                    )
            // Asks only for the first 64 KiB.
            var initial =
                client.newCall(request.build()).execute()
            // Some servers reject the range probe; retry without it.
            if (
                initial.code in
                    setOf(
                        400,
                        403,
                        405,
                        416
                    )
            ) {
                initial.close()
                initial =
                    client.newCall(
                        request
                            .removeHeader("Range")
                            .build()
                    ).execute()
            }
            // use closes the response on every return path below.
            initial.use {
                response ->
                if (!response.isSuccessful) {
                    return false
                }
                val contentType =
                    response.header("Content-Type")
                        .orEmpty().lowercase()
                if (
                    "mpegurl" in contentType ||
                        "x-mpegurl" in contentType
                ) {
                    return true
                }
                // A video or mp4 content type means this is not HLS. The kind is recorded as webm
                // or mp4 for the file extension.
                if (
                    contentType.startsWith("video/") ||
                        "mp4" in contentType
                ) {
                    task.mediaKind =
                        if ("webm" in contentType) {
                            "webm"
                        } else {
                            "mp4"
                        }
                    return false
                }
                // A null body means the probe is inconclusive, and the task is treated as a direct
                // download.
                val body =
                    response.body ?: return false
                val probe =
                    ByteArrayOutputStream()
                body.byteStream().use {
                    val buffer = ByteArray(8 * 1024)
                    // Each read asks for at most the bytes still allowed, so at most 65,536 bytes
                    // are read even if the server ignored the range and sent the whole file.
                    var remaining = 64 * 1024
                    while (remaining > 0) {
                        val read =
                            it.read(
                                buffer,
                                0,
                                minOf(
                                    buffer.size,
                                    remaining
                                )
                            )
                        if (read < 0) break
                        probe.write(
                            buffer,
                            0,
                            read
                        )
                        remaining -= read
                    }
                }
                val playlist =
                    probe.toString(
                        Charsets.UTF_8.name()
                    )
                // Leading whitespace before the playlist tag is tolerated.
                if (
                    playlist.trimStart()
                        .startsWith("#EXTM3U")
                ) {
                    return true
                }
                val bytes = probe.toByteArray()
                if (bytes.size >= 12) {
                    // MP4 box type sits right after the 4-byte size field.
                    val boxType =
                        String(
                            bytes,
                            4,
                            minOf(
                                4,
                                bytes.size - 4
                            ),
                            Charsets.ISO_8859_1
                        )
                    if (
                        boxType in
                            setOf(
                                "ftyp",
                                "styp",
                                "moov",
                                "moof"
                            )
                    ) {
                        // The kind is set only for these box types; otherwise it stays unknown,
                        // and downloadDirect falls back to the mp4 extension.
                        task.mediaKind = "mp4"
                    }
                }
                false
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The extension comes from the URL when it names a known type. Otherwise the media kind
     * decides: webm, mov, or mp4 for every other kind.
     */
    private fun downloadDirect(task: Task) {
        val directory = taskDirectory(task)
        val ext = extension(task.sourceUrl)
            .ifBlank {
                when (
                    task.mediaKind.trim().lowercase()
                ) {
                    "webm" -> "webm"
                    "mov" -> "mov"
                    else -> "mp4"
                }
            }
        // The directory includes the task id, so two tasks for the same episode title never share
        // a file.
        val file = File(
            directory,
            "${safe(task.episodeTitle)}.$ext"
        )
        // The length of a partial file left by an earlier run is where the transfer resumes; it is
        // sent as an open-ended Range.
        var offset = if (file.exists()) file.length() else 0L
        val request =
            requestBuilder(task.sourceUrl, task)
        if (offset > 0) {
            request.header(
                "Range",
                "bytes=$offset-"
            )
        }
        client.newCall(request.build()).execute().use {
            response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "HTTP ${response.code}"
                )
            }
            // A server that ignores the range answers with the whole file instead of 206. The
            // partial file is deleted and writing starts again at 0, so old bytes are never
            // followed by a full copy.
            if (offset > 0 && response.code != 206) {
                file.delete()
                offset = 0
            }
            val body =
                response.body
                    ?: throw IllegalStateException(
                        "Empty response"
                    )
            // For example, a 206 with "bytes 1000-4999/5000" gives 5000. If no total can be found,
            // the total is still kept at least equal to the bytes already on disk.
            val responseTotal =
                responseTotalBytes(
                    statusCode = response.code,
                    contentRange = response.header("Content-Range"),
                    contentLength = body.contentLength(),
                    existingBytes = offset
                )
            if (responseTotal > 0) {
                task.totalBytes = responseTotal
            } else if (task.totalBytes < offset) {
                task.totalBytes = offset
            }
            // Progress restarts from what is really on disk, which may differ from the saved
            // receivedBytes.
            task.receivedBytes = offset
            persist(); emit()
            // "rw" creates the file again if it was deleted above. seek puts new bytes right after
            // the bytes kept from the earlier run.
            RandomAccessFile(file, "rw").use { output ->
                output.seek(offset)
                body.byteStream().use {
                    val buffer = ByteArray(256 * 1024)
                    var lastProgress = System.nanoTime()
                    var windowBytes = 0L
                    while (true) {
                        // A pause or cancel lands between reads and leaves the partial file on
                        // disk, so resume can continue from its length.
                        checkControl(task)
                        val read = it.read(buffer)
                        if (read < 0) break
                        output.write(
                            buffer,
                            0,
                            read
                        )
                        task.receivedBytes += read
                        windowBytes += read
                        val now = System.nanoTime()
                        // Speed is measured over windows of at least 0.6 s. For example, 1,200,000
                        // bytes in 0.6 s gives 2,000,000 bytes per second. Persisting and emitting
                        // only once per window limits preference writes and channel traffic.
                        val elapsed = (now - lastProgress) / 1_000_000_000.0
                        if (elapsed >= 0.6) {
                            task.speedBytesPerSecond = windowBytes / elapsed
                            lastProgress = now
                            windowBytes = 0L
                            persist(); emit()
                        }
                    }
                }
            }
        }
        // Set only after the whole body is written, so a paused or failed transfer leaves filePath
        // blank, and removeTask falls back to the task directory.
        task.filePath = file.absolutePath
    }

    /**
     * Reads the entry playlist and picks a variant. Segments already saved as nonempty files are
     * kept. The others are fetched in order, decrypted when a key applies, and saved as numbered
     * files next to a rewritten local playlist.
     */
    private fun downloadHls(task: Task) {
        val directory = taskDirectory(task)
        val entryPlaylist =
            fetchText(task.sourceUrl, task)
        val variant =
            chooseVariant(
                task.sourceUrl,
                entryPlaylist
            )
        // An entry playlist without variants is used as is, so it is not fetched twice.
        val playlist =
            if (variant == task.sourceUrl) {
                entryPlaylist
            } else {
                fetchText(variant, task)
            }
        // Segment, key and map URIs are resolved against the variant playlist's URL, not the entry
        // URL.
        val parsed =
            parseSegments(variant, playlist)
        val segments = parsed.second
        if (segments.isEmpty()) {
            throw IllegalStateException(
                "HLS playlist contains no segments"
            )
        }
        // The init section is saved once as init.mp4, and a nonempty copy from an earlier run is
        // reused on resume.
        val mapUrl = parsed.first
        val mapFile = mapUrl?.let {
            File(directory, "init.mp4")
                .also { file ->
                    if (
                        !file.exists() ||
                            file.length() == 0L
                    ) {
                        downloadSmall(
                            it,
                            task,
                            file
                        )
                    }
                }
        }
        val mapSize =
            (mapFile?.length() ?: 0L)
        // Sums the nonempty segment files from an earlier run. These count toward received bytes
        // and seed the running average that the size estimate uses.
        var existingSegmentBytes =
            segments.sumOf {
                val file =
                    File(directory, it.fileName)
                if (
                    file.exists() &&
                        file.length() > 0L
                ) {
                    file.length()
                } else {
                    0L
                }
            }
        var existingSegmentCount =
            segments.count { segment ->
                val file =
                    File(directory, segment.fileName)
                file.exists() &&
                    file.length() > 0L
            }
        task.receivedBytes =
            mapSize + existingSegmentBytes
        // Uses the sampled estimate unless it is no more than what is already on disk. Then it
        // scales the average saved segment instead. Example: init 1,000, ten saved segments
        // totalling 2,000,000, 100 segments: 1,000 + 200,000 × 100 = 20,001,000.
        task.totalBytes =
            estimateHlsTotal(
                task = task,
                segments = segments,
                initBytes = mapSize
            ).let { estimate ->
                if (
                    estimate <=
                        task.receivedBytes &&
                        existingSegmentCount > 0
                ) {
                    mapSize +
                        (
                            existingSegmentBytes /
                                existingSegmentCount
                                    .coerceAtLeast(1)
                            ) *
                            segments.size
                } else {
                    estimate
                }
            }.coerceAtLeast(task.receivedBytes)
        persist(); emit()
        // Segments are saved decrypted, so the local playlist has no key lines. Each entry gets
        // the source EXTINF line and the local file name, in playlist order.
        val offlineLines =
            mutableListOf(
                "#EXTM3U",
                "#EXT-X-VERSION:3",
                "#EXT-X-MEDIA-SEQUENCE:0"
            )
        if (mapFile != null) {
            offlineLines.add(
                "#EXT-X-MAP:URI=\"${mapFile.name}\""
            )
        }
        // Each key URI is fetched once per run, even when many segments share it.
        val keyCache =
            HashMap<String, ByteArray>()
        var speedBaseline = System.nanoTime()
        var speedBytes = 0L
        segments.forEachIndexed { index, segment ->
            checkControl(task)
            val target = File(
                directory,
                segment.fileName
            )
            // Only missing or empty segment files are fetched, which is how an interrupted
            // download resumes. A zero-length file is treated as missing.
            if (!target.exists() || target.length() == 0L) {
                var bytes =
                    fetchBytesStreaming(
                        url = segment.url,
                        task = task,
                        onExpectedLength = { expected ->
                            if (expected > 0L) {
                                // When the server gives a length, the total is estimated again
                                // with this segment counted. Example: three saved segments
                                // totalling 3,000,000 plus an expected 1,000,000 give an average
                                // of 1,000,000; with 50 segments and no init section the total
                                // becomes 50,000,000.
                                val completed = existingSegmentCount + 1
                                val average =
                                    (
                                        existingSegmentBytes + expected
                                        ) /
                                        completed.coerceAtLeast(1)
                                task.totalBytes =
                                    (
                                        mapSize +
                                            average * segments.size
                                        )
                                        .coerceAtLeast(task.receivedBytes)
                                persist()
                                emit()
                            }
                        }
                    ) { chunkBytes ->
                        task.receivedBytes += chunkBytes
                        speedBytes += chunkBytes
                        val now = System.nanoTime()
                        val elapsed =
                            (now - speedBaseline) /
                                1_000_000_000.0
                        if (elapsed >= 0.5) {
                            task.speedBytesPerSecond =
                                speedBytes / elapsed
                            speedBaseline = now
                            speedBytes = 0L
                            persist()
                            emit()
                        }
                    }
                // Decryption needs the whole segment, because AES-CBC with padding can only be
                // finished at the end of the payload, so the segment is fully buffered first.
                segment.keyUrl?.let { keyUrl ->
                    val key =
                        keyCache.getOrPut(keyUrl) {
                            fetchBytes(keyUrl, task)
                        }
                    bytes =
                        decryptAes128(
                            bytes,
                            key,
                            segment.ivHex,
                            segment.sequence
                        )
                }
                // The file is written only after the full fetch and decryption, so a pause in the
                // middle of a segment leaves no file, and that segment starts over on resume.
                target.outputStream().use {
                    it.write(bytes)
                }
                // The running average uses the decrypted sizes that were written to disk.
                existingSegmentBytes +=
                    bytes.size
                existingSegmentCount += 1
            }
            // Every segment, whether fetched now or already on disk, is listed, so the playlist
            // always covers the full sequence.
            offlineLines.add(
                segment.durationLine
            )
            offlineLines.add(
                target.name
            )
            // Refines the total after each segment from the running average, and never lets it
            // fall below what has been received.
            if (existingSegmentCount > 0) {
                val average =
                    existingSegmentBytes /
                        existingSegmentCount
                task.totalBytes =
                    (
                        mapSize +
                            average * segments.size
                        ).coerceAtLeast(
                        task.receivedBytes
                    )
            } else if (
                task.totalBytes <
                    task.receivedBytes
            ) {
                task.totalBytes =
                    task.receivedBytes
            }
            val now = System.nanoTime()
            val elapsed =
                (now - speedBaseline) /
                    1_000_000_000.0
            // The last segment always reports, so the final speed is published. The floor of 0.001
            // s avoids a division by zero when no time has passed.
            if (
                elapsed >= 0.5 ||
                    index == segments.lastIndex
            ) {
                task.speedBytesPerSecond =
                    speedBytes /
                        elapsed.coerceAtLeast(0.001)
                speedBaseline = now
                speedBytes = 0L
                persist(); emit()
            }
        }
        // Marks the playlist as complete, so players treat it as finished and do not reload it.
        offlineLines.add("#EXT-X-ENDLIST")
        val localPlaylist =
            File(directory, "offline.m3u8")
        localPlaylist.writeText(
            offlineLines.joinToString("\n")
        )
        // The playlist is the result unless a merge produces a nonempty file. If the merge fails,
        // the playlist path stays.
        task.filePath =
            localPlaylist.absolutePath
        if (task.mergeMp4) {
            mergeHls(
                directory = directory,
                initFile = mapFile,
                segments = segments
            )?.let {
                if (it.exists() && it.length() > 0L) {
                    task.filePath = it.absolutePath
                }
            }
        }
    }

    /**
     * Joins the files byte by byte: the init section first, then each segment in playlist order.
     * With no init section and no .m4s segments the output is merged.ts; otherwise it is
     * merged.mp4.
     */
    private fun mergeHls(
        directory: File,
        initFile: File?,
        segments: List<Segment>
    ): File? {
        val useTs =
            initFile == null &&
                segments.none {
                    it.fileName.endsWith(".m4s")
                }
        val output =
            File(
                directory,
                if (useTs) {
                    "merged.ts"
                } else {
                    "merged.mp4"
                }
            )
        // Any I/O failure, such as a segment file that is missing, turns into null, and the caller
        // then keeps the playlist path.
        return runCatching {
            output.outputStream().use { target ->
            initFile?.inputStream()?.use {
                it.copyTo(target)
            }
            segments.forEach { segment ->
                File(
                    directory,
                    segment.fileName
                ).inputStream().use {
                    it.copyTo(target)
                }
            }
            }
            output.takeIf {
                it.exists() && it.length() > 0L
            }
        }.getOrNull()
    }

    private fun decryptAes128(
        payload: ByteArray,
        key: ByteArray,
        ivHex: String?,
        sequence: Long
    ): ByteArray {
        // An explicit IV has a leading "0x" or "0X" removed and is left-padded to 32 hex digits,
        // so a shorter value such as "0x1" becomes 15 zero bytes followed by 0x01.
        val iv =
            if (
                ivHex.orEmpty().isNotBlank()
            ) {
                ivHex!!.removePrefix("0x").removePrefix("0X")
                    .padStart(32, '0')
                    .chunked(2)
                    .map {
                        // A non-hex IV throws NumberFormatException, and download's general catch
                        // marks the task failed.
                        it.toInt(16).toByte()
                    }
                    .toByteArray()
            } else {
                // Without an explicit IV, the media sequence number is used big-endian.
                ByteArray(16).also { bytes ->
                    var value = sequence
                    // Writes the lowest byte last and shifts right. Sequence 5 gives 15 zero bytes
                    // followed by 0x05. After eight shifts the Long is zero, so the first eight
                    // bytes stay zero.
                    var index = bytes.lastIndex
                    while (index >= 0) {
                        bytes[index] =
                            (value and 0xff)
                                .toByte()
                        value = value ushr 8
                        index -= 1
                    }
                }
            }
        val cipher =
            Cipher.getInstance(
                "AES/CBC/PKCS5Padding"
            )
        // copyOf(16) cuts a longer key to 16 bytes or pads a shorter one with zeros, so the key
        // spec always gets 128 bits.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(
                key.copyOf(16),
                "AES"
            ),
            IvParameterSpec(iv)
        )
        // PKCS5 padding is stripped here. A wrong key or IV usually throws a padding error, and
        // the task fails.
        return cipher.doFinal(payload)
    }

    /**
     * Sends HEAD to the first four segments and reads Content-Length; if that is 0 or missing, it
     * tries a one-byte range GET. Example: samples of 1,000,000 and 1,200,000, 40 segments and an
     * 800-byte init section give 800 + 1,100,000 × 40 = 44,000,800. With no samples, only the init
     * size is returned.
     */
    private fun estimateHlsTotal(
        task: Task,
        segments: List<Segment>,
        initBytes: Long
    ): Long {
        var sampled = 0L
        var sampleCount = 0
        segments.take(4).forEach { segment ->
            checkControl(task)
            val headSize =
                runCatching {
                    client.newCall(
                        requestBuilder(segment.url, task)
                            .head()
                            .build()
                    ).execute().use {
                        if (it.isSuccessful) {
                            it.header(
                                "Content-Length"
                            )
                                ?.toLongOrNull()
                                ?: 0L
                        } else {
                            0L
                        }
                    }
                }.getOrElse { return@forEach }
                .takeIf { it > 0 }
                ?: runCatching {
                    client.newCall(
                        requestBuilder(segment.url, task)
                            .header(
                                "Accept-Encoding",
                                "identity"
                            )
                            .header(
                                "Range",
                                "bytes=0-0"
                            )
                            .build()
                    ).execute().use {
                        if (!it.isSuccessful) {
                            0L
                        } else {
                            // With a 206, the total comes from Content-Range. A server that
                            // answers 200 instead reports the full size through Content-Length.
                            responseTotalBytes(
                                statusCode = it.code,
                                contentRange = it.header("Content-Range"),
                                contentLength = it.body?.contentLength() ?: 0L,
                                existingBytes = 0L
                            )
                        }
                    }
                }.getOrDefault(0L)
            if (headSize > 0) {
                sampled += headSize
                sampleCount += 1
            }
        }
        if (sampleCount == 0) {
            return initBytes
        }
        return initBytes +
            (sampled / sampleCount) *
            segments.size
    }

    /**
     * Buffers the whole response in memory and returns it. onExpectedLength is called once, with
     * the Content-Length or 0 when it is unknown. onChunk is called after each read.
     */
    private fun fetchBytesStreaming(
        url: String,
        task: Task,
        onExpectedLength: (Long) -> Unit = {},
        onChunk: (Int) -> Unit
    ): ByteArray = client.newCall(
        requestBuilder(url, task).build()
    ).execute().use { response ->
        if (!response.isSuccessful) {
            throw IllegalStateException(
                "HTTP ${response.code}: $url"
            )
        }
        val body =
            response.body
                ?: throw IllegalStateException(
                    "Empty response"
                )
        onExpectedLength(
            body.contentLength().coerceAtLeast(0L)
        )
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                // Checks before each read of up to 128 KiB, so a pause inside a large segment is
                // noticed quickly.
                checkControl(task)
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                output.write(buffer, 0, read)
                onChunk(read)
            }
        }
        output.toByteArray()
    }

    /**
     * Prefers the total after the slash in Content-Range: "bytes 0-0/5000" gives 5000. Without
     * one, a 206 adds the body length to the bytes already held, so 1,000 plus 4,000 gives 5,000.
     * A 200 gives the body length, and an unknown length gives 0.
     */
    private fun responseTotalBytes(
        statusCode: Int,
        contentRange: String?,
        contentLength: Long,
        existingBytes: Long
    ): Long {
        val rangeTotal =
            contentRange
                ?.substringAfterLast('/', "")
                ?.trim()
                ?.takeIf { it != "*" }
                ?.toLongOrNull()
        if (rangeTotal != null && rangeTotal > 0) {
            return rangeTotal
        }
        if (contentLength <= 0) {
            return 0L
        }
        if (statusCode == 206) {
            return existingBytes + contentLength
        }
        return contentLength
    }

    /**
     * A playlist without variant tags is returned unchanged. Otherwise the variant with the
     * highest BANDWIDTH wins. Because of >=, a tie goes to the later one, and a variant with no
     * bandwidth, counted as 0, still beats the starting value of -1.
     */
    private fun chooseVariant(
        manifestUrl: String,
        playlist: String
    ): String {
        if (
            !playlist.contains(
                "#EXT-X-STREAM-INF"
            )
        ) {
            return manifestUrl
        }
        val lines = playlist.lines()
        var bestBandwidth = -1L
        var bestUrl: String? = null
        lines.forEachIndexed { index, line ->
            val trimmed = line.trim()
            if (!trimmed.startsWith("#EXT-X-STREAM-INF")) {
                return@forEachIndexed
            }
            val bandwidth =
                Regex("BANDWIDTH=(\\d+)")
                    .find(trimmed)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toLongOrNull()
                    ?: 0L
            // The variant URI is the next line that is neither blank nor a comment, as the
            // playlist format places it.
            val variant =
                lines.drop(index + 1).firstOrNull {
                    it.trim().isNotEmpty() &&
                        !it.trim().startsWith("#")
                }?.trim()
            if (
                variant != null &&
                    bandwidth >= bestBandwidth
            ) {
                bestBandwidth = bandwidth
                bestUrl =
                    resolve(
                        manifestUrl,
                        variant
                    )
            }
        }
        return bestUrl ?: manifestUrl
    }

    /**
     * Returns the init URI and the segments. Each EXTINF, key and IV applies to the next URI line;
     * the key stays in force until the next KEY tag, and METHOD=NONE clears it. A segment without
     * an EXTINF gets "#EXTINF:0,".
     */
    private fun parseSegments(
        manifestUrl: String,
        playlist: String
    ): Pair<String?, List<Segment>> {
        val lines = playlist.lines()
        val segments = mutableListOf<Segment>()
        var mapUrl: String? = null
        var currentKeyUrl: String? = null
        var currentIvHex: String? = null
        // Each segment's sequence is this base plus its index. decryptAes128 uses it for the IV
        // when the key line gives none.
        val baseSequence =
            lines.firstOrNull {
                it.trim().startsWith(
                    "#EXT-X-MEDIA-SEQUENCE:"
                )
            }
                ?.substringAfter(':')
                ?.trim()
                ?.toLongOrNull()
                ?: 0L
        var sequence = 0L
        var pendingDuration =
            "#EXTINF:0,"
        lines.forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF:") ->
                    pendingDuration = line
                line.startsWith(
                    "#EXT-X-MAP:"
                ) -> {
                    val value =
                        Regex("URI=\"([^\"]+)\"")
                            .find(line)
                            ?.groupValues
                            ?.getOrNull(1)
                    if (!value.isNullOrBlank()) {
                        mapUrl =
                            resolve(
                                manifestUrl,
                                value
                            )
                    }
                }
                line.startsWith(
                    "#EXT-X-KEY:"
                ) -> {
                    if (
                        line.contains(
                            "METHOD=NONE"
                        )
                    ) {
                        currentKeyUrl = null
                        currentIvHex = null
                    } else {
                        currentKeyUrl =
                            Regex("URI=\"([^\"]+)\"")
                                .find(line)
                                ?.groupValues
                                ?.getOrNull(1)
                                ?.let {
                                    resolve(
                                        manifestUrl,
                                        it
                                    )
                                }
                        // Captures everything up to the next comma, including any leading 0x,
                        // which decryptAes128 removes.
                        currentIvHex =
                            Regex("IV=([^,]+)")
                                .find(line)
                                ?.groupValues
                                ?.getOrNull(1)
                    }
                }
                line.isNotEmpty() &&
                    !line.startsWith("#") -> {
                    val target = resolve(
                        manifestUrl,
                        line
                    )
                    // The extension comes from the URI if it names a known type. Otherwise it is
                    // ts, or m4s once a map tag has appeared; mergeHls uses this to pick its
                    // output type.
                    val ext =
                        extension(line).ifBlank {
                            if (mapUrl == null) {
                                "ts"
                            } else {
                                "m4s"
                            }
                        }
                    // Zero-padded names sort in playlist order: index 12 becomes seg_00012.ts.
                    segments +=
                        Segment(
                            url = target,
                            durationLine =
                                pendingDuration,
                            fileName = "seg_${
                                segments.size.toString()
                                    .padStart(5, '0')
                            }.$ext",
                            keyUrl = currentKeyUrl,
                            ivHex = currentIvHex,
                            sequence =
                                baseSequence + sequence
                        )
                    sequence += 1
                    pendingDuration =
                        "#EXTINF:0,"
                }
            }
        }
        return mapUrl to segments
    }

    private fun fetchText(
        url: String,
        task: Task
    ): String = String(
        fetchBytes(url, task),
        Charsets.UTF_8
    )

    /**
     * Reads the whole body into memory with no pause checks, so it is used only for playlists,
     * keys and the init section. A non-2xx status throws with the code and URL.
     */
    private fun fetchBytes(
        url: String,
        task: Task
    ): ByteArray {
        val request =
            requestBuilder(url, task).build()
        client.newCall(request).execute()
            .use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException(
                        "HTTP ${response.code}: $url"
                    )
                }
                return response.body?.bytes()
                    ?: throw IllegalStateException(
                        "Empty response"
                    )
            }
    }

    private fun downloadSmall(
        url: String,
        task: Task,
        file: File
    ) {
        file.writeBytes(
            fetchBytes(url, task)
        )
    }

    /**
     * Returns early if there is no image or a path is already stored. Posters are kept per media
     * name, so episodes of the same media share one file, and a later task reuses it without
     * fetching. Custom headers are not sent. A failed or empty response leaves no path. Exceptions
     * reach the caller's runCatching.
     */
    private fun cachePoster(task: Task) {
        if (
            task.imageUrl.isBlank() ||
                task.localImagePath.isNotBlank()
        ) {
            return
        }
        val root =
            context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            ) ?: File(
                context.filesDir,
                "posters"
            )
        val directory = File(
            root,
            "UPlayer/${safe(task.mediaName)}"
        )
        directory.mkdirs()
        val ext =
            extension(task.imageUrl)
                .ifBlank { "jpg" }
        val file = File(
            directory,
            "poster.$ext"
        )
        if (!file.exists() || file.length() == 0L) {
            val request =
                Request.Builder()
                    .url(task.imageUrl)
                    .header(
                        "User-Agent",
                        defaultUserAgent()
                    )
            if (task.referer.isNotBlank()) {
                request.header(
                    "Referer",
                    task.referer
                )
            }
            client.newCall(request.build())
                .execute()
                .use {
                    if (it.isSuccessful) {
                        val bytes =
                            it.body?.bytes()
                        if (bytes?.isNotEmpty() == true) {
                            file.writeBytes(bytes)
                        }
                    }
                }
        }
        if (file.exists() && file.length() > 0L) {
            task.localImagePath =
                file.absolutePath
            persist(); emit()
        }
    }

    /**
     * Uses external storage when available and otherwise internal files. The folder is media name,
     * then episode title plus the first 8 id characters, so each task gets its own directory. It
     * is created on every call.
     */
    private fun taskDirectory(
        task: Task
    ): File {
        val root =
            context.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            ) ?: File(
                context.filesDir,
                "downloads"
            )
        return File(
            root,
            "UPlayer/${safe(task.mediaName)}/" +
                "${safe(task.episodeTitle)}_" +
                task.id.take(8)
        ).also { it.mkdirs() }
    }

    private fun removeTask(
        task: Task,
        deleteFiles: Boolean
    ) {
        // The flag makes a running worker throw CancelSignal at its next check. The task leaves
        // the map at once, so snapshots drop it, and the worker's later persist does not save it
        // again, because persist only walks the map.
        task.cancelRequested.set(true)
        task.state = "deleted"
        tasks.remove(task.id)
        if (deleteFiles) {
            // filePath always lies directly in the task directory, so deleting its parent removes
            // the playlist, segments, init and merged file together. Before filePath is set, the
            // task directory itself holds the partial file or segments.
            (task.filePath.takeIf { it.isNotBlank() }?.let { File(it).parentFile }
                ?: taskDirectory(task))
                .deleteRecursively()
        }
        persist(); emit()
    }

    /**
     * Called once, inside registerWith's lock, before any channel is wired. Running flags start
     * false, so every restored task is free to be dispatched.
     */
    private fun restore() {
        val preferences =
            context.getSharedPreferences(
                "uplayer_media_downloads",
                Context.MODE_PRIVATE
            )
        concurrency =
            preferences.getInt(
                "concurrency",
                2
            ).coerceIn(1, 8)
        // A malformed saved list keeps only the tasks read before the error.
        try {
            val array =
                JSONArray(
                    preferences.getString(
                        "tasks",
                        "[]"
                    ) ?: "[]"
                )
            for (index in 0 until array.length()) {
                val value = array.getJSONObject(index)
                val restored = Task(
                    id = value.optString("id"),
                    mediaKey =
                        value.optString("mediaKey"),
                    mediaName =
                        value.optString("mediaName"),
                    episodeTitle =
                        value.optString("episodeTitle"),
                    lineName =
                        value.optString("lineName"),
                    imageUrl =
                        value.optString("imageUrl"),
                    localImagePath =
                        value.optString(
                            "localImagePath"
                        ),
                    sourceUrl =
                        value.optString("sourceUrl"),
                    referer =
                        value.optString("referer"),
                    headers =
                        jsonStringMap(
                            value.optJSONObject(
                                "headers"
                            )
                        ),
                    mediaKind =
                        value.optString(
                            "mediaKind",
                            "unknown"
                        ).trim().lowercase()
                            .ifBlank {
                                "unknown"
                            },
                    mergeMp4 =
                        value.optBoolean(
                            "mergeMp4",
                            true
                        ),
                    state =
                        value.optString(
                            "state",
                            "queued"
                        ).let {
                            // An interrupted download becomes queued, so dispatch restarts it, and
                            // it resumes from the files on disk. Other states are kept.
                            if (
                                it == "downloading" ||
                                it == "queued"
                            ) {
                                "queued"
                            } else {
                                it
                            }
                        },
                    receivedBytes =
                        value.optLong(
                            "receivedBytes"
                        ),
                    totalBytes =
                        value.optLong(
                            "totalBytes"
                        ),
                    filePath =
                        value.optString("filePath"),
                    error =
                        value.optString("error"),
                    createdAt =
                        value.optLong(
                            "createdAt",
                            System.currentTimeMillis()
                        )
                )
                // Entries without an id, and deleted entries, are dropped.
                if (
                    restored.id.isNotBlank() &&
                    restored.state != "deleted"
                ) {
                    tasks[restored.id] = restored
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Synchronized, so threads that persist at the same time build and submit whole lists one
     * after another. apply writes to disk in the background. The full list, oldest first, is
     * rewritten on every call.
     */
    @Synchronized
    private fun persist() {
        val array = JSONArray()
        tasks.values.sortedBy { it.createdAt }
            .forEach { array.put(it.toJson()) }
        context
            .getSharedPreferences(
                "uplayer_media_downloads",
                Context.MODE_PRIVATE
            )
            .edit()
            .putString(
                "tasks",
                array.toString()
            )
            .apply()
    }

    /**
     * Newest first, which is the order the Dart side receives in list results and events.
     */
    private fun snapshot():
        List<Map<String, Any?>> =
        tasks.values
            .sortedByDescending { it.createdAt }
            .map { it.toMap() }

    /**
     * A paused or deleted task whose worker is still running also counts, until running is
     * cleared.
     */
    private fun updateForegroundService() {
        val activeCount =
            tasks.values.count {
                it.state == "queued" ||
                    it.state == "downloading" ||
                    it.running.get()
            }
        DownloadForegroundService.update(
            context,
            activeCount
        )
    }

    /**
     * The snapshot is built on the calling thread. The Flutter event sinks are only called on the
     * main thread, so delivery is posted to the main looper. Errors from a closed sink are
     * dropped.
     */
    private fun emit() {
        updateForegroundService()
        val snapshot = snapshot()
        mainHandler.post {
            eventSinks.forEach {
                runCatching { it.success(snapshot) }
            }
        }
    }

    /**
     * Converts the headers sent from Dart. Keys and values are turned into strings and trimmed,
     * entries with an empty key or value are dropped, and insertion order is kept.
     */
    private fun stringMap(
        value: Map<*, *>?
    ): Map<String, String> {
        val output = LinkedHashMap<String, String>()
        value?.forEach { (key, value) ->
            val name = key?.toString()?.trim().orEmpty()
            val text =
                value?.toString()?.trim().orEmpty()
            if (name.isNotEmpty() && text.isNotEmpty()) {
                output[name] = text
            }
        }
        return output
    }

    /**
     * Same filtering as stringMap, applied to headers read back from saved JSON.
     */
    private fun jsonStringMap(
        value: JSONObject?
    ): Map<String, String> {
        val output = LinkedHashMap<String, String>()
        val keys = value?.keys() ?: return output
        while (keys.hasNext()) {
            val key = keys.next()
            val text = value.optString(key, "").trim()
            if (key.isNotBlank() && text.isNotEmpty()) {
                output[key] = text
            }
        }
        return output
    }

    /**
     * Adds each custom header except host, content-length, connection and range. Range is dropped,
     * so only the resume and probe ranges set by callers are sent. A name or value that OkHttp
     * rejects is skipped through runCatching. header() replaces earlier values, so the last
     * duplicate wins.
     */
    private fun requestBuilder(
        url: String,
        task: Task
    ): Request.Builder {
        val request = Request.Builder().url(url)
        var hasUserAgent = false
        var hasReferer = false
        task.headers.forEach { (name, value) ->
            val normalized = name.trim().lowercase()
            if (
                value.isBlank() ||
                normalized in setOf(
                    "host",
                    "content-length",
                    "connection",
                    "range"
                )
            ) {
                return@forEach
            }
            runCatching {
                request.header(name, value)
                if (normalized == "user-agent") {
                    hasUserAgent = true
                }
                if (normalized == "referer") {
                    hasReferer = true
                }
            }
        }
        // A default User-Agent is added only when the custom headers gave none.
        if (!hasUserAgent) {
            request.header(
                "User-Agent",
                defaultUserAgent()
            )
        }
        // task.referer is used only when the custom headers did not set a Referer.
        if (!hasReferer && task.referer.isNotBlank()) {
            request.header(
                "Referer",
                task.referer
            )
        }
        return request
    }

    private fun defaultUserAgent(): String =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "Chrome/131 Mobile Safari/537.36"

    private fun resolve(
        base: String,
        child: String
    ): String =
        URI(base).resolve(child).toString()

    /**
     * Decodes the URL first, so an encoded .m3u8 inside a query value also matches. A match
     * anywhere in the URL counts.
     */
    private fun isHlsUrl(url: String): Boolean {
        val value =
            runCatching {
                URLDecoder.decode(
                    url,
                    "UTF-8"
                )
            }.getOrDefault(url).lowercase()
        return ".m3u8" in value ||
            "application/vnd.apple.mpegurl" in
            value
    }

    private fun extension(
        url: String
    ): String {
        val decoded =
            runCatching {
                URLDecoder.decode(
                    url,
                    "UTF-8"
                )
            }.getOrDefault(url)
        // A filename-like query parameter is tried first: "...?file=ep1.MKV&x=1" gives "mkv".
        val queryName =
            Regex(
                "(?:filename|file|name|download)=([^&#]+)",
                RegexOption.IGNORE_CASE
            ).find(decoded)
                ?.groupValues
                ?.getOrNull(1)
                ?.substringBefore('&')
        queryName
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?.takeIf { it in KNOWN_EXTENSIONS }
            ?.let { return it }
        // Otherwise the last dot in the part before '?' is used. An extension that is not in the
        // known list gives an empty string.
        return decoded
            .substringBefore('?')
            .substringAfterLast('.', "")
            .lowercase()
            .takeIf { it in KNOWN_EXTENSIONS }
            .orEmpty()
    }

    /**
     * A blank value becomes "unknown". Path separators and other characters that are invalid in
     * file names become underscores, and the result is cut to 80 characters.
     */
    private fun safe(value: String): String =
        value.ifBlank { "unknown" }
            .replace(
                Regex("[\\\\/:*?\"<>|]"),
                "_"
            )
            .take(80)

    /**
     * Control-flow exceptions thrown by checkControl and caught in download to set paused or
     * cancelled.
     */
    private class PauseSignal :
        RuntimeException()

    private class CancelSignal :
        RuntimeException()

    /**
     * durationLine keeps the source EXTINF text so it can be copied into the local playlist.
     * sequence is used for the IV when ivHex is absent.
     */
    private data class Segment(
        val url: String,
        val durationLine: String,
        val fileName: String,
        val keyUrl: String? = null,
        val ivHex: String? = null,
        val sequence: Long = 0L
    )

    /**
     * The map holds tasks by id. Workers and channel handlers change the var fields in place.
     * createdAt orders dispatch, persistence and snapshots.
     */
    private data class Task(
        val id: String,
        val mediaKey: String,
        val mediaName: String,
        val episodeTitle: String,
        val lineName: String,
        val imageUrl: String,
        var localImagePath: String = "",
        val sourceUrl: String,
        val referer: String,
        val headers: Map<String, String> =
            emptyMap(),
        var mediaKind: String = "unknown",
        val mergeMp4: Boolean,
        var state: String = "queued",
        var receivedBytes: Long = 0,
        var totalBytes: Long = 0,
        var speedBytesPerSecond: Double = 0.0,
        var filePath: String = "",
        var error: String = "",
        var createdAt: Long =
            System.currentTimeMillis()
    ) {
        // The three flags are not saved or sent to Dart. After a restore they all start false, and
        // running marks a task whose worker holds a dispatch slot.
        val pauseRequested =
            AtomicBoolean(false)
        val cancelRequested =
            AtomicBoolean(false)
        val running = AtomicBoolean(false)

        // Everything here is saved. restore reads every field except speedBytesPerSecond, which
        // starts at 0 again.
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("id", id)
                put("mediaKey", mediaKey)
                put("mediaName", mediaName)
                put(
                    "episodeTitle",
                    episodeTitle
                )
                put("lineName", lineName)
                put("imageUrl", imageUrl)
                put(
                    "localImagePath",
                    localImagePath
                )
                put("sourceUrl", sourceUrl)
                put("referer", referer)
                put(
                    "headers",
                    JSONObject(headers)
                )
                put("mediaKind", mediaKind)
                put(
                    "mergeMp4",
                    mergeMp4
                )
                put("state", state)
                put(
                    "receivedBytes",
                    receivedBytes
                )
                put(
                    "totalBytes",
                    totalBytes
                )
                put(
                    "speedBytesPerSecond",
                    speedBytesPerSecond
                )
                put("filePath", filePath)
                put("error", error)
                put(
                    "createdAt",
                    createdAt
                )
            }

        // The payload sent over the method and event channels. The control flags are not included.
        fun toMap(): Map<String, Any?> =
            mapOf(
                "id" to id,
                "mediaKey" to mediaKey,
                "mediaName" to mediaName,
                "episodeTitle" to episodeTitle,
                "lineName" to lineName,
                "imageUrl" to imageUrl,
                "localImagePath" to localImagePath,
                "sourceUrl" to sourceUrl,
                "referer" to referer,
                "headers" to headers,
                "mediaKind" to mediaKind,
                "mergeMp4" to mergeMp4,
                "state" to state,
                "receivedBytes" to receivedBytes,
                "totalBytes" to totalBytes,
                "speedBytesPerSecond" to
                    speedBytesPerSecond,
                "filePath" to filePath,
                "error" to error,
                "createdAt" to createdAt
            )
    }

    companion object {
        @Volatile
        private var sharedInstance:
            MediaDownloadPlugin? = null

        fun registerWith(
            engine: FlutterEngine,
            context: Context
        ): MediaDownloadPlugin {
            // The null check inside the lock makes sure only one instance is created. restore runs
            // before the instance is published, so no engine sees it without its saved tasks. The
            // application context keeps no activity alive.
            val plugin =
                sharedInstance ?: synchronized(this) {
                    sharedInstance ?: MediaDownloadPlugin(
                        context.applicationContext
                    ).also {
                        it.restore()
                        sharedInstance = it
                    }
                }

            // Each engine gets its own channel on its own messenger, and all of them use the one
            // shared plugin.
            MethodChannel(
                engine.dartExecutor.binaryMessenger,
                "uplayer.downloads"
            ).setMethodCallHandler(plugin)

            // A new stream handler per engine keeps each engine's sink separate.
            EventChannel(
                engine.dartExecutor.binaryMessenger,
                "uplayer.downloads/events"
            ).setStreamHandler(
                plugin.streamHandler()
            )
            // Pushes the current list to every listener right after wiring.
            plugin.emit()
            return plugin
        }
        /**
         * Image types are listed too, so extension also works for poster URLs in cachePoster.
         */
        private val KNOWN_EXTENSIONS =
            setOf(
                "mp4",
                "m4v",
                "mkv",
                "webm",
                "mov",
                "flv",
                "ts",
                "m4s",
                "aac",
                "mp3",
                "jpg",
                "jpeg",
                "png",
                "webp"
            )
    }
}
