package flipboard.createMagazine

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.json.JsonParser
import app.selnelix.SelneLixView
import app.selnelix.SourceItem
import app.util.applySchedulers
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.BoardsResponseMapper
import flipboard.gui.ToastHelper
import flipboard.gui.board.FavoritesFullAlert
import flipboard.gui.search.SearchView2
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.util.bindTo

/**
 * Makes a magazine: title, description and privacy, created on Flap; or a board ([MagazineType.Board]): a title and
 * the sources picked in a [SelneLixView]. Either is added to the favourites (the home carousel). The result (for the
 * request code the caller gave) names the new magazine (`magazine_id`), that it is on the home (`add_to_home`) and
 * whether it was a group magazine (`magazine_was_group`), whose contributors the caller then invites.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /** Kinds of magazine: a board of specific sources, a magazine shared with a group, one for collecting stories. */
    enum class MagazineType { Board, GroupMagazine, Magazine }

    override fun getScreenName(): String = "create_magazine"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getSerializableExtra(EXTRA_TYPE) as? MagazineType ?: MagazineType.Magazine
        val titleView = EditText(this).apply {
            setHint(R.string.create_magazine_title_hint)
            setText(intent.getStringExtra(EXTRA_TITLE) ?: intent.getStringExtra(EXTRA_PLACEHOLDER))
        }
        val descriptionView = EditText(this).apply { setHint(R.string.create_magazine_description_hint) }
        val privateView = CheckBox(this).apply { setText(R.string.create_magazine_private) }
        val createButton = Button(this).apply { setText(R.string.create_magazine_create) }
        var sources = emptyList<SourceItem>()
        val sourcePicker = if (type == MagazineType.Board) SelneLixView(this, { sources = it }, showSearch = ::searchSource) else null
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@CreateCustomMagazineActivity).apply {
                setText(if (type == MagazineType.GroupMagazine) R.string.create_group_magazine_heading else R.string.create_magazine_heading)
            })
            addView(titleView)
            addView(descriptionView)
            addView(privateView)
            addView(createButton)
            sourcePicker?.let { addView(it.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }
        })
        createButton.setOnClickListener {
            createButton.isEnabled = false
            if (sourcePicker != null) {
                createBoard(titleView.text.toString(), sources.map { it.remoteId }) { createButton.isEnabled = true }
                return@setOnClickListener
            }
            val visibility = if (privateView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            val user = FlipboardManager.instance.user
            FlipboardManager.instance.flapClient.createMagazine(user, titleView.text.toString(), descriptionView.text.toString(), visibility,
                intent.getStringExtra(EXTRA_ROOT_TOPIC_ID), intent.getStringExtra(EXTRA_SECTION_PATH),
                object : FlapClient.Callback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        val magazine = JsonParser.fromJson(JsonParser.instance().toJson(result["magazine"]), Magazine::class.java)
                        FlipboardManager.instance.postOnMainThread(Runnable {
                            magazine?.let { user.addMagazine(it) }
                            magazine?.let { addToHome(Section(it.remoteid, it.feedType, it.title, "flipboard", null, false), type == MagazineType.GroupMagazine) }
                        })
                    }

                    override fun onError(message: String) {
                        FlipboardManager.instance.postOnMainThread(Runnable {
                            createButton.isEnabled = true
                            ToastHelper.showError(this@CreateCustomMagazineActivity, message)
                        })
                    }
                })
        }
    }

    /** A board of [sourceIds] on the server, then one of the user's sections and a favourite. */
    private fun createBoard(title: String, sourceIds: List<String>, onFailure: () -> Unit) {
        FlipboardManager.instance.flapNetwork.createBoard(title, null, sourceIds).map(BoardsResponseMapper)
            .doOnNext { FlipboardManager.instance.user.addSection(it, false, false, "create_board", null, null) }
            .applySchedulers().bindTo(this)
            .subscribe({ addToHome(it, false) }, { error ->
                onFailure()
                ToastHelper.showError(this, error.message ?: getString(R.string.please_try_again_later))
            })
    }

    private fun addToHome(section: Section, wasGroup: Boolean) {
        FavoritesManager.addFavorite(section, "magazine_create").applySchedulers().bindTo(this).subscribe({
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("magazine_id", section.remoteId)
                .putExtra("add_to_home", true)
                .putExtra("magazine_was_group", wasGroup))
            finish()
        }, { error ->
            // made, but the home is full: it stays in the user's magazines
            if (error is MaxFavoritesException) FavoritesFullAlert.showFullAlert(this, section.title ?: "") else finish()
        })
    }

    /** Finds a section to add to the board's sources ([SelneLixView]'s search). */
    private fun searchSource(picker: SelneLixView) {
        val dialog = Dialog(this)
        dialog.setContentView(SearchView2(this, null, true) { section ->
            picker.addSection(section)
            dialog.dismiss()
        }.contentView)
        dialog.show()
    }

    companion object {
        private const val EXTRA_TYPE = "extra_magazine_type"
        private const val EXTRA_FROM_SECTION = "extra_from_section"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_ROOT_TOPIC_ID = "extra_root_topic_id"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SECTION_PATH = "extra_section_path"
        private const val EXTRA_REMOTE_ID = "extra_remote_id"
        private const val EXTRA_PLACEHOLDER = "extra_placeholder"

        /**
         * Opens the screen for a magazine of [type], prefilled with [title] (else [placeholder]); [rootTopicId] is
         * its topic, [sectionPath] the section it is made from.
         */
        @JvmStatic
        fun start(activity: Activity, type: MagazineType, fromSection: Boolean, navFrom: String, requestCode: Int,
                  rootTopicId: String? = null, title: String? = null, sectionPath: String? = null,
                  remoteId: String? = null, placeholder: String? = null) {
            activity.startActivityForResult(Intent(activity, CreateCustomMagazineActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_FROM_SECTION, fromSection)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_ROOT_TOPIC_ID, rootTopicId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SECTION_PATH, sectionPath)
                .putExtra(EXTRA_REMOTE_ID, remoteId)
                .putExtra(EXTRA_PLACEHOLDER, placeholder), requestCode)
        }
    }
}
