package flipboard.settings

import android.preference.Preference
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

/** Help (I2): a settings row's FAQ link, the FAQs, and contacting support through NewConversationView. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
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
        val before = Support.getConversations().size

        support.findViewById<TextView>(ResourceIds.hs__conversationDetail).text = "Videos do not play on my phone."
        send.performClick()
        assertEquals(before + 1, Support.getConversations().size)
        val shown = StandIn.waitFor { StandIn.texts(support.findViewById(ResourceIds.hs__messagesList)).takeIf { it.size >= 2 } }
        assertTrue(shown.toString(), shown.first().startsWith("Support: Hi") && shown.first().contains("https://") && shown[1] == "You: Videos do not play on my phone.")
    }
}
