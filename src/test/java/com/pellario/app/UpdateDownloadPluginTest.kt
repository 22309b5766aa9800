/*
 * Covers the uplayer.update channel. startDownload answers at once with a taskId and filePath
 * while the download carries on, so the tests poll downloadStatus through awaitState until the
 * state is completed, failed or cancelled. openInstaller and openBrowser are checked by the intent
 * that Robolectric records as the activity's next started one.
 */
package com.pellario.app

import android.content.Intent
import android.os.Environment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class UpdateDownloadPluginTest : ChannelTest() {
    /**
     * These are 300,000 bytes cycling through 0 to 250, so a dropped, repeated or reordered block
     * fails the byte comparison.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    private fun status(taskId: Any?) = call("uplayer.update", "downloadStatus", "taskId" to taskId).value as Map<*, *>

    private fun awaitState(taskId: Any?, state: String) = await { status(taskId)["state"] == state }

    @Test
    fun `startDownload saves a safe apk name under Downloads and counts the bytes`() {
        files["/app.apk"] = apk
        // The space and the slash become underscores and .apk is appended, giving
        // UPlayer_1.6_beta.apk inside the app's external Downloads folder.
        val started = call("uplayer.update", "startDownload", "url" to url("/app.apk"), "fileName" to "UPlayer 1.6/beta").value as Map<*, *>
        awaitState(started["taskId"], "completed")
        val file = File(started["filePath"] as String)
        val downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(downloads, "UPlayer_1.6_beta.apk"), file)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(apk.size.toLong(), status(started["taskId"])["receivedBytes"])
        assertEquals(apk.size.toLong(), status(started["taskId"])["totalBytes"])
    }

    @Test
    fun `startDownload and downloadStatus report the code's errors`() {
        // An ftp URL is refused at once with an error code, while an HTTP failure only shows later
        // in the task's status.
        assertEquals("UPDATE_ERROR", call("uplayer.update", "startDownload", "url" to "ftp://127.0.0.1/a.apk").code)
        val failed = call("uplayer.update", "startDownload", "url" to url("/gone.apk")).value as Map<*, *>
        awaitState(failed["taskId"], "failed")
        assertEquals("下载失败：HTTP 404", status(failed["taskId"])["error"])
        // The download's .part file is gone after a failure.
        assertFalse(File(failed["filePath"] as String + ".part").exists())
        // An unknown task id gives a status map holding an error, not a channel error.
        assertEquals("下载任务不存在", status("no-such-task")["error"])
    }

    @Test
    fun `cancelDownload stops the download and leaves no part file`() {
        files["/app.apk"] = apk
        // This throttles the server to 8,192 bytes per 100 ms, so 300,000 bytes take about 3.7 s,
        // leaving time to cancel midway.
        bytesPer100Ms = 8_192
        val started = call("uplayer.update", "startDownload", "url" to url("/app.apk"), "fileName" to "slow.apk").value as Map<*, *>
        await { (status(started["taskId"])["receivedBytes"] as Long) > 0 }
        assertEquals(true, call("uplayer.update", "cancelDownload", "taskId" to started["taskId"]).value)
        val part = File(started["filePath"] as String + ".part")
        await { !part.exists() }
        // This waits a little longer, so a late write cannot recreate either file after the check
        // above.
        dart.pump(300)
        assertEquals("cancelled", status(started["taskId"])["state"])
        assertFalse(part.exists() || File(started["filePath"] as String).exists())
    }

    @Test
    fun `openInstaller views the apk through the FileProvider with a read grant`() {
        files["/app.apk"] = apk
        // Without a fileName, the file is named UPlayer-update.apk, as the content URI below
        // shows.
        val started = call("uplayer.update", "startDownload", "url" to url("/app.apk")).value as Map<*, *>
        awaitState(started["taskId"], "completed")
        assertEquals(true, call("uplayer.update", "openInstaller", "filePath" to started["filePath"]).value)
        val intent = shadowOf(dart.controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.pellario.app.fileprovider/downloads/UPlayer-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("UPDATE_ERROR", call("uplayer.update", "openInstaller", "filePath" to "/no/such.apk").code)
    }

    @Test
    fun `openBrowser views the URL`() {
        assertEquals(true, call("uplayer.update", "openBrowser", "url" to url("/release")).value)
        val intent = shadowOf(dart.controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url("/release"), intent.dataString)
    }
}
