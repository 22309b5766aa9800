/*
 * Exposes a Flutter method channel that downloads an update APK in the background, reports its
 * progress, and hands the finished file to the system installer or a URL to the browser. A start
 * call checks the URL, picks a destination file, records a Task under a random id and returns that
 * id at once, while a pooled thread streams the body into a ".part" file. The Dart side then polls
 * status by id and reads the Task's volatile fields. Cancelling works through a shared map of live
 * HTTP calls and the Task's state string, which the worker checks between reads.
 */
package com.pellario.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Handler for the update channel; the host activity launches intents and the application context
 * supplies package info and storage directories.
 */
class UpdateDownloadPlugin(
    private val activity: MainActivity,
    private val context: Context,
) : MethodChannel.MethodCallHandler {
    /**
     * A cached pool gives each concurrent download its own thread, so one slow download never
     * queues behind another.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Tasks stay here after they finish so that later status polls still find them; nothing
     * removes them.
     */
    private val tasks = ConcurrentHashMap<String, Task>()
    /**
     * Holds an HTTP call only while its download runs, because the worker's finally block removes
     * it.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    companion object {
        private const val CHANNEL = "uplayer.update"
        private const val USER_AGENT = "UPlayer/1.5.1 Android Update Downloader"

        // Builds a plugin and binds it to the engine's messenger; the caller keeps the returned
        // instance so it can call dispose later.
        fun registerWith(engine: FlutterEngine, activity: MainActivity): UpdateDownloadPlugin {
            val plugin = UpdateDownloadPlugin(activity, activity.applicationContext)
            MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(plugin)
            return plugin
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "currentVersion" -> result.success(
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.5.1",
                )
                "startDownload" -> result.success(startDownload(call))
                "downloadStatus" -> result.success(
                    tasks[call.argument<String>("taskId").orEmpty()]?.payload() ?: mapOf(
                        "taskId" to call.argument<String>("taskId").orEmpty(),
                        "state" to "failed",
                        "error" to "下载任务不存在",
                    ),
                )
                "cancelDownload" -> {
                    val taskId = call.argument<String>("taskId").orEmpty()
                    // Cancelling the live call aborts a blocked read, and the state flag stops the
                    // loop at its next check; an id that is not running only updates the Task if
                    // one exists.
                    calls.remove(taskId)?.cancel()
                    tasks[taskId]?.let { task ->
                        task.state = "cancelled"
                        File(task.file.absolutePath + ".part").delete()
                    }
                    result.success(true)
                }
                "openInstaller" -> {
                    openInstaller(call.argument<String>("filePath").orEmpty())
                    result.success(true)
                }
                "openBrowser" -> {
                    val url = call.argument<String>("url").orEmpty()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (error: Throwable) {
            // Any throw, including the argument checks in startDownload and openInstaller, reaches
            // Dart as an UPDATE_ERROR carrying the exception message or class name.
            result.error("UPDATE_ERROR", error.message ?: error::class.java.simpleName, null)
        }
    }

    private fun startDownload(call: MethodCall): Map<String, String> {
        val url = call.argument<String>("url").orEmpty().trim()
        val fileName = sanitizeFileName(call.argument<String>("fileName").orEmpty())
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw IllegalArgumentException("下载链接必须是 http 或 https 地址")
        }

        // Falls back to an "updates" folder in internal storage when external app storage returns
        // null.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "updates")
        root.mkdirs()
        val destination = File(root, fileName.ifBlank { "UPlayer-update.apk" })
        val taskId = UUID.randomUUID().toString()
        val task = Task(taskId, destination)
        // Registered before the worker starts, so a status poll made right after this call already
        // finds the task as "queued".
        tasks[taskId] = task

        executor.execute {
            download(task, url)
        }

        return mapOf("taskId" to taskId, "filePath" to destination.absolutePath)
    }

    private fun download(task: Task, url: String) {
        // Bytes go to a sibling ".part" file first, so the final path only ever holds a finished
        // download.
        val partial = File(task.file.absolutePath + ".part")
        try {
            // A cancel that came before this thread started stands.
            if (task.state == "cancelled") return
            task.state = "downloading"
            task.file.parentFile?.mkdirs()
            // Removes a leftover partial file from an earlier attempt with the same name.
            partial.delete()

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/octet-stream,*/*")
                .get()
                .build()
            val call = client.newCall(request)
            calls[task.id] = call

            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("下载失败：HTTP ${response.code}")
                }
                val body = response.body ?: throw IllegalStateException("下载响应为空")
                // OkHttp reports -1 when the length is unknown, which matches the Task's default.
                task.totalBytes = body.contentLength()
                var lastSampleAt = System.nanoTime()
                var lastSampleBytes = 0L
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (task.state == "cancelled") {
                                throw InterruptedException("下载已取消")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            // A zero-byte read carries no data, so the loop reads again without
                            // touching the counters.
                            if (read == 0) continue
                            output.write(buffer, 0, read)
                            task.receivedBytes += read
                            val now = System.nanoTime()
                            val elapsed = (now - lastSampleAt) / 1_000_000_000.0
                            // Recompute the speed only once at least 0.45 s have passed since the last sample.
                            if (elapsed >= 0.45) {
                                // For example, 1,000,000 bytes received over 0.5 s gives a speed
                                // of 2,000,000 bytes per second.
                                task.speedBytesPerSecond = (task.receivedBytes - lastSampleBytes) / elapsed
                                lastSampleAt = now
                                lastSampleBytes = task.receivedBytes
                            }
                        }
                        output.flush()
                    }
                }
            }
            // A cancel that lands after the last read has no throw to catch, so it is checked
            // again here before the file is promoted.
            if (task.state == "cancelled") {
                partial.delete()
                return
            }
            // Any older file with the same name is removed before the partial file is renamed into
            // its place.
            if (task.file.exists()) {
                task.file.delete()
            }
            // When the rename fails, the file is copied and the partial removed, so the result is
            // the same either way.
            if (!partial.renameTo(task.file)) {
                partial.copyTo(task.file, overwrite = true)
                partial.delete()
            }
            task.state = "completed"
            task.speedBytesPerSecond = 0.0
        } catch (error: Throwable) {
            partial.delete()
            // A state already set to "cancelled" is left as it is, so an exception raised by the
            // cancellation itself is not reported as a failure.
            if (task.state != "cancelled") {
                task.state = "failed"
                task.error = error.message ?: error::class.java.simpleName
            }
        } finally {
            calls.remove(task.id)
        }
    }

    private fun openInstaller(path: String) {
        val file = File(path)
        if (!file.isFile) {
            throw IllegalArgumentException("安装包不存在")
        }
        // The authority must match a FileProvider declared for the package, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun sanitizeFileName(value: String): String {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and the
        // name is cut to 180 characters; "my update v2" becomes "my_update_v2.apk".
        val safe = value.replace(Regex("[^0-9A-Za-z._-]"), "_").take(180)
        if (safe.isBlank()) return "UPlayer-update.apk"
        return if (safe.lowercase(Locale.ROOT).endsWith(".apk")) safe else "$safe.apk"
    }

    /**
     * Cancels running calls and interrupts the worker threads; Task records stay in memory.
     */
    fun dispose() {
        calls.values.forEach { it.cancel() }
        calls.clear()
        executor.shutdownNow()
    }

    /**
     * Written by the download thread and read by payload on the channel thread, so every mutable
     * field is volatile.
     */
    private class Task(
        val id: String,
        val file: File,
    ) {
        @Volatile
        var state: String = "queued"

        @Volatile
        var error: String = ""

        @Volatile
        var receivedBytes: Long = 0L

        @Volatile
        var totalBytes: Long = -1L

        @Volatile
        var speedBytesPerSecond: Double = 0.0

        fun payload(): Map<String, Any> = mapOf(
            "taskId" to id,
            "state" to state,
            "receivedBytes" to receivedBytes,
            "totalBytes" to totalBytes,
            "speedBytesPerSecond" to speedBytesPerSecond,
            "filePath" to file.absolutePath,
            "error" to error,
        )
    }
}
