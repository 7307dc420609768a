package flipboard.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.service.FlipboardManager

/**
 * Signs the user in to the service named by the "service" extra (twitter, thanks, a publisher …): a web
 * page of the server's login flow for it, for a subscription when "subscribe" is set.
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
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(url)
    }
}
