package flipboard.io

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiCookieJarTest {

    private val api = "https://api.app.example/v1/users/login".toHttpUrl()
    private val other = "https://ads.other.example/track".toHttpUrl()

    @Test
    fun keepsCookiesOfOwnHostsAndSendsThemOnlyThere() {
        val jar = ApiCookieJar()
        val session = Cookie.parse(api, "session=abc; Path=/")!!
        jar.saveFromResponse(api, listOf(session))
        jar.saveFromResponse(other, listOf(Cookie.parse(other, "tracker=1")!!))

        assertEquals(listOf(session), jar.loadForRequest("https://api.app.example/v1/sections".toHttpUrl()))
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(other))
    }
}
