package flipboard.testing

import android.app.Dialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import flipboard.StartRunner
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a user does on the screens: finds and taps what is shown; makes a new account and opens its home. */
object Screens {
    /** The view under [root] showing [text] (or, when [partial], a text holding it). */
    fun find(root: View, text: String, partial: Boolean = false): View? = when {
        root is TextView && (root.text.toString() == text || partial && root.text.contains(text)) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text, partial) }
        else -> null
    }

    /** The shown view under [root] that passes [test]. */
    fun find(root: View, test: (View) -> Boolean): View? = when {
        root.isShown && test(root) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), test) }
        else -> null
    }

    /** The first text field under [root]. */
    fun editText(root: View): EditText? = when (root) {
        is EditText -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { editText(root.getChildAt(it)) }
        else -> null
    }

    /** Taps the view showing [text] under [root]. */
    fun tap(root: View, text: String, partial: Boolean = false) = tap(StandIn.waitFor { find(root, text, partial) })

    /** Taps [target]: its nearest clickable parent, or its row in a list. */
    fun tap(target: View) {
        var view: View? = target
        while (view != null && !view.hasOnClickListeners()) {
            val parent = view.parent
            if (parent is AbsListView) {
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                return
            }
            view = parent as? View
        }
        view!!.performClick()
    }

    /** The shown dialog that shows [text]. */
    fun dialogWith(text: String): Dialog =
        StandIn.waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && find(it.window!!.decorView, text) != null } }

    /** A new account [name] (password `<name>-secret`) made on the server, signed in. */
    fun newUser(name: String): String {
        StandIn.app().flapNetwork.connect(name, null, "$name-secret", "${name.uppercase()} Test", "test", null).blockingFirst()
        check(StandIn.signIn(name) == null)
        FavoritesManager.clearCache()
        return FlipboardManager.instance.user.uid
    }

    /** A later start on a phone, signed in as [user]: the home (no favourites cached from another user). */
    fun home(user: String): HomeCarouselActivity {
        StandIn.app()
        check(StandIn.signIn(user) == null)
        FavoritesManager.clearCache()
        return StartRunner.launch(false, true, user, null) as HomeCarouselActivity
    }

    /** [user] signed in (first launch done) opens [link] as the link handler does: the SectionActivity it starts. */
    fun openSection(user: String, link: String): SectionActivity {
        val app = StandIn.app()
        check(StandIn.signIn(user) == null)
        app.setShowFirstLaunch(false)
        val context = RuntimeEnvironment.getApplication()
        FlipboardUrlHandler.handleUrl(context, Uri.parse(link), "test", null)
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
    }
}
