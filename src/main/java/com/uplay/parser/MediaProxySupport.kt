package com.uplay.parser

import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Proxy URLs, playlist detection and playlist rewriting for the local media proxy. */
object MediaProxySupport {
    private val uriAttribute = Regex("URI=\"([^\"]*)\"")

    /** The base, then `?url=` with the encoded target, then `&referer=` with the encoded referer if any. */
    fun proxyUrl(base: String, target: String, referer: String): String {
        val url = "$base?url=${encode(target)}"
        // A blank referer, even " ", leaves the parameter off.
        return if (referer.isBlank()) url else "$url&referer=${encode(referer)}"
    }

    /** An HLS playlist, told by its content type or by its URL path. */
    fun isPlaylist(contentType: String, url: String): Boolean =
        "mpegurl" in contentType.lowercase() ||
            url.substringBefore('#').substringBefore('?').lowercase().endsWith(".m3u8")

    /**
     * Every URI line and every URI="…" attribute, resolved against the playlist's URL, goes back through
     * the proxy with the same referer; other lines stay as they are.
     */
    fun rewritePlaylist(text: String, playlistUrl: String, proxyBase: String, referer: String): String {
        // An unparsable playlist URL gives null, and its URIs then go through the proxy trimmed
        // but unresolved.
        val base = playlistUrl.toHttpUrlOrNull()
        // A relative "a.ts" in ".../high/index.m3u8" resolves to ".../high/a.ts", while
        // "/keys/k.bin" resolves against the host.
        fun proxied(uri: String): String =
            proxyUrl(proxyBase, base?.resolve(uri.trim())?.toString() ?: uri.trim(), referer)
        return text.lines().joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                // Blank lines stay, so the playlist keeps its layout. All lines come back joined
                // with \n.
                trimmed.isEmpty() -> line
                // Tag lines keep everything except their quoted URI values.
                trimmed.startsWith("#") -> uriAttribute.replace(line) { "URI=\"${proxied(it.groupValues[1])}\"" }
                else -> proxied(trimmed)
            }
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
