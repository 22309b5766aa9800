package com.uplay.parser

import okhttp3.Cookie
import okhttp3.HttpUrl

/** The cookie store that every OkHttp client of the process shares. */
object ParserCore {
    /**
     * The list is touched only inside the synchronized methods below, which lock this object.
     */
    private val cookies = mutableListOf<Cookie>()

    /** A cookie replaces the stored one with the same name, domain and path. */
    @Synchronized
    fun saveCookies(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies += cookie
        }
    }

    /** The unexpired cookies that match the URL; expired ones are dropped from the store. */
    @Synchronized
    fun loadCookies(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // A cookie sent with a past Expires is stored but never returned.
        cookies.removeAll { it.expiresAt <= now }
        // Cookie.matches checks the domain, the path and the secure flag against the URL.
        return cookies.filter { it.matches(url) }
    }
}
