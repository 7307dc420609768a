/*
 * Presents a form for filing a Jira issue and uploads it with diagnostic attachments. A caller
 * launches it through Launcher.start, which packs a section id, page items, source and AML URLs
 * and a screenshot Uri into intent extras. onCreate reads those extras back, wires the reporter
 * search and the area and type dropdowns, and clears field errors as the user edits. The send
 * button runs validateForm, then buildIssue, then submitIssue, which creates the issue and, once
 * its key is known, posts the attachments in a second request. The chosen reporter, area and issue
 * type live in activity fields that the listeners write and buildIssue reads.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import app.experiments.Experiments
import app.json.JsonParser
import app.json.toJson
import app.resources.R
import app.util.ScreenUtil
import app.util.getDrawableCompat
import app.util.rx.DisposableSubscriber
import app.util.observers.SimpleCompletableObserver
import app.util.applySchedulers
import app.util.observeOnMain
import app.util.subscribeOnIo
import app.util.toRequestBodyPart
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.activities.BaseActivity
import flipboard.io.FavoritesManager
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AppPrefs
import flipboard.service.globalUserSharedPrefs
import flipboard.util.ImageLoader
import flipboard.util.bindTo
import io.reactivex.android.schedulers.AndroidSchedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Form state is kept in mutable fields rather than read from the views, so buildIssue depends on
 * the listeners having set user and project first.
 */
class ReportIssueActivity : BaseActivity() {

    /**
     * Set by selectReporter and cleared by the chip's close icon. validateForm rejects the form
     * while it is null.
     */
    internal var user: User? = null
    /**
     * The chosen area, which also decides which issue types setupIssueTypes offers. It stays null
     * until an item in the area dropdown is picked.
     */
    private var project: IssueComponent? = null
    /**
     * Comes from the launching intent. Because it is later passed to toFile, the upload needs it
     * to be a file-scheme Uri.
     */
    private var screenshotUri: Uri? = null
    /**
     * Starts as BUG and falls back to BUG whenever the current project does not offer the current
     * type.
     */
    private var issueType = IssueType.BUG
    /**
     * Looked up from the current user's sections by the id extra. It may be null, and every later
     * use goes through a null-safe call.
     */
    private var section: Section? = null

    /**
     * Each of these accessors calls findViewById on every access, so they only work after
     * setContentView has run in onCreate.
     */
    private val reporterInputLayout get() = findViewById<TextInputLayout>(R.id.report_issue_reporter_input_layout)
    internal val reporterInput get() = findViewById<AutoCompleteTextView>(R.id.report_issue_reporter_input)
    internal val reporterChipGroup get() = findViewById<ViewGroup>(R.id.report_issue_reporter_chip_group)
    private val areaInputLayout get() = findViewById<TextInputLayout>(R.id.report_issue_area_input_layout)
    private val areaInput get() = findViewById<AutoCompleteTextView>(R.id.report_issue_area_input)
    private val issueTypeInput get() = findViewById<AutoCompleteTextView>(R.id.report_issue_type_input)
    private val summaryInputLayout get() = findViewById<TextInputLayout>(R.id.report_issue_summary_input_layout)
    private val summaryInput get() = findViewById<TextView>(R.id.report_issue_summary_input)
    private val descriptionInputLayout get() = findViewById<TextInputLayout>(R.id.report_issue_description_input_layout)
    private val descriptionInput get() = findViewById<TextView>(R.id.report_issue_description_input)
    private val screenshotView get() = findViewById<ImageView>(R.id.report_issue_screenshot)
    private val backButton get() = findViewById<View>(R.id.report_issue_back_button)
    private val sendButton get() = findViewById<View>(R.id.report_issue_send_button)

    /**
     * Loaded lazily; validateForm shows this same message under every field it finds missing.
     */
    private val accountReasonRequired by lazy { getString(R.string.fl_account_reason_required) }

    override fun getScreenName() = "report_issue"

    fun handleSectionItems(section: Section?, items: List<FeedItem>?) {
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        touchEnabled = false

        section = FlipboardManager.instance.user.getSection(intent.getStringExtra(EXTRA_CURRENT_SECTION_ID))

        setContentView(R.layout.report_issue_activity)
        // Routing back through onBackPressed means this button also gets the discard confirmation.
        backButton.setOnClickListener { onBackPressed() }
        // Look up matching Jira users while the reporter name is typed
        RxTextView.textChanges(reporterInput)
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap(UserSearchFunction)
                .observeOnMain()
                .doOnNext { users ->
                    with(reporterInput) {
                        // Results arrive on the main thread after a 500 ms pause in typing, and
                        // switchMap drops replies to superseded queries. An empty result removes
                        // the adapter and the dropdown icon, so names from an older query are not
                        // offered.
                        if (users.isEmpty()) {
                            setAdapter(null)
                            reporterInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                        } else {
                            val userStrings = users.map { it.displayName }
                            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, userStrings))
                            // The click index maps straight back into users because the adapter
                            // strings were built from that same list in the same order.
                            setOnItemClickListener { _, _, index, _ ->
                                selectReporter(users[index])
                            }
                            // Opens the suggestions right away instead of waiting for another
                            // keystroke.
                            showDropDown()
                            reporterInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                        }
                    }
                }
                .bindTo(this)
                .subscribe(DisposableSubscriber())

        // Restores the last chosen reporter; fromCache stops it from being written back to prefs.
        // If parsing yields null, no reporter is preselected.
        JsonParser.fromJson(AppPrefs.prefs.getString("pref_key_previous_selected_reporter", null), User::class.java)?.let {
            selectReporter(it, fromCache = true)
        }

        areaInput.apply {
            // Entries follow the order of IssueComponent.values(), which lets the click handler
            // pick the component back out by index.
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, IssueComponent.values().map { it.displayName }))
            setOnItemClickListener { _, _, index, _ ->
                areaInputLayout.error = null
                project = IssueComponent.values()[index]
                // Rebuilding the type list here keeps the offered types in step with the newly
                // chosen project.
                setupIssueTypes()
            }
            // TYPE_NULL, together with hiding the keyboard on focus, makes the field select-only.
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    ScreenUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }

        issueTypeInput.apply {
            inputType = InputType.TYPE_NULL
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    ScreenUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        // Runs once before any project is chosen, so the first list offers BUG and TASK, with BUG
        // shown.
        setupIssueTypes()

        // Removes the summary error as soon as the text changes after a failed validation. The
        // description field below works the same way.
        summaryInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                summaryInputLayout.error = null
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        descriptionInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                descriptionInputLayout.error = null
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // The preview is set only when the extra is present; otherwise screenshotUri stays null
        // and no screenshot part is uploaded.
        screenshotUri = intent.getParcelableExtra<Uri>(EXTRA_SCREENSHOT_URI)?.also {
            screenshotView.setImageURI(it)
        }

        // buildIssue calls checkNotNull on user and project, so it must only run after
        // validateForm returns true.
        sendButton.setOnClickListener {
            if (validateForm()) {
                submitIssue(buildIssue())
            }
        }
    }

    /**
     * Replaces the default back action with a non-cancelable confirmation. Only the discard button
     * finishes the activity.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.report_issue_onback_title)
                .setMessage(R.string.report_issue_onback_message)
                .setPositiveButton(R.string.report_issue_discard) { _, _ ->
                    finish()
                }
                .setNegativeButton(R.string.report_issue_stay, null)
                .setCancelable(false)
                .show()
    }

    /**
     * Shows the chosen user as a single chip and locks the text field. For example, picking a user
     * saves the choice to prefs, sets user, replaces any existing chip and leaves the input
     * holding one space.
     */
    private fun selectReporter(user: User, fromCache: Boolean = false) {
        this.user = user
        if (!fromCache) {
            // Saves the pick so the next launch can restore it.
            AppPrefs.prefs.edit().putString("pref_key_previous_selected_reporter", user.toString()).apply()
        }
        reporterInputLayout.error = null
        ScreenUtil.hideKeyboard(this)
        reporterInput.isFocusable = false
        reporterInput.setText(" ")
        val reporterChip = Chip(this)
        // Only the 48x48 avatar entry is used. A missing or blank entry falls back to the generic
        // account icon.
        val avatarUrl = user.avatarUrls["48x48"]
        if (avatarUrl.isNullOrBlank()) {
            reporterChip.chipIcon = getDrawableCompat(this, R.drawable.ic_account_circle)
        } else {
            ImageLoader.with(this)
                    .load(avatarUrl)
                    .circle().bitmap(48, 48)
                    .applySchedulers()
                    .doOnNext {
                        reporterChip.chipIcon = BitmapDrawable(resources, it)
                    }
                    .bindTo(reporterChip)
                    .subscribe(DisposableSubscriber())
        }

        reporterChip.text = user.displayName
        reporterChip.isCloseIconVisible = true
        // Closing the chip undoes selectReporter: it forgets the saved pick, clears user so
        // validation fails again, and makes the field editable once more.
        reporterChip.setOnCloseIconClickListener {
            AppPrefs.prefs.edit().remove("pref_key_previous_selected_reporter").apply()
            reporterInputLayout.editText?.text?.clear()
            this.user = null
            reporterChipGroup.removeView(reporterChip)
            reporterInput.apply {
                isFocusableInTouchMode = true
                isFocusable = true
            }
        }
        // Clearing the group first keeps at most one reporter chip in it.
        reporterChipGroup.removeAllViews()
        reporterChipGroup.addView(reporterChip)
    }

    /**
     * For example, if FEATURE was chosen under project 13570 and the user then picks another area,
     * FEATURE is not in the new list. issueType therefore falls back to BUG before the field text
     * is set.
     */
    private fun setupIssueTypes() {
        // Only project 13570 offers the feature issue type
        val issueTypeList = when (project?.projectId) {
            "13570" -> listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
            else -> listOf(IssueType.BUG, IssueType.TASK)
        }
        if (!issueTypeList.contains(issueType)) {
            issueType = IssueType.BUG
        }

        issueTypeInput.apply {
            setText(issueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, issueTypeList.map { it.displayName }))
            // The index maps into issueTypeList, which matches the adapter order.
            setOnItemClickListener { _, _, index, _ ->
                issueType = issueTypeList[index]
            }
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all missing fields show
     * their errors at once.
     */
    private fun validateForm(): Boolean {
        var success = true
        if (user == null) {
            reporterInputLayout.error = accountReasonRequired
            success = false
        }
        if (project == null) {
            areaInputLayout.error = accountReasonRequired
            success = false
        }
        if (summaryInput.text.isBlank()) {
            summaryInputLayout.error = accountReasonRequired
            success = false
        }
        if (descriptionInput.text.isBlank()) {
            descriptionInputLayout.error = accountReasonRequired
            success = false
        }

        return success
    }

    /**
     * Gathers the form values and device details into an Issue. The description is the user's text
     * followed by one tagged line per fact. listOfNotNull drops optional lines whose source is
     * null; for example, with no source URL extra, no AML URL and no section, the last four lines
     * are left out.
     */
    private fun buildIssue(): Issue {
        val reporter = checkNotNull(user)
        val issueArea = checkNotNull(project)
        val issueType = issueType
        val summary = summaryInput.text.toString()
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        val amlUrl = intent.getStringExtra(EXTRA_AML_URL)
        // The user's text ends with two newlines and the join adds one more, which leaves two
        // blank lines before the device block.
        val description = listOfNotNull(
                "${descriptionInput.text}\n\n",
                "[Device Type]: Android," +
                        "${if (FlipboardManager.instance.isTablet()) "tablet" else "phone"}," +
                        FlipboardManager.instance.deviceCategory(),
                "[OS Version]: ${FlipboardManager.instance.osVersion()}",
                "[App Version]: ${FlipboardManager.instance.versionName}",
                "[Device Details]: ${FlipboardManager.instance.deviceManufacturer()}," +
                        FlipboardManager.instance.deviceModel(),
                "[Locale]: ${resources.configuration.locales[0]}",
                sourceUrl?.let { "[Source URL]: $it" },
                amlUrl?.let { "[AML URL]: $it" },
                section?.partnerId2?.let { "[Partner ID]: $it" },
                section?.remoteId?.let { "[Feed ID]: $it" }
        ).joinToString(separator = "\n")

        // components is left null when the area has no componentId. Only CLIENT gets a label, and
        // isBriefingPlus decides which one.
        return Issue(
                fields = IssueFields(
                        project = Field(id = issueArea.projectId),
                        components = issueArea.componentId?.let { listOf(Field(id = it)) },
                        labels = when (issueArea) {
                            IssueComponent.CLIENT -> listOf(if (FlipboardManager.instance.isBriefingPlus()) "briefing" else "core")
                            else -> null
                        },
                        issuetype = Field(id = issueType.id),
                        reporter = Field(id = reporter.accountId),
                        summary = summary,
                        description = description
                )
        )
    }

    /**
     * The upload happens in two steps. createIssue returns the key, then flatMapCompletable sends
     * the attachments for that key. The key is also kept in a local var so the success dialog can
     * show it once the chain completes.
     */
    private fun submitIssue(issue: Issue) {
        var issueKey: String? = null

        FlipboardManager.instance.jiraApiClient.api
                .createIssue(issue)
                .subscribeOnIo()
                .flatMapCompletable {
                    issueKey = it.key
                    // Only the latest 200 request log entries are sent. The ad log is the subset
                    // whose URLs pass isAdApiRequest.
                    val requestLogs = RequestLogger.loadEntries().takeLast(200)
                    FlipboardManager.instance.jiraApiClient.api
                            .addIssueAttachments(
                                    issueKey = it.key,
                                    user = FlipboardManager.instance.userInfo().toJson()?.toRequestBodyPart(),
                                    section = section?.let {
                                        // Each JSON attachment is built with
                                        // toJson()?.toRequestBodyPart(), so a null source or a
                                        // null JSON result leaves that part null instead of
                                        // failing the call. When section is null, the whole
                                        // section part is null.
                                        mapOf(
                                                "inUserToc" to it.isBootstrapped,
                                                "loading" to it.isInProgress,
                                                "EOF" to it.isStandalone,
                                                "actionRefresh" to it.meta.noAccess,
                                                "toc_data" to it.tocSection,
                                                "meta" to it.meta,
                                                "sidebar" to it.sidebarGroups,
                                                "items" to it.ensureLoaded()
                                        ).toJson()?.toRequestBodyPart()
                                    },
                                    itemsOnPage = intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toRequestBodyPart(),
                                    signInInfo = FlipboardManager.instance.user.buildUserState()?.toJson()?.toRequestBodyPart(),
                                    uiPreferences = AppPrefs.prefs.all.toJson()?.toRequestBodyPart(),
                                    devPreferences = globalUserSharedPrefs.all.toJson()?.toRequestBodyPart(),
                                    favoriteContents = FavoritesManager.getCacheContents().toJson()?.toRequestBodyPart(),
                                    requestLog = requestLogs.toJson()?.toRequestBodyPart(),
                                    adRequestLog = requestLogs
                                            .filter { RequestLogEntry.isAdApiRequest(it.url) }
                                            .toJson()?.toRequestBodyPart(),
                                    screenshot = screenshotUri?.let { uri ->
                                        uri.toFile().let { file ->
                                            file.asRequestBody("image/*".toMediaTypeOrNull())
                                        }
                                    },
                                    activeExperiments = Experiments.experimentIds.toRequestBody("text/plain".toMediaTypeOrNull()),
                                    networkStatus = FlipboardManager.instance.networkManager.let {
                                        // Network flags are sent as one JSON map using the keys
                                        // shown here.
                                        mapOf(
                                                "connected" to it.isNetworkEnabled,
                                                "wifi" to it.isWifiConnected,
                                                "paused" to it.isNetworkAvailable,
                                                "network_type" to it.networkType,
                                                "is_metered" to it.metered,
                                                "reduce_data_use_setting" to it.mobileDataSetting,
                                                "available" to it.isNetworkEnabledButUnavailable
                                        ).toJson()?.toRequestBodyPart()
                                    },
                                    appConfig = ConfigSettings.instance.toJson()?.toRequestBodyPart()
                            )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress dialog appears when the chain subscribes, and doFinally
                    // dismisses it whether the upload succeeds or fails.
                    newProgressBuilder().apply {
                        setMessageRes(R.string.uploading_issue_report)
                        setDelayed(true)
                        setIndeterminate(false)
                        show()
                    }
                }
                .doOnComplete {
                    // Built from the key captured inside flatMapCompletable.
                    val issueUrl = "https://tracker.example/browse/$issueKey"
                    // Dismissing this dialog by any path finishes the activity.
                    MaterialAlertDialogBuilder(this)
                            .setTitle("Success! Issue filed as $issueKey")
                            .setItems(arrayOf("Copy link", "View Jira"), null)
                            .setPositiveButton(R.string.done_button, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                            .show()
                            .listView.setOnItemClickListener { _, _, position, _ ->
                                when (position) {
                                    // Position 0 copies the issue URL and confirms it with a
                                    // message; position 1 opens the URL with an ACTION_VIEW
                                    // intent.
                                    0 -> {
                                        ScreenUtil.copyToClipboard(this, issueUrl)
                                        dialogHelper.show("Jira link copied to clipboard!")
                                    }
                                    1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(issueUrl)))
                                }
                            }
                }
                .doOnError {
                    // On failure the activity stays open with the form intact, so the user can
                    // edit and send again.
                    MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.uploading_issue_report_failed_title)
                            .setPositiveButton(R.string.report_issue_edit, null)
                            .setCancelable(false)
                            .show()
                }
                .doFinally { dismissProgressDialog() }
                .subscribeWith(SimpleCompletableObserver())
    }

    companion object Launcher {

        /**
         * Extra keys shared by start and by the readers in onCreate, buildIssue and submitIssue.
         */
        private const val EXTRA_CURRENT_SECTION_ID = "extra_current_section_id"
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_AML_URL = "extra_aml_url"
        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"

        @JvmStatic
        fun start(context: Context, section: Section?, items: List<FeedItem>?, amlUrl: String?, screenshotUri: Uri?) {
            Intent(context, ReportIssueActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_SECTION_ID, section?.remoteId)
                // A null items list sends a null extra, a single item is sent as one JSON object,
                // and any other size, including an empty list, is sent as a JSON array.
                putExtra(EXTRA_ITEMS_ON_PAGE, when {
                    items == null -> null
                    items.size == 1 -> items.first().toJson()
                    else -> items.toJson()
                })
                // singleOrNull gives null for an empty or multi-item list, so the source URL is
                // only sent when there is exactly one item.
                putExtra(EXTRA_SOURCE_URL, items?.singleOrNull()?.sourceURL)
                putExtra(EXTRA_AML_URL, amlUrl)
                putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
            }.also { context.startActivity(it) }
        }
    }
}
