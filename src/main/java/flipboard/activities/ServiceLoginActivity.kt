package flipboard.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SectionRefresher

/**
 * Signs the user in to the service named by the "service" extra (twitter, thanks, a publisher …): a web
 * page of the server's login flow for it, for a subscription when "subscribe" is set. The flow ends on the link
 * flipboard://servicelogin?service=…&success=…: on success the user's accounts are refreshed from the server (the
 * new one reaches the session as an AccountAddedEvent), the result is RESULT_OK and the service's section opens, fetched
 * here (its screen doesn't fetch another service's section), unless "viewSectionAfterSuccess" is false. Otherwise, and
 * on back, the result is RESULT_CANCELED.
 */
class ServiceLoginActivity : BaseActivity() {

    override fun getScreenName(): String = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service")
        val entryPoint = intent.getStringExtra("extra_entry_point_for_thanks_login")
            ?: intent.getStringExtra("extra_usage_login_opened_from")
        val flapClient = FlipboardManager.instance.flapClient
        val user = FlipboardManager.instance.user
        val url = if (intent.getBooleanExtra("subscribe", false)) {
            flapClient.buildSubscribeLoginUrl(user, service, entryPoint)
        } else {
            flapClient.buildLoginUrl(user, service, entryPoint)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val link = Uri.parse(url)
                if (link.scheme != "flipboard" || link.host != "servicelogin") return false
                if (link.getBooleanQueryParameter("success", false)) connected(service!!, entryPoint ?: getScreenName()) else finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(url)
    }

    private fun connected(service: String, navFrom: String) {
        FlipboardManager.instance.user.refreshUserInfo(object : FlapClient.Callback<Any?> {
            override fun onSuccess(result: Any?) = FlipboardManager.instance.postOnMainThread {
                setResult(Activity.RESULT_OK)
                if (intent.getBooleanExtra("viewSectionAfterSuccess", true)) {
                    val section = FlipboardManager.instance.user.getOrCreateSection(service, null, null, service, null, false)
                    SectionRefresher.refresh(section)
                    SectionLauncher.of(section).launch(this@ServiceLoginActivity, navFrom)
                }
                finish()
            }

            override fun onError(message: String?) = FlipboardManager.instance.postOnMainThread { finish() }
        })
    }
}
