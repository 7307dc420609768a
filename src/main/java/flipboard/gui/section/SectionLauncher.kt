/*
 * Resolves or creates a Section from a link, an id, a table-of-contents entry, a search result or
 * a drawer item, then opens it. Some factories register new sections as pending on the user
 * session. The link and id factories also copy ad data onto the section through applyAd. launch
 * starts ServiceLoginActivity when the section's service needs a login the user lacks, and
 * SectionActivity otherwise.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import app.usage.UsageTracker
import flipboard.activities.BaseActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

class SectionLauncher private constructor(private val section: Section) {

  fun launch(context: Context, navFrom: String) {
    launch(context, navFrom, null, null, false, null)
  }

  fun launch(context: Context, navFrom: String, originSectionIdent: String?, originItemId: String?) {
    launch(context, navFrom, originSectionIdent, originItemId, false, null)
  }

  fun launch(context: Context, navFrom: String, originSectionIdent: String?, originItemId: String?, isReload: Boolean, intentConsumer: ((Intent) -> Unit)?) {
    val sectionId = section.remoteId
    val intent: Intent
    // Login is shown only when both checks hold. For example, a service that needs login but
    // already has a user account opens SectionActivity directly.
    if (FlipboardManager.instance.needsServiceLogin(sectionId) && !FlipboardManager.instance.user.hasAccount(sectionId)) {
      intent = Intent(context, ServiceLoginActivity::class.java)
      intent.putExtra("service", sectionId)
      intent.putExtra("extra_usage_login_opened_from", navFrom)
    } else {
      intent = SectionActivity.createIntent(context, sectionId, navFrom, originSectionIdent, originItemId, isReload)
      // The extra is added only for a BaseActivity that was not launched by Flipboard. Other
      // contexts get no such extra.
      if (context is BaseActivity && !context.launchedByFlipboard) {
        intent.putExtra("launched_by_flipboard_activity", false)
      }
      // The consumer sees only SectionActivity intents, never the login intent, and runs before
      // startActivity, so its changes take effect.
      if (intentConsumer != null) {
        intentConsumer(intent)
      }
    }
    context.startActivity(intent)
  }

  companion object {
    @JvmStatic
    fun of(section: Section): SectionLauncher {
      val userSession = FlipboardManager.instance.user
      // The section is registered as pending only when the user does not already hold a section
      // with this remoteId.
      if (userSession.getSection(section.remoteId) == null) {
        userSession.addPendingSection(section)
      }
      return SectionLauncher(section)
    }

    @JvmStatic
    fun of(sectionLink: FeedSectionLink): SectionLauncher {
      return of(sectionLink, null, null)
    }

    @JvmStatic
    fun of(sectionLink: FeedSectionLink, ad: Ad?, parentSection: Section?): SectionLauncher {
      // The !! throws if the feed link cannot be converted to a valid section link.
      return of(sectionLink.toValidSectionLink()!!, ad, parentSection)
    }

    @JvmOverloads
    fun of(sectionLink: ValidSectionLink, ad: Ad? = null, parentSection: Section? = null): SectionLauncher {
      // Unlike the TOC, search and drawer factories, this factory registers no pending section.
      val section = Section.fromLink(sectionLink)
      applyAd(section, ad, parentSection)
      return SectionLauncher(section)
    }

    fun createFromToc(tocSection: TocSection): SectionLauncher {
      var section = FlipboardManager.instance.user.getSection(tocSection.remoteid)
      if (section == null) {
        section = Section(tocSection)
        FlipboardManager.instance.user.addPendingSection(section)
      }
      return SectionLauncher(section)
    }

    fun createFromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
      // The numeric id is turned into a string before the lookup, the same as in the drawer-item
      // factory.
      var section = FlipboardManager.instance.user.getSection(searchResultItem.remoteid.toString())
      if (section == null) {
        section = Section(searchResultItem)
        FlipboardManager.instance.user.addPendingSection(section)
      }
      return SectionLauncher(section)
    }

    @JvmStatic
    fun of(sectionItem: ContentDrawerListItemSection): SectionLauncher {
      var section = FlipboardManager.instance.user.getSection(sectionItem.remoteid.toString())
      if (section == null) {
        section = Section(sectionItem)
        FlipboardManager.instance.user.addPendingSection(section)
      }
      return SectionLauncher(section)
    }

    @JvmStatic
    @JvmOverloads
    fun of(sectionId: String, title: String? = null, partnerId: String? = null, service: String? = "flipboard", imageUrl: String? = null, ad: Ad? = null, parentSection: Section? = null, metadata: Map<String, Any>? = null): SectionLauncher {
      // The final false argument and the null second argument go to getOrCreateSection as given.
      // The service defaults to "flipboard".
      val section = FlipboardManager.instance.user.getOrCreateSection(sectionId, null, title, service, imageUrl, false)
      applyAd(section, ad, parentSection)
      // Metadata is always overwritten, including with null when none is passed.
      section.metadata = metadata
      return SectionLauncher(section)
    }

    private fun applyAd(section: Section, ad: Ad?, parentSection: Section?) {
      // Nothing changes without an ad. With an ad, the ad id, ignore flag and metric values are
      // copied, and sourceSectionId is set only when a parent section is given.
      if (ad != null) {
        section.adId = ad.ad_id
        section.ignoreFlag(UsageTracker.getAdIgnoreFlag(ad))
        if (parentSection != null) {
          section.sourceSectionId = parentSection.remoteId
        }
        section.adMetricValues = ad.metric_values
      }
    }
  }
}
