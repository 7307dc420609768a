package flipboard.activities

import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink

/** Opens the section of the author that a tap on [item]'s byline names, from [activity]. */
class AuthorClickListener(private val item: FeedItem, private val activity: BaseActivity) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        SectionLauncher.of(link).launch(activity, "media_player", null, item.id)
    }
}
