/*
 * Holder whose whole item view is a PersistentVideoAdView. bind takes the ad out of an AdVastItem
 * and hands it, with the ad manager and section, to that view.
 */
package app.board.layout

import android.view.ViewGroup
import app.resources.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class VideoAdViewHolder(
    private val persistentVideoAdView: PersistentVideoAdView,
    private val adManager: AdManager,
    section: Section
) : SectionItemHolder(persistentVideoAdView) {

  /**
   * The section passed to bind is used, not the one given to the constructor. Any item that is not
   * an AdVastItem fails the cast.
   */
  override fun bind(packageItem: PackageItem, section: Section) {
    val adHolder = (packageItem as AdVastItem).adHolder
    val ad = adHolder.ad
    persistentVideoAdView.bindAd(adManager, section, ad)
  }

  companion object {
    /**
     * Builds the view from the parent's context with the persistent_video_ad_ngl layout. The
     * parent supplies only the context, and the view is not attached to it here.
     */
    fun create(parent: ViewGroup, adManager: AdManager, section: Section): VideoAdViewHolder =
      VideoAdViewHolder(
          PersistentVideoAdView(parent.context, R.layout.persistent_video_ad_ngl),
          adManager,
          section
      )
  }
}
