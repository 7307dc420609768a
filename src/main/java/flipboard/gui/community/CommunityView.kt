package flipboard.gui.community

import android.widget.TextView
import flipboard.activities.BaseActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/** The toolbar's label of a community group: the group's name, opening its feed when tapped. */
class CommunityView(private val activity: BaseActivity, private val section: Section, private val navFrom: String) {

    fun build(): TextView = TextView(activity).apply {
        text = section.displayTitle
        setOnClickListener { SectionLauncher.of(section).launch(activity, navFrom) }
    }
}
