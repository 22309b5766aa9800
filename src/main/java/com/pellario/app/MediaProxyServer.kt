package com.pellario.app

import com.uplay.parser.MediaProxySupport
import com.uplay.parser.ParserCore
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class MediaProxyServer(requestedPort: Int = 0) : NanoHTTPD("127.0.0.1", requestedPort) {
  private val mobileUserAgent =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 UPlayer/1.0"
  private val desktopUserAgent =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36 UPlayer/1.0"
  private val client =
    OkHttpClient.Builder()
      .connectTimeout(25, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .followRedirects(true)
      .followSslRedirects(true)
      .retryOnConnectionFailure(true)
      .cookieJar(object : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<okhttp3.Cookie>) = ParserCore.saveCookies(url, cookies)
    override fun loadForRequest(url: HttpUrl): List<okhttp3.Cookie> = ParserCore.loadCookies(url)
      })
      .build()

  @Throws(IOException::class)
  fun startIfNeeded() {
    if (!isAlive) start(SOCKET_READ_TIMEOUT, false)
  }

  @Throws(IOException::class)
  fun urlFor(target: String, referer: String = ""): String {
    startIfNeeded()
    val name = runCatching { URLDecoder.decode(target, Charsets.UTF_8.name()) }.getOrDefault(target).lowercase()
    val suffix = when {
      "" in name -> ""
      "" in name -> ""
      else -> ""
    }
    return MediaProxySupport.proxyUrl("http://127.0.0.1:$listeningPort/media-proxy$suffix", target, referer)
  }

  override fun serve(session: IHTTPSession): Response {
    if (!session.uri.startsWith("/media-proxy")) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
    if (session.method != Method.GET && session.method != Method.HEAD) return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Only GET/HEAD is supported")
    val target = session.parameters["url"]?.firstOrNull().orEmpty()
    val referer = session.parameters["referer"]?.firstOrNull().orEmpty()
    if (target.isBlank()) return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing url")
    try {
      val targetUri = URI.create(target)
      if (targetUri.scheme == null || targetUri.scheme.lowercase() !in setOf("http", "https")) return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Only http/https URLs are supported")
    } catch (error: Exception) {
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", error.message ?: "Invalid url")
    }
    var upstream: okhttp3.Response? = null
    return try {
      upstream = executeUpstream(target, referer, session)
      val body = upstream.body ?: error("Empty upstream response")
      val status = ProxyStatus(upstream.code, upstream.message)
      val finalUrl = upstream.request.url.toString()
      val upstreamType = upstream.header("Content-Type", "application/octet-stream") ?: "application/octet-stream"
      if (session.method != Method.HEAD && MediaProxySupport.isPlaylist(upstreamType, finalUrl)) {
        val text = MediaProxySupport.rewritePlaylist(body.string(), finalUrl, "http://127.0.0.1:$listeningPort/media-proxy", referer)
        upstream.close()
        val bytes = text.toByteArray(Charsets.UTF_8)
        newFixedLengthResponse(status, "application/vnd.apple.mpegurl; charset=utf-8", ByteArrayInputStream(bytes), bytes.size.toLong()).apply {
          addHeader("Cache-Control", "no-store")
        }
      } else if (session.method == Method.HEAD) {
        newFixedLengthResponse(status, upstreamType, "").also {
          copyResponseHeaders(it, upstream)
          upstream.close()
        }
      } else {
        val stream = ClosingInputStream(body.byteStream(), upstream)
        val contentLength = body.contentLength()
        // Stream with a fixed length when upstream reports one, chunked otherwise
        val streamed = if (contentLength >= 0L) {
          newFixedLengthResponse(status, upstreamType, stream, contentLength)
        } else {
          newChunkedResponse(status, upstreamType, stream)
        }
        streamed.also {
          copyResponseHeaders(it, upstream)
        }
      }
    } catch (error: Exception) {
      upstream?.close()
      newFixedLengthResponse(ProxyStatus(502, "Bad Gateway"), "text/plain", error.message ?: error.javaClass.simpleName)
    }
  }

  private fun executeUpstream(target: String, referer: String, session: IHTTPSession): okhttp3.Response {
    val requiresLegacyIdentity = isCycaniUrl(target) || isCycaniUrl(referer)
    val firstAgent = if (requiresLegacyIdentity) desktopUserAgent else mobileUserAgent
    val fallbackAgent = if (requiresLegacyIdentity) mobileUserAgent else desktopUserAgent
    val first = client.newCall(buildRequest(target, referer, session, firstAgent, requiresLegacyIdentity)).execute()
    if (first.code !in setOf(401, 403, 429, 503)) return first
    // Blocked: warm the origin, then retry once with the other user agent
    first.close()
    warmOrigin(target, referer)
    return client.newCall(buildRequest(target, referer, session, fallbackAgent, includeOrigin = true)).execute()
  }

  private fun isCycaniUrl(value: String): Boolean {
    val host = try {
      URI.create(value).host.orEmpty().lowercase()
    } catch (error: Exception) {
      val lowered = value.lowercase()
      return "cycani" in lowered || "" in lowered
    }
    return host == "cycani.org" || host.endsWith(".cycani.org") || host.contains("cycanime") || host.contains("cyc-anime") || host == "" || host.endsWith("")
  }

  private fun buildRequest(target: String, referer: String, session: IHTTPSession, agent: String, includeOrigin: Boolean): okhttp3.Request = okhttp3.Request.Builder()
    .url(target).header("User-Agent", agent)
    .header("Accept", "*/*").header("Accept-Language", "").header("Accept-Encoding", "identity")
    .header("Cache-Control", "no-cache").header("Pragma", "no-cache")
    .header("Sec-Fetch-Dest", "empty").header("Sec-Fetch-Mode", "cors").header("Sec-Fetch-Site", "cross-site")
    .apply {
      if (referer.isNotBlank()) {
        header("Referer", referer)
        if (includeOrigin) originOf(referer)?.let { header("Origin", it) }
      }
      if (session.method == Method.HEAD) head() else get()
      session.headers["range"]?.takeIf { it.isNotBlank() }?.let { header("Range", it) }
      session.headers["if-range"]?.takeIf { it.isNotBlank() }?.let { header("If-Range", it) }
    }.build()

  private fun originOf(value: String): String? = runCatching {
    val uri = URI.create(value); val authority = uri.rawAuthority ?: return null
    "${uri.scheme ?: return null}://$authority"
  }.getOrNull()

  private fun warmOrigin(target: String, referer: String) {
    runCatching {
      val uri = URI.create(target); val authority = uri.rawAuthority ?: return
      val origin = "${uri.scheme}://$authority/"
      if (origin.trimEnd(*charArrayOf()) == target.trimEnd(*charArrayOf())) return
      val request = okhttp3.Request.Builder().url(origin).header("User-Agent", desktopUserAgent)
        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
        .header("Accept-Language", "")
        .apply { if (referer.isNotBlank()) header("Referer", referer) }
        .get().build()
      client.newCall(request).execute().close()
    }
  }

  private fun copyResponseHeaders(response: Response, upstream: okhttp3.Response) {
    upstream.header("Content-Range")?.let { response.addHeader("Content-Range", it) }
    upstream.header("Accept-Ranges")?.let { response.addHeader("Accept-Ranges", it) }
    upstream.header("ETag")?.let { response.addHeader("ETag", it) }
    upstream.header("Last-Modified")?.let { response.addHeader("Last-Modified", it) }
    response.addHeader("Cache-Control", "no-store")
  }

  private class ProxyStatus(private val code: Int, private val reason: String) : Response.IStatus {
    override fun getRequestStatus(): Int = code
    override fun getDescription(): String = "$code $reason"
  }

  private class ClosingInputStream(source: InputStream, private val response: okhttp3.Response) : FilterInputStream(source) {
    @Throws(IOException::class)
    override fun close() {
      try { super.close() } finally { response.close() }
    }
  }
}
