package flipboard.gui.section

import flipboard.activities.BaseActivity
import flipboard.model.ValidSectionLink

/** Opens the section of a tapped link in a sheet's header text. */
internal class SectionLinkCallback(private val activity: BaseActivity, private val navFrom: String) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) = SectionLauncher.of(link).launch(activity, navFrom)
}
