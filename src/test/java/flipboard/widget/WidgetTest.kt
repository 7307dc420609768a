package flipboard.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @Test
    fun mediumWidgetShowsACoverStoryOfTheSignedInUser() {
        val app = StandIn.app()
        app.setShowFirstLaunch(false)
        assertEquals(null, StandIn.signIn("julia"))

        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, LayoutRes.appwidget_loading_medium)
        val title = StandIn.waitFor {
            widgets.getViewFor(id)?.findViewById<TextView>(ResourceIds.widget_title)?.text?.toString()?.takeIf { it.isNotEmpty() }
        }
        val coverStories = app.flapNetwork.updateFeed(listOf("auth/flipboard/coverstories"), null, null, emptyMap()).blockingFirst()
        assertTrue(title, coverStories.sections!!.first().items!!.any { it.title == title })
        // the user takes the widget off the home screen again (its manager stops following user changes)
        FlipboardWidgetMedium().onDeleted(RuntimeEnvironment.getApplication(), intArrayOf(id))
    }
}
