/*
 * Asks for proxy URLs through the urlFor channel and fetches them with OkHttp against the test
 * server. It checks byte ranges and HEAD, HLS playlist rewriting, error statuses, the shared
 * cookie store, and MediaProxySupport's URL and playlist rules. serve adds a /login path that sets
 * cookies and leaves every other path to the base server.
 */
package com.pellario.app

import com.uplay.parser.MediaProxySupport
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaProxyTest : ChannelTest() {
    private val client = OkHttpClient()
    private val media = ByteArray(1_000) { it.toByte() }

    /**
     * /login sets a session cookie and one that has already expired. It records the request
     * itself, because super.serve is skipped.
     */
    override fun serve(request: RecordedRequest): MockResponse = when (request.path) {
        "/login" -> MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/")
            .addHeader("Set-Cookie", "old=1; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT").also { requests += request }
        else -> super.serve(request)
    }

    private fun proxy(target: String, referer: String = "") =
        call("uplayer.proxy", "urlFor", "url" to target, "referer" to referer).value as String

    private fun fetch(url: String, build: Request.Builder.() -> Unit = {}): Response =
        client.newCall(Request.Builder().url(url).apply(build).build()).execute()

    /**
     * The upstream URL, decoded from the url query parameter.
     */
    private fun target(proxied: String) = proxied.toHttpUrl().queryParameter("url")!!

    @Test
    fun `bytes stream from upstream with Range and HEAD`() {
        files["/media.bin"] = media
        val proxied = proxy(url("/media.bin"))
        // Range passes through: the upstream 206 and its Content-Range reach the client.
        fetch(proxied) { header("Range", "bytes=10-19") }.use {
            assertEquals(206, it.code)
            assertEquals("bytes 10-19/1000", it.header("Content-Range"))
            assertArrayEquals(media.copyOfRange(10, 20), it.body!!.bytes())
        }
        fetch(proxied).use { assertArrayEquals(media, it.body!!.bytes()) }
        fetch(proxied) { head() }.use {
            assertEquals(200, it.code)
            assertEquals("bytes", it.header("Accept-Ranges"))
        }
        // The proxy forwards HEAD upstream as HEAD, not as GET.
        assertEquals("HEAD", requests.last().method)
    }

    @Test
    fun `HLS playlists come back with every URI through the proxy`() {
        val referer = url("/watch")
        files["/hls/master.m3u8"] = """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",URI="audio/index.m3u8"

            #EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="a"
            video/index.m3u8
        """.trimIndent().toByteArray()
        files["/hls/video/index.m3u8"] = """
            #EXTM3U
            #EXT-X-KEY:METHOD=AES-128,URI="/keys/k.bin"
            #EXT-X-MAP:URI="init.mp4"
            #EXTINF:4.0,
            s1.m4s
        """.trimIndent().toByteArray()
        files["/keys/k.bin"] = media.copyOf(16)
        files["/hls/video/s1.m4s"] = media
        val master = fetch(proxy(url("/hls/master.m3u8"), referer)).use { it.body!!.string() }.lines()
        // Removing the URI lines and the http lines leaves the rest unchanged, blank line
        // included.
        assertEquals(listOf("#EXTM3U", "", "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"a\""), master.filterNot { "URI" in it || it.startsWith("http") })
        val variant = master.last()
        // The relative variant path resolves against the master's URL, so video/index.m3u8 under
        // /hls/ becomes /hls/video/index.m3u8, and the referer comes along with it.
        assertEquals(url("/hls/video/index.m3u8"), target(variant))
        assertEquals(referer, variant.toHttpUrl().queryParameter("referer"))
        assertEquals(url("/hls/audio/index.m3u8"), target(Regex("URI=\"([^\"]+)\"").find(master[1])!!.groupValues[1]))

        val lines = fetch(variant).use { it.body!!.string() }.lines()
        val uris = lines.mapNotNull { Regex("URI=\"([^\"]+)\"").find(it)?.groupValues?.get(1) } + lines.last()
        // /keys/k.bin starts with a slash and resolves to the server root, while init.mp4 and
        // s1.m4s resolve next to the variant playlist.
        assertEquals(listOf(url("/keys/k.bin"), url("/hls/video/init.mp4"), url("/hls/video/s1.m4s")), uris.map(::target))
        assertArrayEquals(media.copyOf(16), fetch(uris[0]).use { it.body!!.bytes() })
        assertArrayEquals(media, fetch(uris[2]).use { it.body!!.bytes() })
        // Every upstream request carried the referer, whether for a playlist, the key or a
        // segment.
        assertTrue(requests.all { it.getHeader("Referer") == referer })
    }

    @Test
    fun `the proxy answers 404, 405, 400 and 502`() {
        val proxied = proxy(url("/media.bin"))
        // Proxy URLs sit under /media-proxy, so base is the proxy's root.
        val base = proxied.substringBefore("/media-proxy")
        // In order: an unknown path, a POST, no url parameter, an ftp target, an upstream 404
        // passed through because /media.bin is not served, and an upstream that cannot be reached.
        assertEquals(404, fetch("$base/elsewhere").use { it.code })
        assertEquals(405, fetch(proxied) { post("x".toRequestBody()) }.use { it.code })
        assertEquals(400, fetch("$base/media-proxy").use { it.code })
        assertEquals(400, fetch(proxy("ftp://127.0.0.1/a.bin")).use { it.code })
        assertEquals(404, fetch(proxied).use { it.code })
        assertEquals(502, fetch(proxy("http://127.0.0.1:1/a.bin")).use { it.code })
    }

    @Test
    fun `a cookie set upstream goes with later requests of the proxy and the players`() {
        fetch(proxy(url("/login"))).close()
        fetch(proxy(url("/check"))).close()
        // Only sid comes back, because the expired cookie is dropped when cookies are loaded.
        assertEquals("sid=abc", requests.last().getHeader("Cookie"))
        call("com.linplayer/exoplayer", "createPlayer", "videoUrl" to url("/player.wav"))
        await { requests.any { it.path == "/player.wav" } }
        // The player's own request carries the cookie too, so the proxy and the players share one
        // store.
        assertEquals("sid=abc", requests.first { it.path == "/player.wav" }.getHeader("Cookie"))
    }

    @Test
    fun `proxy URLs and playlist detection follow their rules`() {
        // URLEncoder turns the space into +, and a blank referer adds no parameter.
        assertEquals("http://p/m?url=http%3A%2F%2Fh%2Fa+b.ts", MediaProxySupport.proxyUrl("http://p/m", "http://h/a b.ts", " "))
        assertEquals("http://p/m?url=u&referer=http%3A%2F%2Fr%2F", MediaProxySupport.proxyUrl("http://p/m", "u", "http://r/"))
        assertTrue(MediaProxySupport.isPlaylist("application/x-mpegURL", "http://h/live"))
        // The path check ignores case and the query, so a .m3u8 that appears only in the query
        // does not count.
        assertTrue(MediaProxySupport.isPlaylist("text/plain", "http://h/live/INDEX.M3U8?token=1"))
        assertFalse(MediaProxySupport.isPlaylist("video/mp2t", "http://h/seg.ts?list=a.m3u8"))
    }
}
