package flipboard.gui.section

import app.resources.R
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import app.util.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.gui.ToastHelper
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.util.ActionSheet

/**
 * The sources of a section in a sheet: a board's topics, checked, to uncheck and save the ones to drop;
 * otherwise the given links (or the section it was opened from), one tap opening one.
 */
class SectionSourcesSheet(
    private val activity: BaseActivity,
    private val section: Section,
    private val fromSection: Section? = null,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "section_sources"
) {

    fun show() {
        if (section.isBoard) {
            FlipboardManager.instance.flapNetwork.getBoardInfo(section.boardId).subscribeOnIo().observeOnMain()
                .doOnNext { response -> response.results.firstOrNull()?.let { showBoardSources(it) } }
                .doOnError { ToastHelper.showError(activity, activity.getString(R.string.please_try_again_later)) }
                .subscribe(DisposableSubscriber())
            return
        }
        val links = sectionLinks ?: listOfNotNull(fromSection?.let { ValidSectionLink(it.remoteId, feedType = it.feedType, title = it.displayTitle, service = it.service) })
        if (links.isEmpty()) return
        val sheet = ActionSheet(activity).addHeader(section.displayTitle.orEmpty())
        links.forEach { link ->
            sheet.addAction(link.title.orEmpty(), link.description) {
                onLinkSelected?.invoke(link) ?: SectionLauncher.of(link, null, fromSection).launch(activity, navFrom)
            }
        }
        sheet.show()
    }

    private fun showBoardSources(board: TocSection) {
        val topics = board.subsections.orEmpty()
        if (topics.isEmpty()) return
        val kept = topics.map { it.remoteid }.toMutableSet()
        val sheet = ActionSheet(activity).addHeader(section.displayTitle.orEmpty())
        topics.forEach { topic ->
            sheet.addAction(topic.title.orEmpty(), enabled = true, closeOnClick = false) { holder ->
                if (!kept.remove(topic.remoteid)) kept.add(topic.remoteid)
                holder.selectedIconView.visibility = if (topic.remoteid in kept) android.view.View.VISIBLE else android.view.View.GONE
            }
        }
        sheet.setConfirmClickListener {
            val removed = topics.map { it.remoteid }.filter { it !in kept }
            when {
                removed.isEmpty() -> sheet.dismiss()
                kept.isEmpty() -> ToastHelper.showError(activity, activity.getString(R.string.personalize_deselect_all_error_message))
                else -> FlipboardManager.instance.flapNetwork.updateBoardAddAndRemoveSections(board.boardId, null, removed, board.version)
                    .subscribeOnIo().observeOnMain()
                    .doOnNext {
                        if (it.results.isEmpty()) throw IllegalStateException("The board was not changed")
                        ToastHelper.show(activity, activity.getString(R.string.magazine_editing_updated_item_toast))
                        sheet.dismiss()
                        SectionRefresher.refresh(section, false)
                    }
                    .doOnError { ToastHelper.showError(activity, activity.getString(R.string.please_try_again_later)) }
                    .subscribe(DisposableSubscriber())
            }
        }
        sheet.show()
    }
}
