/*
 * Shows the user's home favorites in a bottom sheet where they can be reordered, removed, hidden
 * or personalized. The constructor inflates the view and loads favorites on the IO thread.
 * `renderFavorites` rebuilds the shared `favorites` list with cover stories always at index 0, and
 * the adapter reads that list. Dragging reorders the list locally, and only the drop sends the
 * move to `FavoritesManager`. Remove actions re-render from the list they get back. On dismiss, a
 * usage event records whether any edit was attempted, through `dialogShown`. `showDialog` must run
 * before a personalize click, because that click dismisses `dialog`.
 */
package flipboard.gui.board

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.util.StringFormatter
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import app.util.subscribeOnIo
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.ActionPopupMenu
import flipboard.gui.drag.ItemTouchCallback
import flipboard.io.FavoritesManager
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader

class FavoritesReorderDialog(
        private val activity: BaseActivity,
        private val navMethod: MethodEventData
) {

    /**
     * Despite its name, this is set to true when a drag is dropped or a remove button is pressed,
     * not when the sheet opens. On dismiss it is reported as success 1 or 0.
     */
    private var dialogShown = false
    /**
     * Assigned only in `showDialog`.
     */
    private lateinit var dialog: Dialog
    /**
     * Inflated with no parent so it can be handed to the bottom sheet later as its content.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * Backing list for the adapter: cover stories first, then the fetched favorites in their given
     * order.
     */
    private val favorites = mutableListOf<Section>()
    private val adapter = FavoritesAdapter()
    /**
     * Assigned in `init` after the adapter is attached. View holders use it to start drags from
     * the handle.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager

        // Every emission re-renders the list. An error is only printed, so the list stays empty.
        observeOnMain(subscribeOnIo(FavoritesManager.fetchFavorites())).subscribe(object : DisposableSubscriber<List<Section>>() {
            override fun onNext(it: List<Section>) {
                renderFavorites(it)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        })

        // Long-press drag is off, so a drag starts only from the handle's touch listener in
        // `bindSection`.
        val callback = ItemTouchCallback(adapter, manager, enableDragViaLongPress = false)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Replaces the whole list. Callers must pass lists without cover stories, because cover
     * stories are added again at the front.
     */
    private fun renderFavorites(newFavorites: List<Section>) {
        favorites.clear()
        favorites.add(FlipboardManager.instance.user.coverStories)
        favorites.addAll(newFavorites)
        adapter.notifyDataSetChanged()

        val format = activity.getString(R.string.x_of_y)
        // The count leaves out dynamic feeds, and cover stories are not in `newFavorites`. For
        // example, five fetched sections with one dynamic feed show "4" of the configured maximum.
        val itemsCount = newFavorites.filterNot { it.meta.dynamicFeed }.size
        countView.text = StringFormatter.format(format, itemsCount, ConfigSettings.instance.MaxFavoritesCount)
    }

    fun showDialog() {
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setContentView(contentView)
        // Runs on every dismiss, including the one a personalize click triggers.
        bottomSheetDialog.setOnDismissListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
            usageEvent.set(UsageEvent.CommonEventData.success, if (dialogShown) 1 else 0)
            usageEvent.set(UsageEvent.CommonEventData.target_id, navMethod)
            usageEvent.submit()
        }
        dialog = bottomSheetDialog
        bottomSheetDialog.show()
    }

    private inner class FavoritesAdapter : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>(), ItemTouchCallback.DragListener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder = FavoriteViewHolder(parent)

        override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) = holder.bindSection(favorites[position])

        override fun getItemCount(): Int = favorites.size

        override fun onItemSwiped(position: Int) {}

        /**
         * Moves one entry by removing and then reinserting it. For example, [C, A, B, D] moving
         * from 1 to 3 removes A to give [C, B, D], then inserts at 3 to give [C, B, D, A]. Nothing
         * is sent to the server here, only on drop.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = targetViewHolder.adapterPosition
            favorites.add(to, favorites.removeAt(from))
            notifyItemMoved(from, to)
        }

        /**
         * Reads the flag set in `bindSection`, so cover stories and dynamic feeds cannot be
         * dragged.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder) = (viewHolder as FavoriteViewHolder).isReorderable()

        /**
         * `fromPos` and `toPos` are adapter positions in the full list. The server expects
         * positions among reorderable sections only, so they are translated first.
         */
        override fun onItemDropped(fromPos: Int, fromHolder: RecyclerView.ViewHolder, toPos: Int, toHolder: RecyclerView.ViewHolder) {
            val progressFragment = FLProgressDialogFragment().apply {
                setTitleRes(R.string.reordering_process)
            }
            progressFragment.show(activity, "reordering")
            dialogShown = true

            // Positions are taken within the list without cover stories and dynamic feeds
            val reorderableSections = favorites.filterNot { it.meta.dynamicFeed || it.isCoverStories }
            // `doFinally` closes the progress dialog on success, on error and on disposal.
            val reorderObservable = observeOnMain(subscribeOnIo(FavoritesManager.moveFavorite(reorderableSections.indexOf(favorites[fromPos]), reorderableSections.indexOf(favorites[toPos]))))
                    .doFinally { progressFragment.dismiss() }

            // Only failure is handled, by printing the error and showing a retry-later dialog. A
            // successful result is not rendered, because the local order already shows the move.
            ActivityUtils.bindTo(reorderObservable, activity).subscribe(object : DisposableSubscriber<List<Section>>() {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    val failureDialogFragment = FLChoiceDialogFragment()
                    failureDialogFragment.setTitleRes(R.string.compose_upload_failed_title)
                    failureDialogFragment.setTitleRes2(R.string.please_try_again_later)
                    failureDialogFragment.show(activity, "error")
                }
            })
        }

        /**
         * The item view is built in code and given a fixed height from dimensions, with full
         * width.
         */
        inner class FavoriteViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView
            private var reorderable = true

            init {
                val itemHeight = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            }

            internal fun bindSection(section: Section) {
                val isCoverStories = section.isCoverStories
                // Kept on the holder so that `canDrag` can ask about the section bound most
                // recently.
                reorderable = !isCoverStories && !section.meta.dynamicFeed
                // Cover stories cannot be removed. Dynamic feeds keep the button, which offers
                // hiding instead.
                reorderItemView.removeButton.visibility = if (isCoverStories) View.GONE else View.VISIBLE
                // `INVISIBLE` rather than `GONE` keeps the handle's space, so rows stay aligned.
                reorderItemView.reorderHandleView.visibility = if (reorderable) View.VISIBLE else View.INVISIBLE
                // Only boards that are not flagged as lacking a root get the icon and the
                // personalize button.
                val isBoard = section.isBoard && !section.isBoardWithoutRoot
                reorderItemView.titleIconView.visibility = if (isBoard) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (isBoard) View.VISIBLE else View.GONE
                reorderItemView.titleTextView.text = section.displayTitle
                val imageList = section.tocItem?.getAvailableImage()
                if (imageList != null) {
                    ImageLoader.with(activity).load(imageList).centerCrop().into(reorderItemView.itemImageView)
                } else {
                    ImageLoader.with(activity).load(ConfigSettings.instance.DefaultMagazineImageURLString).centerCrop().into(reorderItemView.itemImageView)
                }
                // Holders are recycled, so each bind sets these listeners again to capture the
                // current section.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    BoardActions.showBoardSheet(activity, section, MethodEventData.personalize, "edit_home")
                }
                // The section type picks the branch. A dynamic feed gets a hide popup, a board
                // gets a choice of remove or delete, and anything else goes straight to the remove
                // confirmation.
                reorderItemView.removeButton.setOnClickListener {
                    dialogShown = true
                    if (section.meta.dynamicFeed) {
                        val popup = ActionPopupMenu(activity, it)
                        popup.addItem(R.string.hide_permanently) {
                            FavoritesManager.optOutCarousel(section)
                            // Re-renders from the local list, not from a server result. Cover
                            // stories are filtered out by identity so that `renderFavorites` does
                            // not add them twice.
                            renderFavorites(favorites.filter { it !== section && it !== FlipboardManager.instance.user.coverStories })
                        }
                        popup.show()
                    } else if (isBoard) {
                        val popup = ActionPopupMenu(activity, it)
                        popup.addItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                            showRemoveMenu(section)
                        }
                        popup.addItem(activity.getString(R.string.action_sheet_delete_section)) {
                            // After deletion, the dialog receives the new favorites list and
                            // re-renders from it.
                            BoardActions.showDeleteDialog(section, activity, section.boardId, navMethod, "edit_home") { newFavorites ->
                                renderFavorites(newFavorites)
                            }
                        }
                        popup.show()
                    } else {
                        showRemoveMenu(section)
                    }
                }
                // Returning `false` leaves the touch unconsumed. `ACTION_DOWN` alone starts the
                // drag, since long-press drag is disabled.
                reorderItemView.reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    false
                }
            }

            /**
             * Asks for confirmation before removing. On the positive button it removes the section
             * with the "carousel" argument and logs the edit with 1 on success or 0 on error. On
             * success it renders the list the server returns.
             */
            private fun showRemoveMenu(section: Section) {
                val fragment = FLChoiceDialogFragment().apply {
                    setTitle2(ActivityUtils.getActivity(itemView).getResources().getString(R.string.action_sheet_remove_from_home))
                    setPositiveTextRes(R.string.remove_button)
                    setNegativeTextRes(R.string.cancel_button)
                    setListener(object : FLDialogListenerAdapter() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            val removalObservable = observeOnMain(subscribeOnIo(FavoritesManager.removeFavorite(section, "carousel")))
                            ActivityUtils.bindTo(removalObservable, ActivityUtils.getActivity(itemView))
                                    .doOnNext {
                                        logSectionEdit(section, EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                        renderFavorites(it)
                                    }
                                    .doOnError {
                                        logSectionEdit(section, EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                    }
                                    .subscribe(DisposableSubscriber<List<Section>>())
                        }
                    })
                }

                fragment.show(ActivityUtils.getActivity(itemView), "remove_from_home")
            }

            /**
             * True before the first bind. After that it reflects whichever section was bound last.
             */
            fun isReorderable() = reorderable
        }
    }
}
