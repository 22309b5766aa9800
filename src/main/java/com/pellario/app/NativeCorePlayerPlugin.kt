/*
 * Exposes native video players to Flutter over a method channel, with one event channel per player
 * for pushed updates. createPlayer allocates a Flutter surface texture and wraps it in a Surface,
 * then builds an IjkSession bound to both and stores it under a random UUID in players. Later
 * calls find the session by playerId and run on the main looper through handler. Each session
 * keeps a snapshot of playback fields that native callbacks, commands and updateState refresh.
 * state() returns that snapshot, and emit pushes single changes to whichever Dart listener is
 * attached.
 */
package com.pellario.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Surface
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/** Method channel bridge for native player core backends. */
class NativeCorePlayerPlugin private constructor(
    private val context: Context,
    private val messenger: BinaryMessenger,
    private val textureRegistry: TextureRegistry,
) : MethodChannel.MethodCallHandler {

    /**
     * All session work is posted here, so native player calls, texture resizing and channel
     * replies run on the main thread even when a call arrives on another thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the UUID string returned to Dart as playerId. It is concurrent because withPlayer
     * reads it before posting, while creation and disposal write it on the main thread.
     */
    private val players = ConcurrentHashMap<String, Session>()

    companion object {
        // Builds the plugin from the application context and the engine's messenger and renderer,
        // which serves as the texture registry. It then installs the plugin as the handler of the
        // fixed method channel name.
        fun registerWith(engine: FlutterEngine, context: Context): NativeCorePlayerPlugin {
            val plugin = NativeCorePlayerPlugin(
                context.applicationContext,
                engine.dartExecutor.binaryMessenger,
                engine.renderer,
            )
            MethodChannel(engine.dartExecutor.binaryMessenger, "com.pellario/nativecores")
                .setMethodCallHandler(plugin)
            return plugin
        }
    }

    /**
     * Routes each method name to a session action. Numeric arguments are read as Number so Dart
     * ints and doubles both work. Missing ones fall back to defaults before clamping: speed 8.0
     * becomes 5.0, and a missing volume becomes 1.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createPlayer" -> createPlayer(call, result)
            "play" -> withPlayer(call, result) { it.play() }
            "pause" -> withPlayer(call, result) { it.pause() }
            "seekTo" -> withPlayer(call, result) {
                // A negative or missing position seeks to 0.
                it.seekTo((call.argument<Number>("positionMs")?.toLong() ?: 0L).coerceAtLeast(0L))
            }
            "setSpeed" -> withPlayer(call, result) {
                it.setSpeed((call.argument<Number>("speed")?.toFloat() ?: 1f).coerceIn(0.25f, 5f))
            }
            "setVolume" -> withPlayer(call, result) {
                it.setVolume((call.argument<Number>("volume")?.toFloat() ?: 1f).coerceIn(0f, 1f))
            }
            "setEnhancement" -> withPlayer(call, result) {
                // Only an explicit true enables the feature; null or false disables it.
                it.setEnhancement(call.argument<Boolean>("enabled") == true)
            }
            "setVideoScaleMode" -> withPlayer(call, result) {
                // A missing mode becomes an empty string; the Ijk session ignores the value and
                // only refreshes its texture and surface.
                it.setVideoScaleMode(call.argument<String>("mode").orEmpty())
            }
            "getState" -> withPlayer(call, result, returnState = true) { }
            "disposePlayer" -> handler.post {
                val id = call.argument<String>("playerId").orEmpty()
                players.remove(id)?.release()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Arguments are read on the calling thread, and only a blank URL is rejected before anything
     * native is allocated. hardwareDecoding stays on unless false is passed explicitly.
     * maxConcurrentRequests is clamped to 1..16, so 32 becomes 16, and it is 1 when absent.
     */
    private fun createPlayer(call: MethodCall, result: MethodChannel.Result) {
        val core = call.argument<String>("core").orEmpty().lowercase(Locale.ROOT)
        val url = call.argument<String>("videoUrl").orEmpty()
        val headers = stringMap(call.argument<Any>("httpHeaders"))
        val start = call.argument<Number>("startPositionMs")?.toLong() ?: 0L
        val hardwareDecoding = call.argument<Boolean>("hardwareDecoding") != false
        val maxConcurrentRequests = call.argument<Number>("maxConcurrentRequests")?.toInt()
            ?.coerceIn(1, 16) ?: 1
        if (url.isBlank()) {
            result.error("INVALID_URL", "videoUrl is required", null)
            return
        }

        // The reply is sent only after prepare has started async preparation, so Dart receives the
        // ids before the media is ready to play.
        handler.post {
            var entry: TextureRegistry.SurfaceTextureEntry? = null
            var surface: Surface? = null
            var session: Session? = null
            try {
                val id = UUID.randomUUID().toString()
                entry = textureRegistry.createSurfaceTexture()
                // The texture starts at 1280x720, and the video-size callback later resizes it to
                // the decoded frame size.
                entry.surfaceTexture().setDefaultBufferSize(1280, 720)
                surface = Surface(entry.surfaceTexture())
                // The channel name ends with the player id, so Dart subscribes to each player
                // separately.
                val events = EventChannel(messenger, "com.pellario/nativecores/events/$id")
                // Only the ijk core is accepted. Any other name throws into the catch below, which
                // frees the texture and surface allocated just before.
                session = when (core) {
                    "ijk" -> IjkSession(
                        id, context, entry, surface, events, url, headers, start,
                        hardwareDecoding, maxConcurrentRequests
                    )
                    else -> throw IllegalArgumentException("Unsupported native core: $core")
                }
                // The session is stored before prepare, so if prepare throws, the catch finds it
                // and removes it again.
                players[id] = session
                session.prepare()
                // textureId is the value Dart passes to a Texture widget to show the decoded
                // frames.
                result.success(mapOf("playerId" to id, "textureId" to entry.id()))
            } catch (error: Throwable) {
                // When creation fails, only what was allocated so far is released. A session whose
                // prepare threw leaves players and releases its native player too.
                session?.let { players.values.remove(it); runCatching { it.release() } }
                runCatching { surface?.release() }
                runCatching { entry?.release() }
                result.error(
                    "NATIVE_CORE_CREATE_ERROR",
                    error.message ?: error.javaClass.simpleName,
                    null,
                )
            }
        }
    }

    /**
     * Looks the session up on the calling thread and replies PLAYER_NOT_FOUND at once for unknown
     * ids. Otherwise the action and the reply run later on the main looper. Any throwable from the
     * action becomes a NATIVE_CORE_ERROR reply carrying its message or class name.
     */
    private fun withPlayer(
        call: MethodCall,
        result: MethodChannel.Result,
        returnState: Boolean = false,
        action: (Session) -> Unit,
    ) {
        val player = players[call.argument<String>("playerId").orEmpty()]
        if (player == null) {
            result.error("PLAYER_NOT_FOUND", "Unknown playerId", null)
            return
        }
        handler.post {
            try {
                action(player)
                // state() runs updateState first, so getState replies with freshly polled values.
                result.success(if (returnState) player.state() else true)
            } catch (error: Throwable) {
                result.error(
                    "NATIVE_CORE_ERROR",
                    error.message ?: error.javaClass.simpleName,
                    null,
                )
            }
        }
    }

    /**
     * Releases every session on the main looper and then empties the map. Each release is wrapped,
     * so one failure does not stop the rest.
     */
    fun disposeAll() {
        handler.post {
            players.values.forEach { runCatching { it.release() } }
            players.clear()
        }
    }

    /**
     * Turns the loosely typed header argument into string pairs. Non-map input gives an empty map,
     * and keys and values are stringified and trimmed. A pair is dropped when either side ends up
     * empty: {" Referer ": " x ", "A": null} gives {Referer: x}. If two keys trim to the same
     * text, toMap keeps the later one.
     */
    private fun stringMap(value: Any?): Map<String, String> {
        val map = value as? Map<*, *> ?: return emptyMap()
        return map.entries.mapNotNull { (rawKey, rawValue) ->
            val key = rawKey?.toString()?.trim().orEmpty()
            val item = rawValue?.toString()?.trim().orEmpty()
            if (key.isEmpty() || item.isEmpty()) null else key to item
        }.toMap()
    }

    /**
     * Holds the per-player snapshot reported to Dart and owns the texture, surface and event
     * channel. Subclasses supply the native backend and keep the fields current.
     */
    private abstract class Session(
        protected val id: String,
        protected val texture: TextureRegistry.SurfaceTextureEntry,
        protected val surface: Surface,
        private val events: EventChannel,
    ) {
        /**
         * Non-null only while a Dart listener is attached; emit drops events while it is null.
         */
        protected var sink: EventChannel.EventSink? = null
        protected var ready = false
        protected var playing = false
        /**
         * Starts true because nothing has loaded until preparation finishes.
         */
        protected var buffering = true
        protected var completed = false
        protected var positionMs = 0L
        protected var durationMs = 0L
        protected var bufferedMs = 0L
        /**
         * A percentage in 0..100, not a fraction.
         */
        protected var bufferPercent = 0.0
        protected var bandwidth = 0L
        protected var width = 0
        protected var height = 0
        /**
         * Empty means no error; fail always stores a non-blank message here.
         */
        protected var error = ""

        init {
            // On subscribe, the listener first gets a replay of ready, playing and buffering.
            // Video size and error are replayed only when known. A listener that attaches late
            // therefore catches up on events emitted before it subscribed.
            events.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                    sink = eventSink
                    emit("ready", ready)
                    emit("playing", playing)
                    emit("buffering", buffering)
                    if (width > 0 && height > 0) emit("videoSize", mapOf("width" to width, "height" to height))
                    if (error.isNotBlank()) emit("error", error)
                }
                override fun onCancel(arguments: Any?) { sink = null }
            })
        }

        /**
         * Starts loading the media. It may throw IOException from data source setup, which
         * createPlayer turns into an error reply.
         */
        @Throws(IOException::class)
        abstract fun prepare()
        abstract fun play()
        abstract fun pause()
        abstract fun seekTo(value: Long)
        abstract fun setSpeed(value: Float)
        abstract fun setVolume(value: Float)
        /**
         * Default no-ops for backends without these features.
         */
        open fun setEnhancement(enabled: Boolean) = Unit
        open fun setVideoScaleMode(mode: String) = Unit
        /**
         * Polls the native player into the snapshot fields; state() calls it before every
         * snapshot.
         */
        abstract fun updateState()
        protected abstract fun releaseNative()

        /**
         * Values are clamped on the way out, so Dart never sees negative times or a percent
         * outside 0..100.
         */
        fun state(): Map<String, Any> {
            updateState()
            return mapOf(
                "playerId" to id,
                "ready" to ready,
                "playing" to playing,
                "buffering" to buffering,
                "positionMs" to positionMs.coerceAtLeast(0L),
                "durationMs" to durationMs.coerceAtLeast(0L),
                "bufferedPositionMs" to bufferedMs.coerceAtLeast(0L),
                "bufferFillPercent" to bufferPercent.coerceIn(0.0, 100.0),
                "bandwidthBitsPerSecond" to bandwidth.coerceAtLeast(0L),
                "videoWidth" to width,
                "videoHeight" to height,
                "error" to error,
            )
        }

        protected fun emit(name: String, value: Any?) {
            sink?.success(mapOf("event" to name, "value" to value))
        }

        /**
         * A blank message is replaced by a generic one, so error stays non-blank after a failure,
         * which is the condition onListen checks before replaying it.
         */
        protected fun fail(value: String) {
            error = value.ifBlank { "Player error" }
            emit("error", error)
        }

        /**
         * The finally block frees the channel handler, surface and texture even if releaseNative
         * throws, and that throwable still propagates to the caller.
         */
        fun release() {
            try { releaseNative() } finally {
                events.setStreamHandler(null)
                runCatching { surface.release() }
                runCatching { texture.release() }
                sink = null
            }
        }
    }

    /**
     * Drives an IjkMediaPlayer through its listener callbacks. prepare sets options, picks a data
     * source by URL kind and starts async preparation. The listeners then update the inherited
     * snapshot and emit events, and each checks released first, so nothing is updated or emitted
     * after release.
     */
    private class IjkSession(
        id: String,
        private val context: Context,
        texture: TextureRegistry.SurfaceTextureEntry,
        surface: Surface,
        events: EventChannel,
        private val url: String,
        private val headers: Map<String, String>,
        private val startPosition: Long,
        private val hardwareDecoding: Boolean,
        private val maxConcurrentRequests: Int,
    ) : Session(id, texture, surface, events) {
        /**
         * Assigned in prepare. releaseNative checks isInitialized because creation can fail before
         * this is set.
         */
        private lateinit var player: IjkMediaPlayer
        /**
         * Read by listener callbacks as well as main-thread methods; volatile makes a release
         * visible to whichever thread runs them.
         */
        @Volatile private var released = false
        /**
         * Raw decoded frame size, kept separate from width, which includes aspect correction. It
         * is used to size the texture buffer.
         */
        private var surfaceVideoWidth = 0
        private var surfaceVideoHeight = 0

        @Throws(IOException::class)
        override fun prepare() {
            // Native libraries are loaded once per process, before the first player is built.
            IjkMediaPlayer.loadLibrariesOnce(null)
            player = IjkMediaPlayer().apply {
                // Autostart is off so the prepared listener can seek to the start position before
                // it calls start.
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_at_eof", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_streamed", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_delay_max", 5)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http_persistent", 1)
                // Multiple HTTP requests are on only when more than one was requested; the count
                // itself is not passed to the player.
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "multiple_requests", if (maxConcurrentRequests > 1) 1L else 0L)
                // These FFmpeg network timeouts are in microseconds, so 30_000_000 is 30 seconds.
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 30_000_000)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", 30_000_000)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "fastseek")
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_extensions", "ALL")
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "file,http,https,tcp,tls,crypto,httpproxy,concat,subfile")
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 10_000_000)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 5_000_000)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (hardwareDecoding) 1L else 0L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0)
                // A failing wake-lock setup is ignored so that preparation can continue.
                try { setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK) } catch (_: Throwable) {}
            }
            // Loopback URLs count as a local proxy. They skip the Referer and header options and
            // turn off range detection, but User-Agent is still applied.
            val localProxy = url.startsWith("http://127.0.0.1:") ||
                url.startsWith("http://localhost:")
            val uri = runCatching { Uri.parse(url) }.getOrNull()
            // Absolute paths count as local files, alongside file and content URIs.
            val localFile =
                uri?.scheme.equals("file", ignoreCase = true) ||
                uri?.scheme.equals("content", ignoreCase = true) ||
                url.startsWith("/")
            headers["User-Agent"]?.let { player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", it) }
            if (!localProxy) {
                headers["Referer"]?.let { player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "referer", it) }
                // Headers are joined as CRLF-terminated lines with Host removed: {Referer: a,
                // Cookie: b} becomes "Referer: a\r\nCookie: b\r\n". Referer is also set through
                // its own option.
                val lines = headers.entries
                    .filterNot { it.key.equals("Host", ignoreCase = true) }
                    .joinToString(separator = "\r\n", postfix = "\r\n") { "${it.key}: ${it.value}" }
                // An empty header map yields only "\r\n", which is blank, so no headers option is
                // set.
                if (lines.isNotBlank()) player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", lines)
            }
            player.setSurface(surface)
            // The prepared callback is reposted to the main looper and checks released again
            // there, because the session can be released in between. It marks the session ready,
            // seeks if the start position is positive, starts playback and emits the new flags.
            // Failures go through fail.
            player.setOnPreparedListener {
                if (released) return@setOnPreparedListener
                Handler(Looper.getMainLooper()).post {
                    if (released) return@post
                    runCatching {
                        ready = true
                        buffering = false
                        durationMs = player.duration.coerceAtLeast(0)
                        if (startPosition > 0L) player.seekTo(startPosition)
                        player.start()
                        playing = true
                        emit("ready", true)
                        emit("buffering", false)
                        emit("playing", true)
                        emit("duration", durationMs)
                    }.onFailure { fail("IJK 启动失败：${it.message ?: it.javaClass.simpleName}") }
                }
            }
            // Completion clears playing and emits both completed and playing.
            player.setOnCompletionListener {
                if (released) return@setOnCompletionListener
                completed = true
                playing = false
                emit("completed", true)
                emit("playing", false)
            }
            player.setOnBufferingUpdateListener { _, percent ->
                if (released) return@setOnBufferingUpdateListener
                bufferPercent = percent.toDouble().coerceIn(0.0, 100.0)
                // bufferedMs is derived from the percent only when the duration is known: 40
                // percent of a 600000 ms video gives 240000 ms. Otherwise the previous value
                // stays.
                bufferedMs = if (durationMs > 0L) (durationMs * bufferPercent / 100.0).toLong() else bufferedMs
                emit("bufferFillPercent", bufferPercent)
                emit("bufferedPosition", bufferedMs)
            }
            // Only rendering start and buffering start and end change state. The listener returns
            // true for every info code.
            player.setOnInfoListener { _, what, _ ->
                if (released) return@setOnInfoListener true
                when (what) {
                    // The first rendered frame also sets ready and clears buffering.
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                        ready = true
                        buffering = false
                        emit("ready", true)
                        emit("buffering", false)
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        buffering = true
                        emit("buffering", true)
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        buffering = false
                        emit("buffering", false)
                    }
                }
                true
            }
            // width is the display width after applying the sample aspect ratio, while the texture
            // keeps the raw size. For example, 720x576 with SAR 16/15 reports 768x576, but the
            // buffer is sized 720x576. Zero or negative sizes are ignored.
            player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight, sarNumerator, sarDenominator ->
                if (released || videoWidth <= 0 || videoHeight <= 0) return@setOnVideoSizeChangedListener
                surfaceVideoWidth = videoWidth
                surfaceVideoHeight = videoHeight
                width = (videoWidth * if (sarNumerator > 0 && sarDenominator > 0)
                    sarNumerator.toDouble() / sarDenominator else 1.0).roundToInt().coerceAtLeast(1)
                height = videoHeight
                runCatching { texture.surfaceTexture().setDefaultBufferSize(videoWidth, videoHeight) }
                emit("videoSize", mapOf("width" to width, "height" to height))
            }
            // Errors are reported through fail with the what and extra codes, and the listener
            // returns true.
            player.setOnErrorListener { _, what, extra ->
                if (!released) fail("IJK 播放失败（$what/$extra）")
                true
            }
            // Loopback proxy URLs use the Uri-based data source with no headers and with range
            // detection turned off.
            if (localProxy) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
                player.setDataSource(context, Uri.parse(url), emptyMap())
            } else if (localFile) {
                val file = if (url.startsWith("/")) Uri.fromFile(File(url)) else Uri.parse(url)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "multiple_requests", 0)
                if (file.scheme.equals("content", ignoreCase = true)) {
                    player.setDataSource(context, file, emptyMap())
                } else {
                    player.setDataSource(file.path?.takeIf { it.isNotBlank() } ?: url)
                }
            } else {
                player.setDataSource(url)
            }
            // Preparation is asynchronous; the prepared listener finishes startup.
            player.prepareAsync()
        }
        /**
         * Play and pause do nothing after release. Otherwise they update the playing flag and emit
         * it along with the native call.
         */
        override fun play() { if (!released) { player.start(); playing = true; emit("playing", true) } }
        override fun pause() { if (!released) { player.pause(); playing = false; emit("playing", false) } }
        override fun seekTo(value: Long) { player.seekTo(value.coerceAtLeast(0L)); positionMs = value }
        override fun setSpeed(value: Float) { player.setSpeed(value) }
        /**
         * The same volume is applied to the left and right channels.
         */
        override fun setVolume(value: Float) { player.setVolume(value, value) }
        /**
         * Enabling turns frame dropping off and switches the scaler flags to lanczos with accurate
         * rounding. Disabling restores framedrop and bicubic.
         */
        override fun setEnhancement(enabled: Boolean) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (enabled) 0L else 1L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sws_flags", if (enabled) "lanczos+accurate_rnd+full_chroma_int" else "bicubic")
        }
        /**
         * The mode string is not used. Once a video size is known, the texture buffer is resized
         * to the raw frame size, at least 16 pixels per side. Then, unless the session is
         * released, the surface is detached and reattached.
         */
        override fun setVideoScaleMode(mode: String) {
            if (surfaceVideoWidth > 0 && surfaceVideoHeight > 0) {
                runCatching {
                    val minimumSize = 16
                    texture.surfaceTexture().setDefaultBufferSize(
                        surfaceVideoWidth.coerceAtLeast(minimumSize),
                        surfaceVideoHeight.coerceAtLeast(minimumSize),
                    )
                }
            }
            if (!released) {
                runCatching {
                    player.setSurface(null)
                    player.setSurface(surface)
                }
            }
        }
        /**
         * bandwidth is tcpSpeed multiplied by 8 for the bits-per-second field. bufferedMs is
         * position plus cached video, capped at the duration when it is known: 100000 + 30000 on a
         * 120000 ms video gives 120000 and 100 percent. Any native failure is swallowed and leaves
         * the earlier values.
         */
        override fun updateState() {
            if (released) return
            runCatching {
                positionMs = player.currentPosition.coerceAtLeast(0)
                durationMs = player.duration.coerceAtLeast(0)
                bandwidth = player.tcpSpeed.coerceAtLeast(0) * 8L
                val cacheMs = player.videoCachedDuration.coerceAtLeast(0)
                bufferedMs = (positionMs + cacheMs).coerceAtMost(
                    if (durationMs > 0L) durationMs else Long.MAX_VALUE
                )
                bufferPercent = if (durationMs > 0L) (bufferedMs * 100.0 / durationMs).coerceIn(0.0, 100.0) else bufferPercent
                playing = player.isPlaying
            }
        }
        /**
         * Runs at most once, and released is set first so that queued callbacks see it and stop.
         * Listeners are detached and playback is stopped before release, each step guarded so one
         * failure does not skip the rest. The final release is unguarded, so its throwable reaches
         * Session.release, which still frees the surface and texture.
         */
        override fun releaseNative() {
            if (released) return
            released = true
            if (!::player.isInitialized) return
            // Detach IJK callbacks before native release.
            runCatching { player.setOnPreparedListener(null) }
            runCatching { player.setOnCompletionListener(null) }
            runCatching { player.setOnBufferingUpdateListener(null) }
            runCatching { player.setOnInfoListener(null) }
            runCatching { player.setOnVideoSizeChangedListener(null) }
            runCatching { player.setOnErrorListener(null) }
            runCatching { player.stop() }
            runCatching { player.setSurface(null) }
            player.release()
        }
    }

}
