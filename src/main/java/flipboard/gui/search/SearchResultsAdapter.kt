/*
 * Renders a mixed list of search rows in a RecyclerView, choosing a holder class from each row's
 * viewType and binding it with the matching SearchListItem subtype. Taps are forwarded to the
 * lambdas passed to the constructor rather than handled here, except story rows, which open the
 * post themselves. Content changes only through setItems, appendItems and replaceItem; the last
 * two build a fresh list, send range notifications so only the affected rows update, and return
 * the new list. Clickable holders attach one listener when created and read the item and position
 * saved by their latest bind. A story row bound at the last index posts reachEndOfList so the
 * caller can fetch and append more rows.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader
import app.util.AppUtils
import app.util.ColorFilters
import app.util.StringFormatter

/**
 * Adapter for search results.
 * Displays and renders the different elements of a search.
 */
class SearchResultsAdapter(
		private val seeMoreSearch: (category: String, searchText: String, position: Int) -> Unit,
		private val seeMoreNavigate: (userId: String) -> Unit,
		private val seeMoreSocial: (userId: String, position: Int) -> Unit,
		private val onItemClicked: (position: Int, item: SearchResultItem) -> Unit,
		private val onSocialMoreItemClicked: (extra: String) -> Unit,
		private val reachEndOfList: () -> Unit
): RecyclerView.Adapter<ViewHolder>() {

	/**
	 * Reassigned as a whole by the three mutators below and never mutated in place; every position
	 * handed to the holders indexes into this list.
	 */
	private var items = listOf<SearchListItem>()

	override fun getItemCount() = items.size

	override fun getItemViewType(position: Int) = items[position].viewType

	/**
	 * Each item's concrete class must match the holder its viewType selects, or the cast throws
	 * ClassCastException. No-results, loading and fetching holders show fixed layouts, so they
	 * fall through with nothing to bind.
	 */
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = items[position]
		when (holder) {
			is HeaderViewHolder              -> holder.bind(item as SearchSocialTitleItem)
			is MoreViewHolder                -> holder.bind(item as SearchMagazineItem, position)
			is MoreNavigateViewHolder        -> holder.bind(item as SearchProfileItem)
			is TopicTagViewHolder            -> holder.bind(item as TopicTagResultItem, position)
			is MagazineViewHolder            -> holder.bind(item as SearchStoryResultItem, position)
			is StoryViewHolder               -> holder.bind(item as SearchPostItem, position)
			is GeneralViewHolder             -> holder.bind(item as SearchTopicResultItem, position)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		// view types as reported by SearchListItem.viewType; anything unknown is shown as a general item
		return when (viewType) {
			0    -> TopicTagViewHolder(parent)
			1    -> MagazineViewHolder(parent)
			3    -> MoreViewHolder(parent)
			4    -> MoreNavigateViewHolder(parent)
			5    -> HeaderViewHolder(parent)
			6    -> NoResultsViewHolder(parent)
			8    -> LoadingViewHolder(parent)
			9    -> StoryViewHolder(parent)
			10   -> FetchingViewHolder(parent)
			else -> GeneralViewHolder(parent)
		}
	}

	/**
	 * Replaces the item at the provided [position] with the provided [moreItems]
	 * list. Returns the updated list of items.
	 */
	fun replaceItem(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
		// Splices moreItems in place of one row. Example: 5 items, position 2, 3 new items gives
		// items 0 and 1, then the 3 new ones, then takeLast(5 - 3 = 2), which is items 3 and 4,
		// for 7 rows in total. Position must lie in 0 until itemCount; position == itemCount makes
		// the takeLast count negative, which throws.
		val newItems = mutableListOf<SearchListItem>()
		newItems.addAll(items.take(position))
		newItems.addAll(moreItems)
		newItems.addAll(items.takeLast(itemCount - (position + 1)))
		this.items = newItems
		// Reported as one removal followed by an insertion at the same index, so RecyclerView can
		// animate the row turning into the new block.
		notifyItemRemoved(position)
		notifyItemRangeInserted(position, moreItems.size)
		return items
	}

	/**
	 * Replaces the current items with the provided [resultItems] list.
	 */
	fun setItems(resultItems: List<SearchListItem>) {
		// The list is stored as given rather than copied; with no per-row diff, every visible row
		// is rebound.
		this.items = resultItems
		notifyDataSetChanged()
	}

	/**
	 * Appends the provided [addedItems] to the current list. Returns the updated list of items.
	 */
	fun appendItems(addedItems: List<SearchListItem>): List<SearchListItem> {
		// Captured before the list grows, because it is where the new rows start. Example: 4
		// existing rows plus 2 added reports an insertion of 2 at position 4.
		val oldItemCount = itemCount
		val newItemsList = mutableListOf<SearchListItem>()
		newItemsList.addAll(items)
		newItemsList.addAll(addedItems)
		this.items = newItemsList
		notifyItemRangeInserted(oldItemCount, addedItems.size)
		return items
	}
	private class FetchingViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_fetching_item, parent, false)
	)

	private class HeaderViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_header_item, parent, false)
	) {

		private val titleView = itemView.findViewById<TextView>(ResourceIds.search_result_header_title)
		private val separatorView = itemView.findViewById<View>(ResourceIds.search_result_header_separator)

		fun bind(headerItem: SearchSocialTitleItem) {
			// The separator is shown only for expanded headers, and the title is always
			// upper-cased regardless of how it arrives.
			titleView.text = headerItem.title.uppercase()
			separatorView.visibility = if (headerItem.isExpanded) View.VISIBLE else View.GONE
		}
	}

	private inner class MoreViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_more_item, parent, false)
	) {

		private val textView = itemView.findViewById<TextView>(ResourceIds.search_result_more_item_text)

		private var moreItem: SearchMagazineItem? = null
		private var position = 0

		init {
			// Expanded rows call seeMoreSocial with moreResult and also pass extra to
			// onSocialMoreItemClicked when it is non-null; collapsed rows call seeMoreSearch with
			// the category instead. A tap before any bind does nothing.
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					moreItem?.let {
						if (it.isExpanded) {
							seeMoreSocial(it.moreResult, position)
							it.extra?.let { onSocialMoreItemClicked(it) }
						} else {
							seeMoreSearch(it.category, it.moreResult, position)
						}
					}
				}
			})
		}

		fun bind(moreItem: SearchMagazineItem, position: Int) {
			this.moreItem = moreItem
			this.position = position

			val context = itemView.context
			// Expanded rows show the title unchanged; collapsed rows insert it into the see-all
			// string resource.
			textView.text = if (moreItem.isExpanded) {
				moreItem.title
			} else {
				StringFormatter.format(context.resources.getString(StringResources.see_all_search_results), moreItem.title)
			}
		}
	}

	private inner class MoreNavigateViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_more_item, parent, false)
	) {

		private val textView = itemView.findViewById<TextView>(ResourceIds.search_result_more_item_text)

		private var moreItem: SearchProfileItem? = null

		init {
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					moreItem?.let {
						// Only category reaches the callback; title is used just for the label.
						seeMoreNavigate(it.category)
					}
				}
			})
		}

		fun bind(moreItem: SearchProfileItem) {
			this.moreItem = moreItem

			val context = itemView.context
			textView.text = StringFormatter.format(context.resources.getString(StringResources.see_all_search_results), moreItem.title)
		}
	}

	private class NoResultsViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_no_results_item, parent, false)
	) {

	}

	private class LoadingViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_loading_view, parent, false)
	) {

		/**
		 * Runs once per holder, since this row binds no data: the spinner's drawable is tinted
		 * with the brand_red color filter and made visible.
		 */
		init {
			val spinner = itemView.findViewById<FLBusyView>(ResourceIds.search_result_loading_spinner)
			val context = parent.context
			spinner.indeterminateDrawable.colorFilter = ColorFilters.createColorFilter(context, ColorRes.brand_red)
			spinner.visibility = View.VISIBLE
		}
	}

	private inner class MagazineViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_magazine_item, parent, false)
	) {

		private val imageView = itemView.findViewById<FLMediaView>(ResourceIds.search_result_magazine_image_view)
		private val titleView = itemView.findViewById<TextView>(ResourceIds.search_result_magazine_title_text)
		private val authorView = itemView.findViewById<TextView>(ResourceIds.search_result_magazine_author_text)
		private val metricsView = itemView.findViewById<TextView>(ResourceIds.search_result_magazine_metrics_text)

		private var item: SearchResultItem? = null
		private var position: Int = 0

		init {
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					item?.let {
						onItemClicked(position, it)
					}
				}
			})
		}

		fun bind(magazineItem: SearchStoryResultItem, position: Int) {
			// apply saves the result item into the holder field read by the click listener while
			// also keeping it in a local for the rest of the bind.
			val item = magazineItem.searchResultItem.apply { this@MagazineViewHolder.item = this@apply }
			this.position = position

			val context = itemView.context
			ImageLoader
					.with(context)
					.placeholder(DrawableRes.light_gray_box)
					.load(item.imageURL)
					.into(imageView)

			titleView.text = item.title
			// A null or empty author gives null instead of a byline with an empty name.
			AppUtils.setTextOrHide(authorView, item.magazineAuthor?.takeIf { it.isNotEmpty() }?.let {
				StringFormatter.format(context.getString(StringResources.toc_magazine_byline), it)
			})
			AppUtils.setTextOrHide(metricsView, item.metricsDisplay)
		}
	}

	private inner class GeneralViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_general_item, parent, false)
	) {

		private val imageView = itemView.findViewById<FLMediaView>(ResourceIds.search_result_general_image_view)
		private val titleView = itemView.findViewById<UsernameTextView>(ResourceIds.search_result_general_title_text)
		private val subtitleView = itemView.findViewById<TextView>(ResourceIds.search_result_general_subtitle_text)

		private var generalItem: SearchTopicResultItem? = null
		private var position: Int = 0

		init {
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					generalItem?.let {
						onItemClicked(position, it.searchResultItem)
					}
				}
			})
		}

		fun bind(generalItem: SearchTopicResultItem, position: Int) {
			this.generalItem = generalItem
			this.position = position

			val item = generalItem.searchResultItem
			// Favicon results use the small icon size and all others use the standard result image
			// size, so a recycled holder is resized on every bind.
			val imageSizeRes = if (item.isFavicon) {
				DimenRes.small_icon_size
			} else {
				DimenRes.search_result_item_image_size
			}

			val context = itemView.context
			val imageSize = context.resources.getDimensionPixelSize(imageSizeRes)
			// The params are changed in place and then assigned back, because setting layoutParams
			// requests a new layout where changing fields alone would not.
			imageView.layoutParams.apply {
				width = imageSize
				height = imageSize
			}.let { imageView.layoutParams = it }

			// With a URL the image loads cropped to a circle behind the profile placeholder; with
			// no URL the same drawable is set directly, replacing whatever a recycled holder last
			// showed.
			item.imageURL?.let {
				val placeHolderId = DrawableRes.icon_profile_down
				ImageLoader
						.with(context)
						.circle()
						.placeholder(placeHolderId)
						.load(it)
						.into(imageView)

			} ?: imageView.setImageResource(DrawableRes.icon_profile_down)

			titleView.text = item.title
			titleView.setVerifiedType(item.verifiedType)
			AppUtils.setTextOrHide(subtitleView, item.description)
		}
	}

	private inner class TopicTagViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_topic_item, parent, false)
	) {

		private val topicTagView = itemView.findViewById<TopicTagView>(ResourceIds.search_result_topic_tag)

		private var item: SearchResultItem? = null
		private var position: Int = 0

		init {
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					item?.let {
						onItemClicked(position, it)
					}
				}
			})
		}

		fun bind(topicTagItem: TopicTagResultItem, position: Int) {
			// A null title is shown as an empty string.
			topicTagItem.searchResultItem.apply { item = this }.let { topicTagView.setTopicText(it.title.orEmpty()) }
			this.position = position
		}
	}

	private inner class StoryViewHolder(parent: ViewGroup): ViewHolder(
			LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_story_item, parent, false)
	) {

		private val imageView = itemView.findViewById<FLMediaView>(ResourceIds.search_result_story_image_view)
		private val titleView = itemView.findViewById<TextView>(ResourceIds.search_result_story_title_text)
		private val attributionView = itemView.findViewById<TextView>(ResourceIds.search_result_story_attribution_text)

		/**
		 * Both fields are set on bind; the click listener opens the post only once both are
		 * non-null, passing "main_search" as the final argument.
		 */
		private var storyItem: PostItem<FeedItem>? = null
		private var section: Section? = null

		init {
			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					val item = storyItem
					val section = section
					if (item != null && section != null) {
						ItemOpener.openFeedItem(item, section, 0, ActivityUtils.getActivity(itemView), false, itemView, "main_search")
					}
				}
			})
		}

		fun bind(storyItem: SearchPostItem, position: Int) {
			section = storyItem.section

			val item = storyItem.postItem
			titleView.text = item.title
			// Only the first image is loaded, using its largest available URL; with no images
			// nothing is loaded into the view.
			item.images?.firstOrNull()?.let {
				ImageLoader.with(itemView.context).load(it.largestAvailableUrl).into(imageView)
			}
			this.storyItem = storyItem.postItem

			val context = itemView.context
			val resolvedItem = item.legacyItem
			val attribution = FollowerCountFormatter.buildAttribution(
					context,
					section,
					resolvedItem,
					AppUtils.getColor(context, ColorRes.gray_medium),
					true,
					false,
					false
			)
			AppUtils.setTextOrHide(attributionView, attribution)

			// Only story rows perform this check, so the end-of-list callback fires only when the
			// final row is a story. It is posted instead of called directly because RecyclerView
			// rejects adapter changes, such as the appendItems a caller may make in response,
			// while it is binding or laying out.
			if (position == items.size - 1) {
				itemView.post(object : Runnable {
					override fun run() {
						reachEndOfList()
					}
				})
			}
		}
	}
}
