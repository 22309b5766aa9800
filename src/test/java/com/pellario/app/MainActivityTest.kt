/*
 * Checks that every channel of a launched MainActivity answers, and that closing the activity
 * releases the players, the update plug-in and the proxy. A second test feeds fakes to the static
 * methods of an imported helper class and checks what comes back.
 */
package com.pellario.app

import android.media.MediaParser
import android.os.Binder
import android.view.View
import androidx.webkit.internal.`ApiHelperForO$$ExternalSyntheticApiModelOutline0` as ApiHelper
import io.flutter.embedding.android.FlutterView
import java.net.ConnectException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : ChannelTest() {
    @Test
    fun `the engine answers on every channel and destroy releases the plug-ins and the proxy`() {
        assertEquals("1.5.1", call("uplayer.update", "currentVersion").value)
        assertEquals(emptyList<Any>(), call("uplayer.downloads", "list").value)
        val events = mutableListOf<Any?>()
        dart.listen("uplayer.downloads/events") { events += it }
        // The event stream sends a first event soon after listen, even with no tasks.
        await { events.isNotEmpty() }
        val proxied = call("uplayer.proxy", "urlFor", "url" to url("/a.bin")).value as String
        assertTrue(proxied.startsWith("http://127.0.0.1:"))
        // createPlayer still returns a map with a playerId, although the file is absent on the
        // server.
        val exo = call("com.linplayer/exoplayer", "createPlayer", "videoUrl" to url("/missing.wav")).value as Map<*, *>
        val ijk = call("com.pellario/nativecores", "createPlayer", "core" to "ijk", "videoUrl" to url("/v.mp4")).value as Map<*, *>

        // Closing pauses, stops and destroys the activity, which runs cleanUpFlutterEngine; the
        // calls below still reach the engine's handlers.
        dart.close()

        // The disposed players are gone: one channel answers null for the old id, and the other
        // answers PLAYER_NOT_FOUND.
        assertNull(call("com.linplayer/exoplayer", "getState", "playerId" to exo["playerId"]).value)
        assertEquals("PLAYER_NOT_FOUND", call("com.pellario/nativecores", "getState", "playerId" to ijk["playerId"]).code)
        assertEquals("UPDATE_ERROR", call("uplayer.update", "startDownload", "url" to url("/a.apk")).code)
        // After proxy.stop, nothing accepts connections on the proxied port.
        assertThrows(ConnectException::class.java) { URL(proxied).openStream().close() }
    }

    @Test
    fun `the ApiHelperForO wrappers make their platform calls`() {
        // Fake reader: every read puts 7 at the given offset and reports one byte read, with
        // position 0 and length -1.
        val reader = object : MediaParser.InputReader {
            override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int { buffer[offset] = 7; return 1 }
            override fun getPosition() = 0L
            override fun getLength() = -1L
        }
        // Two bytes, so offset 1 stays in bounds and buffer[1] shows where the write landed.
        val buffer = ByteArray(2)
        assertEquals(1, ApiHelper.m(reader, buffer, 1, 1))
        assertEquals(7.toByte(), buffer[1])
        assertEquals(reader, ApiHelper.m(reader as Any))
        assertThrows(ClassCastException::class.java) { ApiHelper.m("not a reader" as Any) }
        assertNotNull(ApiHelper.m(64, 32))
        val binder: Binder = ApiHelper.m("com.pellario.test")
        assertEquals("com.pellario.test", binder.interfaceDescriptor)
        assertNotNull(ApiHelper.m().build())
        assertNotNull(ApiHelper.m(dart.controller.get()))
        val view = FlutterView(dart.controller.get())
        ApiHelper.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        ApiHelper.m_3()
    }
}
