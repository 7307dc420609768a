package flipboard.testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appcenter.ingestion.IngestionServer
import com.microsoft.appcenter.DependencyConfiguration
import flap.server.FlapServer
import jira.server.JiraServer
import flint.server.FlintServer
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicReference

/** The Flap server stand-in, started once for all tests, and the app's core pointed at it. */
object StandIn {
    val server: FlapServer by lazy { FlapServer().start() }

    /** The Jira stand-in that bug reports go to. */
    val jira: JiraServer by lazy { JiraServer().start() }

    /** The Flint ad server stand-in that the ad requests, impressions, clicks and metrics go to. */
    val flint: FlintServer by lazy { FlintServer().start() }

    /** App Center's ingestion stand-in, the SDK's HTTP client: crash reports never leave the machine. */
    val appCenter: IngestionServer by lazy { IngestionServer().also { DependencyConfiguration.setHttpClient(it) } }

    /** Starts the app's core as its entry points do, on the stand-in. */
    fun app(): FlipboardManager {
        newProcess()
        CoreInitializer.init(RuntimeEnvironment.getApplication())
        return FlipboardManager.instance
    }

    /**
     * What a new process of the app starts from: no FlipboardManager and no usage manager yet (each test has a new
     * Application, but the JVM keeps the app's singletons), and the app pointed at the stand-ins.
     */
    @JvmStatic
    fun newProcess() {
        // each Robolectric sandbox (graphics mode, SDK) has its own stand-ins: the app is pointed at this one's
        System.setProperty(FlipboardManager.PROP_SERVER_BASEURL, server.baseUrl)
        System.setProperty("flipboard.usage_url", server.baseUrl + "/v1/usage")
        System.setProperty("flipboard.jira_baseurl", jira.baseUrl)
        System.setProperty("flipboard.adserver_baseurl", flint.baseUrl)
        appCenter
        System.setProperty("robolectric.bindRealServices", "true") // the host binds the app's own services (media playback)
        // the old process's delayed work (a user-state sync, sent with the next user's cookie) dies with it
        (FlipboardManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as FlipboardManager?)?.timer?.cancel()
        for (singleton in listOf(FlipboardManager::class.java.getDeclaredField("instance"), UsageEvent::class.java.getDeclaredField("sharedUsageManager"))) {
            singleton.isAccessible = true
            singleton.set(null, null)
        }
        // Play services keep the first test's context and the manifest data read through it: a new process has neither
        Class.forName("com.google.android.gms.common.wrappers.Wrappers").getDeclaredField("zzb").apply { isAccessible = true }
            .set(null, com.google.android.gms.common.wrappers.Wrappers())
        Class.forName("com.google.android.gms.common.internal.zzt").getDeclaredField("zzb").apply { isAccessible = true }.set(null, false)
    }

    /** Runs [start] and waits for the value it hands to its callback, running the main looper meanwhile. */
    @Suppress("UNCHECKED_CAST")
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val none = Any()
        val result = AtomicReference<Any?>(none)
        start { result.set(it) }
        waitUntil { result.get() !== none }
        return result.get() as T
    }

    /** Waits until [value] gives something (not null), running the main looper meanwhile. */
    fun <T : Any> waitFor(timeoutMs: Long = 15_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer in time" }
            Thread.sleep(5)
        }
    }

    fun waitUntil(condition: () -> Boolean) {
        waitFor { condition().takeIf { it } }
    }

    /** The texts of all text views under [view], shown or not (e.g. on a pager's next page). */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs [username] in through AccountLogin, as the login screen does; null on success, else the error shown. */
    fun signIn(username: String, password: String = "$username-secret"): String? = await { done ->
        AccountLogin.signInWithCredentials(username, password, null, false, object : AccountLogin.ResultListener {
            override fun onSuccess(source: AccountLogin.SignInMethod, login: Boolean, usedCredential: AccountLogin.UserCredential?) = done(null)
            override fun onError(errorMessage: String?, credential: AccountLogin.UserCredential?) = done(errorMessage ?: "")
        })
    }
}
