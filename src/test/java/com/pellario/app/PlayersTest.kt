/*
 * Drives the ExoPlayer channel and the native-core channel end to end. Each test creates a player
 * with createPlayer and subscribes to its event channel, named channel/events/playerId. It waits
 * for events, then checks what getState reports against what the player object holds. The
 * ExoPlayer is reached by reflection, and the IJK player is the stub instance from
 * IjkMediaPlayer.lastCreated(), whose fire methods inject native callbacks.
 */
package com.pellario.app

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class PlayersTest : ChannelTest() {
    private val exo = "com.linplayer/exoplayer"
    private val native = "com.pellario/nativecores"

    /** Two seconds of 16-bit mono PCM at 8 kHz. */
    private fun wav(): ByteArray {
        // 8,000 samples a second × 2 bytes × 2 seconds = 32,000 bytes of silence, which is why the
        // duration event is expected as 2,000 ms.
        val data = ByteArray(32_000)
        // The 44-byte little-endian WAV header holds a RIFF size of 36 + 32,000, then a 16-byte
        // fmt chunk. That chunk gives PCM format 1, one channel, 8,000 Hz, a byte rate of 16,000,
        // a block size of 2 and 16 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }

    /**
     * The listener appends each event map as it arrives, so await can poll the returned list while
     * the player runs.
     */
    private fun events(channel: String) = mutableListOf<Map<*, *>>().also { events ->
        dart.listen(channel) { events += it as Map<*, *> }
    }

    /** The ExoPlayer behind a player id, as MainActivity's plug-in holds it. */
    private fun exoPlayer(id: Any?): ExoPlayer {
        // Private names are reached by reflection, so renaming exoPlugin, players or getExoPlayer
        // breaks these tests; an unknown id fails at the !! below.
        val plugin = MainActivity::class.java.getDeclaredField("exoPlugin").apply { isAccessible = true }.get(dart.controller.get())
        val players = LinPlayerExoPlugin::class.java.getDeclaredField("players").apply { isAccessible = true }.get(plugin) as Map<*, *>
        val instance = players[id]!!
        return instance.javaClass.getDeclaredMethod("getExoPlayer").apply { isAccessible = true }.invoke(instance) as ExoPlayer
    }

    /**
     * Values compare with equals, so number types matter: a duration of 2,000 must arrive as a
     * Long to match.
     */
    private fun List<Map<*, *>>.has(event: String, value: Any?) = any { it["event"] == event && it["value"] == value }

    @Test
    fun `an ExoPlayer plays a WAV and answers every call`() {
        files["/tone.wav"] = wav()
        val created = call(exo, "createPlayer", "videoUrl" to url("/tone.wav"), "hardwareDecoding" to false).value as Map<*, *>
        val id = created["playerId"]
        assertTrue(created["textureId"] is Long)
        val events = events("$exo/events/$id")
        await { events.has("ready", true) }
        assertTrue(events.has("duration", 2_000L))
        val calls = listOf(
            "pause" to emptyMap(), "seekTo" to mapOf("positionMs" to 1_500), "setSpeed" to mapOf("speed" to 2.0),
            "setVolume" to mapOf("volume" to 0.5), "setEnhancement" to mapOf("enabled" to true),
            "setVideoScaleMode" to mapOf("mode" to "cover"),
        )
        // The method name is the assertion message, so a false answer names its call.
        calls.forEach { (method, arguments) -> assertEquals(method, true, dart.call(exo, method, arguments + ("playerId" to id)).value) }
        val state = call(exo, "getState", "playerId" to id).value as Map<*, *>
        assertEquals(listOf(true, false, 1_500L, 2_000L, true), listOf("ready", "playing", "positionMs", "durationMs", "enhancementEnabled").map(state::get))
        val player = exoPlayer(id)
        assertEquals(listOf(2f, 0.5f), listOf(player.playbackParameters.speed, player.volume))
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.videoScalingMode)
        assertEquals(true, call(exo, "play", "playerId" to id).value)
        // Playing from 1,500 ms at speed 2, the last 500 ms of audio take about 250 ms before
        // completion.
        await { events.has("completed", true) }
        assertEquals(true, call(exo, "disposePlayer", "playerId" to id).value)
        // pump gives the disposal time to finish. The ExoPlayer channel then answers getState for
        // the gone id with a null value, not the PLAYER_NOT_FOUND code the native channel gives.
        dart.pump(50)
        assertNull(call(exo, "getState", "playerId" to id).value)
    }

    @Test
    fun `ExoPlayer errors reach the caller and the event channel`() {
        assertEquals("CREATE_ERROR", call(exo, "createPlayer", "videoUrl" to " ").code)
        assertEquals("PLAYER_NOT_FOUND", call(exo, "play", "playerId" to "nobody").code)
        // /missing.wav is not in files, so the HTTP load fails and ExoPlayer's error code name
        // leads the error text.
        val id = (call(exo, "createPlayer", "videoUrl" to url("/missing.wav")).value as Map<*, *>)["playerId"]
        val events = events("$exo/events/$id")
        await { events.any { it["event"] == "error" } }
        val error = events.first { it["event"] == "error" }["value"] as String
        assertTrue(error, error.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        assertEquals(error, (call(exo, "getState", "playerId" to id).value as Map<*, *>)["error"])
    }

    @Test
    fun `an IJK player is prepared, driven and released through the stand-in`() {
        val created = call(
            native, "createPlayer", "core" to "IJK", "videoUrl" to url("/v.mp4"), "startPositionMs" to 3_000,
            "httpHeaders" to mapOf("User-Agent" to "Test UA", "Referer" to url("/")),
        ).value as Map<*, *>
        val id = created["playerId"]
        // This is read right after createPlayer, so it is the instance that call made, as long as
        // nothing else makes an IjkMediaPlayer meanwhile.
        val player = IjkMediaPlayer.lastCreated()
        val events = events("$native/events/$id")
        // The stub reports prepared inside prepareAsync, so both events arrive without any media.
        await { events.has("ready", true) && events.has("playing", true) }
        assertEquals(3_000L, player.currentPosition)
        assertEquals("Test UA", player.options["1:user_agent"])
        // The user agent is sent, but the Referer is dropped for the local host that url() names;
        // the remote case is checked in the next test.
        assertFalse(player.options.containsKey("1:referer"))
        assertEquals(1L, player.options["4:mediacodec"])
        assertEquals(true, call(native, "pause", "playerId" to id).value)
        assertEquals(true, call(native, "seekTo", "playerId" to id, "positionMs" to 1_234).value)
        assertEquals(true, call(native, "setSpeed", "playerId" to id, "speed" to 9).value)
        // A speed of 9 ends as 5 on the player; the stub stores what it is given, so the limit is
        // the plug-in's.
        assertEquals(5f, player.speed)
        val state = call(native, "getState", "playerId" to id).value as Map<*, *>
        assertEquals(listOf(true, false, 1_234L), listOf("ready", "playing", "positionMs").map(state::get))

        // Width 720 with a sample aspect of 16/15 displays as 720 × 16 / 15 = 768, and the height
        // of 576 is kept.
        player.fireVideoSize(720, 576, 16, 15)
        player.fireInfo(IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        player.fireError(1, 2)
        assertTrue(events.has("videoSize", mapOf("width" to 768, "height" to 576)))
        assertTrue(events.has("buffering", true))
        assertTrue(events.has("error", "IJK 播放失败（1/2）"))

        assertEquals(true, call(native, "disposePlayer", "playerId" to id).value)
        assertTrue(player.isReleased)
        assertEquals("PLAYER_NOT_FOUND", call(native, "getState", "playerId" to id).code)
    }

    @Test
    fun `IJK creation errors, and headers sent only to remote hosts`() {
        assertEquals("INVALID_URL", call(native, "createPlayer", "core" to "ijk", "videoUrl" to " ").code)
        val unknown = call(native, "createPlayer", "core" to "vlc", "videoUrl" to url("/v.mp4"))
        assertEquals("NATIVE_CORE_CREATE_ERROR" to "Unsupported native core: vlc", unknown.code to unknown.message)
        // A host under .invalid never resolves, but the stub opens nothing, so only the options
        // set for a remote host are checked.
        call(native, "createPlayer", "core" to "ijk", "videoUrl" to "http://media.invalid/v.mp4", "httpHeaders" to mapOf("Referer" to "http://media.invalid/"), "hardwareDecoding" to false)
        val options = IjkMediaPlayer.lastCreated().options
        assertEquals(0L, options["4:mediacodec"])
        assertEquals("http://media.invalid/", options["1:referer"])
        // For a remote host, the Referer goes both to its own option and into the headers option
        // as a CRLF-ended line.
        assertEquals("Referer: http://media.invalid/\r\n", options["1:headers"])
    }
}
