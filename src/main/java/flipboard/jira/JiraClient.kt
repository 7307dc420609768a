package flipboard.jira

import app.json.JsonParser
import app.util.AppUtils
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import m.w
import p.u
import p.z.a.h_2

class JiraClient {

    private val apiLazy = lazy {
        val okHttpClientBuilder = FlipboardManager.instance
                .networkManager
                .httpClient
                .A()
        okHttpClientBuilder.G().add(w { chain ->
            val newRequestBuilder = chain.e().g()
            newRequestBuilder.a("Accept", "application/json")
            val flipboardUserId = FlipboardManager.instance.user.uid
            newRequestBuilder.a("FlUserID", flipboardUserId)
            val backendHost = AppUtils.getStringOrNull(AppPrefs.prefs, "server_baseurl") ?: "https://backend.example"
            newRequestBuilder.a("FlBackendHost", backendHost)
            chain.a(newRequestBuilder.a())
        })
        val okHttpClient = okHttpClientBuilder.a()
        val retrofit = u.b()
                .a("https://issues.example/rest/api/2/")
                .a(okHttpClient)
                .a(h_2.a())
                .a(p.a0.a.a.a(JsonParser.serializer()))
                .a()
        retrofit.a(JiraApi::class.java)
    }

    val api: JiraApi by apiLazy

    companion object
}
