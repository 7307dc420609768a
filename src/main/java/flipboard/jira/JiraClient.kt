/*
 * Builds the tracker API on first access to api. It copies the app's shared HTTP client, adds an
 * interceptor that stamps headers on every request, and sets the base URL from prefs or a default.
 */
package flipboard.jira

import app.json.JsonParser
import app.util.AppUtils
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class JiraClient {

    /**
     * Kotlin's default lazy is synchronized, so each JiraClient builds only one Retrofit instance,
     * even when threads race.
     */
    private val apiLazy = lazy {
        val okHttpClientBuilder = FlipboardManager.instance
                .networkManager
                .client
                .newBuilder()
        // The user id and backend host are read on every request, not once at build time, so later
        // changes reach the next call.
        okHttpClientBuilder.interceptors().add(Interceptor { chain ->
            val newRequestBuilder = chain.request().newBuilder()
            newRequestBuilder.addHeader("Accept", "application/json")
            val flipboardUserId = FlipboardManager.instance.user.uid
            newRequestBuilder.addHeader("FlUserID", flipboardUserId)
            // The fallback host is used when the pref is missing.
            val backendHost = AppUtils.getString(AppPrefs.prefs, "server_baseurl") ?: "https://backend.example"
            newRequestBuilder.addHeader("FlBackendHost", backendHost)
            chain.proceed(newRequestBuilder.build())
        })
        val okHttpClient = okHttpClientBuilder.build()
        val retrofit = Retrofit.Builder()
                .baseUrl(AppUtils.getString(AppPrefs.prefs, "jira_baseurl") ?: "https://issues.example/rest/api/2/")
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonParser.serializer()))
                .build()
        retrofit.create(JiraApi::class.java)
    }

    val api: JiraApi by apiLazy

    companion object
}
