package flipboard.gui.section

import flipboard.activities.BaseActivity
import flipboard.model.FeedSectionLink
import flipboard.util.ActionSheet

/** Keeps the topic [link] in [set] while its "show less" row of the sheet is selected. */
internal class FeedSectionLinkToggle(
    private val link: FeedSectionLink,
    private val activity: BaseActivity,
    private val sheet: ActionSheet,
    private val set: MutableSet<FeedSectionLink>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected) set.add(link) else set.remove(link)
    }
}
