/*
 * Bridges a Flutter method channel to ExoPlayer instances that draw into Flutter textures.
 * createPlayer builds a network pipeline, texture, surface and player for each request, stores the
 * player in the shared players map under a random id, and returns that id together with the
 * texture id. Later calls name the player by that id, and all player work is posted to the main
 * looper. Each PlayerInstance listens to its player and pushes state changes over its own event
 * channel, and it also answers getState polls. A player's resources are freed by disposePlayer or
 * disposeAll, or by the error path in createPlayer.
 */
package com.pellario.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.uplay.parser.ParserCore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class LinPlayerExoPlugin(
    private val context: Context,
    private val messenger: BinaryMessenger,
    private val textureRegistry: TextureRegistry
) : MethodChannel.MethodCallHandler {
    /**
     * Every call that touches ExoPlayer, the texture or the players map is funnelled through this
     * main-looper handler, so a player is only built, driven and released on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the UUID returned from createPlayer. Lookups happen when a call arrives, while
     * inserts and removals happen inside posted runnables, which is why a concurrent map is used.
     */
    private val players = ConcurrentHashMap<String, PlayerInstance>()

    /**
     * Unknown method names get notImplemented. Every branch except getState and disposePlayer goes
     * through withPlayer, so an unknown playerId fails with PLAYER_NOT_FOUND before any work is
     * posted.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createPlayer" -> createPlayer(call, result)
            "play" -> withPlayer(call, result) { it.exoPlayer.play() }
            "pause" -> withPlayer(call, result) { it.exoPlayer.pause() }
            "seekTo" -> withPlayer(call, result) { it.exoPlayer.seekTo(call.numberArgument("positionMs").toLong().coerceAtLeast(0L)) }
            "setSpeed" -> withPlayer(call, result) {
                // Clamped to 0.25–5, so a request of 8.0 plays at 5x and 0.1 plays at 0.25x. A
                // missing value means normal speed.
                val speed = call.doubleArgument("speed", 1.0).toFloat().coerceIn(0.25f, 5f)
                it.exoPlayer.playbackParameters = PlaybackParameters(speed)
            }
            "setEnhancement" -> withPlayer(call, result) {
                // The flag is only stored here and echoed back through stateMap. Anything other
                // than a literal true turns it off.
                it.enhancementEnabled = call.argument<Boolean>("enabled") == true
            }
            "setVideoScaleMode" -> withPlayer(call, result) {
                // A null mode becomes an empty string, which setVideoScaleMode turns into
                // "contain".
                it.setVideoScaleMode(call.argument<String>("mode") ?: "")
            }
            "setVolume" -> withPlayer(call, result) {
                // ExoPlayer volume is linear from 0 to 1, so a value of 1.5 is stored as 1.0.
                val volume = call.doubleArgument("volume", 1.0).toFloat().coerceIn(0f, 1f)
                it.exoPlayer.volume = volume
            }
            "getState" -> {
                // Answers synchronously from the calling thread with a snapshot. An unknown id
                // yields null rather than an error.
                val instance = players[call.argument<String>("playerId").orEmpty()]
                if (instance == null) {
                    result.success(null)
                } else {
                    result.success(instance.stateMap())
                }
            }
            "disposePlayer" -> {
                val playerId = call.argument<String>("playerId").orEmpty()
                // The removal and release run later on the main thread. Replying true right away
                // means the reply does not say whether the id existed.
                mainHandler.post {
                    players.remove(playerId)?.release()
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun createPlayer(call: MethodCall, result: MethodChannel.Result) {
        // The arguments are read and checked before posting, so a missing URL is rejected at once
        // and no texture is allocated.
        val videoUrl = call.argument<String>("videoUrl").orEmpty().trim()
        if (videoUrl.isEmpty()) {
            result.error("CREATE_ERROR", "videoUrl is required", null)
            return
        }
        val startPositionMs = call.numberArgument("startPositionMs").toLong().coerceAtLeast(0L)
        // Non-string values are turned into strings, and blank keys or values are dropped (see
        // stringMap).
        val headers = call.argument<Any?>("httpHeaders").stringMap()
        // User-Agent precedence: an explicit non-blank userAgent argument first, then a User-Agent
        // header, then the built-in default.
        val userAgent = call.argument<String>("userAgent")?.takeIf { it.isNotBlank() }
            ?: headers["User-Agent"]
            ?: DEFAULT_USER_AGENT
        val mimeType = call.argument<String>("mimeType")?.takeIf { it.isNotBlank() }
        // Null counts as enabled. Only an explicit false switches to software decoding.
        val hardwareDecoding = call.argument<Boolean>("hardwareDecoding") != false
        val preferredSubtitle = call.argument<String>("preferredSubtitleLanguage").orEmpty().normalizeLanguage()
        val preferredAudio = call.argument<String>("preferredAudioLanguage").orEmpty().normalizeLanguage()
        // An absent value reads as 0 and is raised to 1, so omitting maxConcurrentRequests allows
        // one request at a time. Values above 16 are capped.
        val maxConcurrentRequests = call.numberArgument("maxConcurrentRequests").toInt().coerceIn(1, 16)

        mainHandler.post {
            // These are kept outside the try so the catch can release whatever was created before
            // the failure.
            var playerId: String? = null
            var entry: TextureRegistry.SurfaceTextureEntry? = null
            var surface: Surface? = null
            var player: ExoPlayer? = null
            var instance: PlayerInstance? = null
            try {
                val id = UUID.randomUUID().toString()
                playerId = id
                val newEntry = textureRegistry.createSurfaceTexture()
                entry = newEntry
                val surfaceTexture = newEntry.surfaceTexture()
                // A placeholder size used until the first onVideoSizeChanged.
                // applyVideoPresentation then resizes the buffer to the decoded frame size.
                surfaceTexture.setDefaultBufferSize(1280, 720)
                val newSurface = Surface(surfaceTexture)
                surface = newSurface

                // 按并发上限配置调度器，并显式设置连接/读/写超时
                val okHttpDispatcher = Dispatcher().apply {
                    maxRequests = maxConcurrentRequests
                    maxRequestsPerHost = maxConcurrentRequests
                }
                val okHttpClient = OkHttpClient.Builder()
                    .dispatcher(okHttpDispatcher)
                    .connectTimeout(25, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cookieJar(object : CookieJar {
                        // Cookies for every media request are read from, and stored back through,
                        // ParserCore, so the player shares that cookie store rather than keeping
                        // its own.
                        override fun loadForRequest(url: HttpUrl): List<Cookie> =
                            ParserCore.loadCookies(url)
                        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
                            ParserCore.saveCookies(url, cookies)
                    })
                    .build()
                val cleanHeaders = headers.toMutableMap()
                // Removed because setUserAgent below already supplies the chosen value, so the
                // header is not set twice with possibly different values.
                cleanHeaders.remove("User-Agent")
                // putIfAbsent keeps any Accept or Accept-Language value the caller passed with
                // exactly this key spelling.
                cleanHeaders.putIfAbsent("Accept", "*/*")
                cleanHeaders.putIfAbsent("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.7")
                val okHttpFactory = OkHttpDataSource.Factory(okHttpClient)
                    .setUserAgent(userAgent)
                    .setDefaultRequestProperties(cleanHeaders)
                // DefaultDataSource sends http(s) URIs to the OkHttp factory and handles local
                // schemes itself. DefaultMediaSourceFactory picks the stream type from the URI or
                // MIME type.
                val mediaSourceFactory = DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(context, okHttpFactory)
                )
                // Playback starts once 1.5 s is buffered, or 3 s after a rebuffer, and loading
                // pauses at 60 s ahead. bufferFillPercent uses the same two thresholds.
                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        15_000,   // minBufferMs
                        60_000,   // maxBufferMs
                        1_500,    // bufferForPlaybackMs
                        3_000    // bufferForPlaybackAfterRebufferMs
                    )
                    .build()
                // Kept so stateMap can report its running bitrate estimate.
                val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
                val renderersFactory = DefaultRenderersFactory(context).apply {
                    // With hardware decoding off, software codecs are ranked first and a failing
                    // decoder may fall back to the next one. With it on, the defaults are left
                    // unchanged.
                    setEnableDecoderFallback(!hardwareDecoding)
                    if (!hardwareDecoding) {
                        setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE)
                    }
                }
                val newPlayer = ExoPlayer.Builder(context, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter)
                    .build()
                player = newPlayer
                newPlayer.setVideoSurface(newSurface)
                val eventChannel = EventChannel(messenger, "$EVENT_CHANNEL_PREFIX/$id")
                // The event channel name ends with the player id, so the Dart side must subscribe
                // to prefix/id after createPlayer returns.
                instance = PlayerInstance(id, newPlayer, newEntry, newSurface, eventChannel, bandwidthMeter)
                // Registered before the remaining setup steps, so if any of them throws, the catch
                // can find and remove it.
                players[id] = instance
                newPlayer.addListener(instance)
                // An empty preferred language leaves the default selection for that track type
                // unchanged.
                newPlayer.trackSelectionParameters = newPlayer.trackSelectionParameters
                    .buildUpon()
                    .apply {
                        if (preferredAudio.isNotEmpty()) {
                            setPreferredAudioLanguage(preferredAudio)
                        }
                        if (preferredSubtitle.isNotEmpty()) {
                            setPreferredTextLanguage(preferredSubtitle)
                        }
                    }
                    .build()

                val mediaItemBuilder = MediaItem.Builder().setUri(videoUrl)
                if (mimeType != null) {
                    // A MIME type helps when the URL has no telling extension, for example an HLS
                    // playlist behind a query-only URL.
                    mediaItemBuilder.setMimeType(mimeType)
                }
                newPlayer.setMediaItem(mediaItemBuilder.build())

                // The seek is issued before prepare so the first load begins at the resume point
                // instead of loading from 0 and then jumping.
                if (startPositionMs > 0L) {
                    newPlayer.seekTo(startPositionMs)
                }
                newPlayer.prepare()
                newPlayer.playWhenReady = true
                result.success(
                    mapOf(
                        "playerId" to id,
                        "textureId" to newEntry.id()
                    )
                )
            } catch (throwable: Throwable) {
                // Once the instance exists, its release owns the player, surface, texture and
                // channel. Before that point, each resource is released separately, and each
                // release is wrapped so one failure does not skip the rest.
                if (instance != null) {
                    playerId?.let(players::remove)
                    runCatching { instance.release() }
                } else {
                    runCatching { player?.release() }
                    runCatching { surface?.release() }
                    runCatching { entry?.release() }
                }
                // Falls back to the exception class name when there is no message, so the error
                // string is never empty.
                result.error("CREATE_ERROR", throwable.message ?: throwable::class.java.simpleName, null)
            }
        }
    }

    /**
     * The id is checked on the calling thread, but block runs later on the main thread.
     * success(true) is sent only if block returns, and a throw becomes PLAYER_ERROR.
     */
    private fun withPlayer(
        call: MethodCall,
        result: MethodChannel.Result,
        block: (PlayerInstance) -> Unit
    ) {
        val playerId = call.argument<String>("playerId").orEmpty()
        val instance = players[playerId]
        if (instance == null) {
            result.error("PLAYER_NOT_FOUND", "Unknown playerId", null)
            return
        }
        mainHandler.post {
            try {
                block(instance)
                result.success(true)
            } catch (throwable: Throwable) {
                result.error("PLAYER_ERROR", throwable.message, null)
            }
        }
    }

    /**
     * Releases every player on the main thread and then empties the map. It is meant for engine
     * teardown, using the plugin returned by registerWith.
     */
    fun disposeAll() {
        mainHandler.post {
            players.values.forEach(PlayerInstance::release)
            players.clear()
        }
    }

    private fun MethodCall.numberArgument(name: String): Number {
        // Any missing or non-numeric argument reads as 0, so callers clamp or coerce the result.
        return argument<Number>(name) ?: 0
    }

    /**
     * Unlike numberArgument, this takes an explicit fallback, so an absent speed or volume means
     * 1.0, not 0.
     */
    private fun MethodCall.doubleArgument(name: String, fallback: Double): Double {
        return argument<Number>(name)?.toDouble() ?: fallback
    }

    /**
     * Matching ignores case, so "ZH-CN" gives "zh". Unlisted codes are only trimmed and keep their
     * case: " fr-CA " gives "fr-CA", and "zh-TW" passes through unchanged.
     */
    private fun String.normalizeLanguage(): String {
        return when (trim().lowercase()) {
            "zh-hans", "zh-cn", "chi", "zho" -> "zh"
            "en-us", "en-gb", "eng" -> "en"
            "ja-jp", "jpn" -> "ja"
            "ko-kr", "kor" -> "ko"
            else -> trim()
        }
    }

    private fun Any?.stringMap(): Map<String, String> {
        // Anything that is not a map, including null, yields an empty map. For example, {" Referer
        // ": " x ", "X": null} becomes {"Referer": "x"}.
        val raw = this as? Map<*, *> ?: return emptyMap()
        val out = mutableMapOf<String, String>()
        raw.forEach { (key, value) ->
            val cleanKey = key?.toString()?.trim().orEmpty()
            val cleanValue = value?.toString()?.trim().orEmpty()
            if (cleanKey.isNotEmpty() && cleanValue.isNotEmpty()) {
                out[cleanKey] = cleanValue
            }
        }
        return out
    }

    /**
     * Owns one player together with its texture, surface and event channel. It is also the
     * player's listener, and it keeps the last known state so late subscribers and getState polls
     * see current values.
     */
    private class PlayerInstance(
        private val playerId: String,
        val exoPlayer: ExoPlayer,
        private val textureEntry: TextureRegistry.SurfaceTextureEntry,
        private val surface: Surface,
        private val eventChannel: EventChannel,
        private val bandwidthMeter: DefaultBandwidthMeter
    ) : Player.Listener {
        private var eventSink: EventChannel.EventSink? = null
        var enhancementEnabled = false
        /**
         * Values accepted from setVideoScaleMode are "contain", "cover", "fill", "ratio16x9",
         * "ratio4x3" and "original". Anything else resets to "contain".
         */
        private var videoScaleMode = "contain"
        /**
         * videoWidth/videoHeight are the reported display size, with pixel aspect applied. The
         * surfaceVideo pair holds the decoded frame size used for the texture buffer.
         */
        private var videoWidth = 0
        private var videoHeight = 0
        private var surfaceVideoWidth = 0
        private var surfaceVideoHeight = 0
        /**
         * Set on the first STATE_READY and never cleared afterwards, so it marks "has been ready
         * at least once".
         */
        private var ready = false
        private var buffering = true
        private var lastError = ""

        init {
            eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
                // Replays the current state on subscription, because events emitted before the
                // Dart side listens are dropped.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    eventSink = events
                    emit("ready", ready)
                    emit("buffering", buffering)
                    emit("playing", exoPlayer.isPlaying)
                    if (lastError.isNotEmpty()) {
                        emit("error", lastError)
                    }
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // STATE_IDLE is not handled, so it emits nothing and changes no field.
                Player.STATE_BUFFERING -> {
                    buffering = true
                    emit("buffering", true)
                }
                Player.STATE_READY -> {
                    buffering = false
                    ready = true
                    emit("buffering", false)
                    emit("ready", true)
                    // Sent on every transition to ready, so a duration that becomes known later is
                    // re-sent. An unknown duration is sent as 0.
                    emit("duration", exoPlayer.safeDuration())
                }
                Player.STATE_ENDED -> emit("completed", true)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emit("playing", isPlaying)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Zero sizes are ignored so an empty report cannot shrink the texture buffer.
            if (videoSize.width <= 0 || videoSize.height <= 0) {
                return
            }
            surfaceVideoWidth = videoSize.width
            surfaceVideoHeight = videoSize.height
            val pixelRatio = videoSize.pixelWidthHeightRatio
                .toDouble()
                .takeIf { it.isFinite() && it > 0.0 }
                ?: 1.0
            // Only the width is scaled by the pixel aspect. For example, 720x576 with ratio 1.4222
            // reports 1024x576, while the buffer stays 720x576.
            videoWidth = (surfaceVideoWidth * pixelRatio).roundToInt().coerceAtLeast(1)
            videoHeight = surfaceVideoHeight
            applyVideoPresentation(forceSurfaceRebind = false)
            emit(
                "videoSize",
                mapOf(
                    "width" to videoWidth,
                    "height" to videoHeight
                )
            )
        }

        fun setVideoScaleMode(mode: String) {
            videoScaleMode = when (mode) {
                "cover", "fill", "ratio16x9", "ratio4x3", "original" -> mode
                else -> "contain"
            }
            // Rebinding the surface makes the new scaling mode take effect on the frames already
            // being shown.
            applyVideoPresentation(forceSurfaceRebind = true)
        }

        private fun applyVideoPresentation(forceSurfaceRebind: Boolean) {
            if (surfaceVideoWidth > 0 && surfaceVideoHeight > 0) {
                runCatching {
                    // Wrapped so a texture that is already released does not break a size or mode
                    // change.
                    textureEntry.surfaceTexture().setDefaultBufferSize(
                        surfaceVideoWidth.coerceAtLeast(16),
                        surfaceVideoHeight.coerceAtLeast(16)
                    )
                }
            }
            // Only "fill" and "cover" crop. "contain", "ratio16x9", "ratio4x3" and "original" all
            // scale to fit here.
            val scalingMode = when (videoScaleMode) {
                "fill", "cover" -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                else -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
            runCatching { exoPlayer.videoScalingMode = scalingMode }
            if (forceSurfaceRebind) {
                runCatching {
                    exoPlayer.clearVideoSurface()
                    exoPlayer.setVideoSurface(surface)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Produces, for example, "ERROR_CODE_IO_BAD_HTTP_STATUS: message / cause message".
            // Parts that are blank are omitted with their separator.
            lastError = buildString {
                append(error.errorCodeName)
                error.message?.takeIf { it.isNotBlank() }?.let {
                    append(": ")
                    append(it)
                }
                error.cause?.message?.takeIf { it.isNotBlank() }?.let {
                    append(" / ")
                    append(it)
                }
            }
            emit("error", lastError)
        }

        /**
         * Every time and bitrate value is floored at 0, so a caller never sees negative positions
         * or an unset-duration value.
         */
        fun stateMap(): Map<String, Any?> {
            return mapOf(
                "playerId" to playerId,
                "ready" to ready,
                "playing" to exoPlayer.isPlaying,
                "buffering" to buffering,
                "positionMs" to exoPlayer.currentPosition.coerceAtLeast(0L),
                "durationMs" to exoPlayer.safeDuration(),
                "bufferedPositionMs" to exoPlayer.bufferedPosition.coerceAtLeast(0L),
                "bufferFillPercent" to bufferFillPercent(),
                "bandwidthBitsPerSecond" to bandwidthMeter.bitrateEstimate.coerceAtLeast(0L),
                "videoWidth" to videoWidth,
                "videoHeight" to videoHeight,
                "error" to lastError,
                "enhancementEnabled" to enhancementEnabled
            )
        }

        private fun bufferFillPercent(): Double {
            // 分母取开播所需缓冲时长：首次 1.5s，就绪后按重新缓冲的 3s 计算
            val threshold = if (ready) 3000L else 1_500L
            val buffered = exoPlayer.totalBufferedDuration.coerceAtLeast(0L)
            // The result is capped at 100. For example, 1,200 ms buffered gives 80 before the
            // first ready and 40 after it.
            return (buffered.toDouble() / threshold.toDouble() * 100.0).coerceIn(0.0, 100.0)
        }

        private fun ExoPlayer.safeDuration(): Long {
            val value = duration
            // Unknown and non-positive durations, such as live streams before their length is
            // known, are reported as 0.
            return if (value > 0L && value != C.TIME_UNSET) value else 0L
        }

        private fun emit(event: String, value: Any?) {
            // A no-op while nobody is listening. It runs on the main thread because every listener
            // callback and posted task runs there.
            eventSink?.success(
                mapOf(
                    "event" to event,
                    "value" to value
                )
            )
        }

        fun release() {
            try {
                // The listener is removed first so the state changes caused by stop and release
                // emit no events.
                exoPlayer.removeListener(this)
                exoPlayer.stop()
                exoPlayer.clearVideoSurface()
                exoPlayer.release()
            } finally {
                eventChannel.setStreamHandler(null)
                surface.release()
                textureEntry.release()
                eventSink = null
            }
        }
    }

    companion object {
        private const val METHOD_CHANNEL = "com.linplayer/exoplayer"
        private const val EVENT_CHANNEL_PREFIX = "com.linplayer/exoplayer/events"
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 UPlayer/1.5.1"

        /**
         * Uses the application context so players do not hold an Activity. The returned plugin is
         * kept by the caller for disposeAll.
         */
        fun registerWith(engine: FlutterEngine, context: Context): LinPlayerExoPlugin {
            val plugin = LinPlayerExoPlugin(
                context = context.applicationContext,
                messenger = engine.dartExecutor.binaryMessenger,
                textureRegistry = engine.renderer
            )
            MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
                .setMethodCallHandler(plugin)
            return plugin
        }
    }
}
