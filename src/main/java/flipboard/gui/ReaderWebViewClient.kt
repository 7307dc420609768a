/*
 * Web client for the reader page: once loading finishes it hands the document payload, as JSON, to
 * the page's loadDocument function. It sends every navigation request to the link callback instead
 * of loading it.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import flipboard.model.ReaderDocument

import app.json.JsonParser

class ReaderWebViewClient(
    context: Context,
    private val onClickLink: ((String) -> Unit)?
) : WebViewClient() {

    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val payload = readerDocument.payload
        view.evaluateJavascript("loadDocument(" + JsonParser.toJson(payload?.document) + ")", null)
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        onClickLink?.invoke(url)
        // Returning true keeps the WebView on the reader page; with a null callback the click is
        // simply dropped.
        return true
    }
}
