package flipboard.activities

import flipboard.gui.section.PageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/** The debug settings' page layout override: the template named by "pref_key_force_template" is used for every page. */
object FLPreferenceFragment {
    val forcedTemplate: SectionPageTemplate?
        get() = FlipboardManager.instance.sharedPreferences.getString("pref_key_force_template", null)?.let { PageTemplates.named(it) }
}
