package flipboard.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.resources.ResourceIds
import com.google.android.material.textfield.TextInputLayout
import com.helpshift.support.Support
import com.helpshift.support.newconversation.SupportActivity
import flipboard.activities.SettingsActivity
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Help (I2): a settings row's FAQ link, the FAQs, contacting support through NewConversationView, and the conversation (ReplyBoxView). */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpshiftTest {

    @Test
    fun faqLinkOpensItsFaqsAndContactingSupportStartsAConversation() {
        StandIn.app()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            NavigationHelper.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, "pref_key_enable_reader_view")).setup().get()
        val prefs = settings.findViewById<ListView>(android.R.id.list)
        val row = (0 until prefs.childCount).map { prefs.getChildAt(it) }
            .first { StandIn.texts(it).contains("Reader view") }
        row.findViewById<View>(ResourceIds.preference_contextual_help).performClick()
        val support = Robolectric.buildActivity(SupportActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals(listOf("What is reader view?"), StandIn.texts(support.window.decorView).map { it.substringBefore("\n") }.filter { it.endsWith("?") })

        support.findViewById<View>(ResourceIds.hs__contact_us).performClick()
        val send = support.findViewById<View>(ResourceIds.hs__sendMessageBtn)
        send.performClick()
        val descriptionLayout = support.findViewById<View>(ResourceIds.hs__conversationDetail).parent.parent as TextInputLayout
        assertEquals("Please describe your problem.", descriptionLayout.error)

        support.findViewById<View>(ResourceIds.hs__attach_screenshot).performClick()
        val shot = File.createTempFile("shot", ".png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(support).receiveResult(shadowOf(support).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        assertEquals(View.GONE, support.findViewById<View>(ResourceIds.hs__attach_screenshot).visibility)
        val before = Support.getConversations().size
        support.findViewById<TextView>(ResourceIds.hs__conversationDetail).text = "Videos do not play on my phone."
        send.performClick()
        assertEquals(before + 1, Support.getConversations().size)
        val shown = StandIn.waitFor { StandIn.texts(support.findViewById(ResourceIds.hs__messagesList)).filter { it.isNotEmpty() }.takeIf { it.size >= 5 } }
        assertEquals(listOf(Support.GREETING, "Videos do not play on my phone.", "${shot.length()} B"), shown.filter { !it[0].isDigit() || it.endsWith(" B") })
    }

    @Test
    fun aReplyJoinsTheConversationAnEmptyOneIsRefusedAndTheGreetingsLinkOpens() {
        StandIn.app()
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        support.findViewById<View>(ResourceIds.hs__contact_us).performClick()
        support.findViewById<TextView>(ResourceIds.hs__conversationDetail).text = "My magazine lost its cover."
        support.findViewById<View>(ResourceIds.hs__sendMessageBtn).performClick()

        val reply = support.findViewById<TextView>(ResourceIds.hs__messageText)
        val send = support.findViewById<View>(ResourceIds.hs__sendMessageBtn)
        assertTrue(!send.isEnabled)
        send.performClick()
        assertEquals("Please describe your problem.", support.findViewById<TextView>(ResourceIds.errorReplyTextView).text.toString())
        reply.text = "It happens on every magazine."
        assertTrue(send.isEnabled)
        send.performClick()
        assertEquals("", reply.text.toString())
        val list = support.findViewById<View>(ResourceIds.hs__messagesList)
        StandIn.waitUntil { "It happens on every magazine." in StandIn.texts(list) }

        val greeting = StandIn.waitFor { texts(list).firstOrNull { it.text.toString() == Support.GREETING } }
        val url = "https://help.newsapp.example/faq"
        shadowOf(support.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser"; applicationInfo = ApplicationInfo().apply { packageName = "browser" } }
        })
        (greeting.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(greeting) }
        assertEquals(url, shadowOf(support).nextStartedActivity.dataString)
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
