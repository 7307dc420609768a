/*
 * Draws a square tile with a background image, a title, a subtitle and small type, private and
 * options icons for magazines, boards, community groups or TOC sections. bind chooses between the
 * magazine and board paths by item type, while bindGroup and bindTocSectionImage are called
 * directly. Every bind path clears the background, loads an image over a placeholder, and sets the
 * subtitle and the icon visibilities, so nothing from an earlier bind carries over. Layout puts
 * the options icon at the top end with the title to its left and the subtitle below it, and lines
 * up the bottom icons from right to left.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import core.res.R
import app.toolbox.Format
import flipboard.gui.section.communities.CommunityItem
import flipboard.gui.section.communities.SectionListItem2 as SectionListItem
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

class MagazineTileView(context: Context) : MarginViewGroup(context) {
	private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
	val titleTextView: TextView by bindView(R.id.magazine_tile_title)
	private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
	private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
	private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
	private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
	private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

	init {
		val inflater = LayoutInflater.from(context)
		inflater.inflate(R.layout.magazine_tile, this)
	}

	/**
	 * Items that are neither MagazineItem nor BoardItem leave the tile as it is; showDetails
	 * reaches only the magazine path.
	 */
	fun bind(magazineGridItem: SectionListItem, showDetails: Boolean, showOptions: Boolean, backgroundRes: Int) {
		if (magazineGridItem is SectionListItem.MagazineItem) {
			bindMagazine(magazineGridItem.magazine, showDetails, showOptions, backgroundRes)
		} else if (magazineGridItem is SectionListItem.BoardItem) {
			bindSection(magazineGridItem.boardInfo, showOptions, backgroundRes)
		}
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val paddingStart = getPaddingLeft()
		val paddingTop = getPaddingTop()
		val maxRight = r - l
		val maxBottom = b - t
		val paddingEnd = maxRight - getPaddingRight()
		val paddingBottom = maxBottom - getPaddingBottom()
		MarginViewGroup.layoutCentered(backgroundImageView, paddingStart, paddingTop, paddingEnd, paddingBottom)
		// layoutRight returns the width it used, so this gives the title's right limit; with
		// paddingEnd 300 and a 48-wide options icon, the title stops at 252.
		val paddingEndChild1 = paddingEnd - MarginViewGroup.layoutRight(optionsIconView, paddingEnd, paddingTop, paddingBottom, Gravity.TOP)
		// paddingEndChild2 is the y just below the title, where the subtitle starts, although its
		// name suggests an end edge.
		val paddingEndChild2 = paddingTop + MarginViewGroup.layoutTop(titleTextView, paddingTop, paddingStart, paddingEndChild1, Gravity.START)
		MarginViewGroup.layoutTop(subtitleTextView, paddingEndChild2, paddingStart, paddingEnd, Gravity.START)
		// The bottom row is laid out right to left: the spacer, then the type icon at the spacer's
		// left edge, then the private icon at the type icon's left edge.
		val paddingEndChild3 = paddingEnd - MarginViewGroup.layoutRight(iconsSpacerView, paddingEnd, paddingTop, paddingBottom, Gravity.BOTTOM)
		val paddingEndChild4 = paddingEndChild3 - MarginViewGroup.layoutRight(typeIconView, paddingEndChild3, paddingTop, paddingBottom, Gravity.BOTTOM)
		MarginViewGroup.layoutRight(privateIconView, paddingEndChild4, paddingTop, paddingBottom, Gravity.BOTTOM)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Tiles are square: the height spec is built from the width.
		val wSpec = View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
		val hSpec = View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
		measureChildWithMargins(backgroundImageView, wSpec, hSpec)
		measureChildWithMargins(optionsIconView, wSpec, hSpec)
		// The options icon is measured first so its width can be counted as used width, which
		// keeps the title clear of it.
		measureChildWithMargins(titleTextView, wSpec, MarginViewGroup.getChildWidth(optionsIconView), hSpec, 0)
		measureChildWithMargins(iconsSpacerView, wSpec, hSpec)
		measureChildWithMargins(typeIconView, wSpec, hSpec)
		measureChildWithMargins(privateIconView, wSpec, hSpec)
		// The title's height plus the taller of the two icons counts as used height, reserving
		// room for the subtitle; this needs those views measured earlier.
		measureChildWithMargins(subtitleTextView,
				wSpec, 0, hSpec, MarginViewGroup.getChildHeight(titleTextView) +
				Math.max(MarginViewGroup.getChildHeight(typeIconView), MarginViewGroup.getChildHeight(privateIconView)))
		super.onMeasure(wSpec, hSpec)
	}

	fun bindGroup(groupItem: CommunityItem, showOptions: Boolean, defaultBackgroundImageRes: Int) {
		val magazine = groupItem.magazine
		backgroundImageView.clear()
		ImageLoader.with(getContext())
				.placeholder(defaultBackgroundImageRes)
				.load(magazine.image)
				.into(backgroundImageView)
		privateIconView.setVisibility(View.GONE)
		typeIconView.setVisibility(View.GONE)
		subtitleTextView.setText("")
		titleTextView.setText(magazine.title)
		optionsIconView.setVisibility(if (showOptions) View.VISIBLE else View.GONE)
	}

	private fun bindMagazine(magazine: Magazine, showDetails: Boolean, showOptions: Boolean, defaultBackgroundImageRes: Int) {
		backgroundImageView.clear()
		ImageLoader.with(getContext())
				.placeholder(defaultBackgroundImageRes)
				.load(magazine.image)
				.into(backgroundImageView)
		privateIconView.setVisibility(View.GONE)
		typeIconView.setVisibility(View.GONE)
		subtitleTextView.setText("")
		titleTextView.setText(magazine.title)
		if (showDetails) {
			// The private icon appears only when isMagazineVisible is false.
			privateIconView.setVisibility(if (magazine.isMagazineVisible()) View.GONE else View.VISIBLE)
			val userSession = FlipboardManager.instance.user
			// Magazines owned by someone else get the group icon and a byline.
			if (magazine.author?.userid != userSession.uid) {
				typeIconView.setImageResource(R.drawable.ic_group_small)
				typeIconView.setVisibility(View.VISIBLE)
				// If the author or the author's display name is null, let returns null and the
				// subtitle is set to null; otherwise the byline string is formatted with the
				// display name.
				subtitleTextView.setText(magazine.author?.authorDisplayName?.let {
					Format.format(getResources().getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName)
				})
			}
		}
		optionsIconView.setVisibility(if (showOptions) View.VISIBLE else View.GONE)
	}

	private fun bindSection(section: TocSection, showOptions: Boolean, defaultBackgroundImageRes: Int) {
		backgroundImageView.clear()
		var remoteImage: Image? = null
		val userSession = FlipboardManager.instance.user
		// The image comes from the user's stored section with the same remoteid, not from the
		// TocSection passed in; with no stored section or no tocItem, load gets null.
		val sectionFromDB = userSession.getSection(section.remoteid)
		if (sectionFromDB != null) {
			remoteImage = sectionFromDB.tocItem?.getAvailableImage()
		}
		ImageLoader.with(getContext())
				.placeholder(defaultBackgroundImageRes)
				.load(remoteImage)
				.into(backgroundImageView)
		subtitleTextView.setText("")
		titleTextView.setText(section.title)
		// Board tiles always show the private icon, and the smart icon appears only when rootTopic
		// is non-null.
		privateIconView.setVisibility(View.VISIBLE)
		typeIconView.setVisibility(if (section.rootTopic != null) View.VISIBLE else View.GONE)
		// The drawable is set even when the icon is GONE, so it is ready if a later bind shows it.
		typeIconView.setImageResource(R.drawable.ic_smart_small)
		optionsIconView.setVisibility(if (!showOptions) View.GONE else View.VISIBLE)
	}

	/**
	 * Unlike the other bind paths, this one always hides the options icon.
	 */
	fun bindTocSectionImage(tocSection: TocSection, defaultBackgroundImageRes: Int) {
		backgroundImageView.clear()
		ImageLoader.with(getContext())
				.placeholder(defaultBackgroundImageRes)
				.load(tocSection.image)
				.into(backgroundImageView)
		subtitleTextView.setText("")
		titleTextView.setText(tocSection.title)
		privateIconView.setVisibility(View.GONE)
		typeIconView.setVisibility(View.GONE)
		optionsIconView.setVisibility(View.GONE)
	}

}
