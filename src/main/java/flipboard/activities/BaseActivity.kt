package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.app.CoreInitializer
import flipboard.gui.ToastHelper
import flipboard.gui.dialog.FLAlertDialog

/**
 * Base of every screen: names the screen, keeps its view model, forwards back presses and activity
 * results to registered listeners, marks the activities it starts as launched by Flipboard, and can
 * wrap its content in a bottom sheet host.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Called when the back key is pressed; returns true when it consumed the press. */
    fun interface BackPressedListener {
        fun onBackPressed(): Boolean
    }

    /** Receives the result of an activity started with [startForResult]. */
    fun interface ActivityResultListener {
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /** Short messages shown to the user over this activity. */
    val dialogHelper = ToastHelper(this)

    /** True when this activity was started from another Flipboard screen. */
    @JvmField
    var launchedByFlipboard = false

    /** Whether the screen takes touches for its own gestures; screens with their own handling turn it off. */
    @JvmField
    var touchEnabled = true

    /** True while the activity is started (between onStart and onStop). */
    var isVisible = false
        private set

    /** The flip view of the feed page the activity shows, while one is open (the home carousel's current page). */
    var currentFlipView: flipboard.flip.FlipView? = null

    private var bottomSheetEnabled = false

    /** Host for bottom sheets; exists once [setBottomSheetEnabled] was called with true before setContentView. */
    lateinit var bottomSheet: BottomSheetLayout
        private set

    private val backPressedListeners = mutableListOf<BackPressedListener>()
    private val resultListeners = mutableMapOf<Int, ActivityResultListener>()

    abstract fun getScreenName(): String

    /** The screen's view model, created when the activity is created. */
    open fun createViewModel(): BaseViewModel? = null

    /** False for screens that animate their own entry and exit: they then open and close without a window transition. */
    var usesDefaultTransitions = true

    override fun finish() {
        super.finish()
        if (!usesDefaultTransitions) overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CoreInitializer.init(this) // any screen can be the app's entry point (links, notifications)
        super.onCreate(savedInstanceState)
        launchedByFlipboard = intent?.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false) ?: false
        createViewModel()
    }

    override fun onStart() {
        super.onStart()
        isVisible = true
    }

    override fun onStop() {
        isVisible = false
        super.onStop()
    }

    /** The activity's lifecycle as [ActivityEvent]s (subscribe on the main thread): the states it already passed, then each change; ends after DESTROY. */
    fun lifecycle(): Observable<ActivityEvent> = Observable.create<ActivityEvent> { emitter ->
        val observer = LifecycleEventObserver { _, event ->
            val activityEvent = when (event) {
                Lifecycle.Event.ON_CREATE -> ActivityEvent.CREATE
                Lifecycle.Event.ON_START -> ActivityEvent.START
                Lifecycle.Event.ON_RESUME -> ActivityEvent.RESUME
                Lifecycle.Event.ON_PAUSE -> ActivityEvent.PAUSE
                Lifecycle.Event.ON_STOP -> ActivityEvent.STOP
                Lifecycle.Event.ON_DESTROY -> ActivityEvent.DESTROY
                else -> null
            }
            activityEvent?.let { emitter.onNext(it) }
            if (activityEvent == ActivityEvent.DESTROY) emitter.onComplete()
        }
        lifecycle.addObserver(observer)
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }

    fun setBottomSheetEnabled(enabled: Boolean) {
        bottomSheetEnabled = enabled
    }

    override fun setContentView(layoutResID: Int) {
        if (bottomSheetEnabled) setContentView(layoutInflater.inflate(layoutResID, FrameLayout(this), false)) else super.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        if (bottomSheetEnabled) {
            bottomSheet = BottomSheetLayout(this)
            bottomSheet.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            super.setContentView(bottomSheet)
        } else {
            super.setContentView(view)
        }
    }

    private var progressDialog: android.app.ProgressDialog? = null

    /** Builds the activity's one progress dialog; [dismissProgressDialog] closes it. */
    inner class ProgressBuilder {
        private var message: CharSequence? = null
        private var indeterminate = true

        fun setMessageRes(@StringRes messageRes: Int) = apply { message = getText(messageRes) }

        fun setIndeterminate(indeterminate: Boolean) = apply { this.indeterminate = indeterminate }

        private var delayed = false

        /** [show] waits half a second first: work done by then shows no dialog. */
        fun setDelayed(delayed: Boolean) = apply { this.delayed = delayed }

        fun show() {
            dismissProgressDialog()
            if (isFinishing) return
            if (delayed) { delayed = false; pendingProgress = this; window.decorView.postDelayed({ if (pendingProgress === this) show() }, 500); return }
            progressDialog = android.app.ProgressDialog(this@BaseActivity).also {
                it.setMessage(message)
                it.isIndeterminate = indeterminate
                it.setCancelable(false)
                it.show()
            }
        }
    }

    fun newProgressBuilder() = ProgressBuilder()

    private var pendingProgress: ProgressBuilder? = null

    fun dismissProgressDialog() {
        pendingProgress = null
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** Shows the dialog built by [builder] unless the activity is going away. */
    fun showDialogBuilder(builder: FLAlertDialog.FLAlertDialogBuilder) {
        if (!isFinishing) builder.showDialog()
    }

    /** The toolbar's up button: leave this screen. */
    open fun navigateUp() {
        finish()
    }

    override fun onDestroy() {
        dismissProgressDialog()
        super.onDestroy()
    }

    fun getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

    fun addBackPressedListener(listener: BackPressedListener) {
        backPressedListeners.add(listener)
    }

    fun removeBackPressedListener(listener: BackPressedListener) {
        backPressedListeners.remove(listener)
    }

    override fun onBackPressed() {
        for (listener in backPressedListeners.reversed()) {
            if (listener.onBackPressed()) return
        }
        if (::bottomSheet.isInitialized && bottomSheet.isSheetShowing) {
            bottomSheet.dismissSheet()
            return
        }
        super.onBackPressed()
    }

    fun startForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        startForResultWithOptions(intent, requestCode, listener, null)
    }

    fun startForResultWithOptions(intent: Intent, requestCode: Int, listener: ActivityResultListener, options: Bundle?) {
        resultListeners[requestCode] = listener
        startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultListeners.remove(requestCode)?.onResult(requestCode, resultCode, data)
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true)
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true)
        super.startActivityForResult(intent, requestCode, options)
    }

    /** Told when the user comes back from an item opened in a Custom Tab. */
    fun interface CustomTabCallback {
        fun onCustomTabEnded()
    }

    /** Set while an item is open in a Custom Tab; called (once) when this screen resumes. */
    var customTabsCallback: CustomTabCallback? = null

    /** The Custom Tabs session items open in; no tabs service is bound here, so tabs open without a warm-up. */
    val customTabsSession: androidx.browser.customtabs.CustomTabsSession? = null

    override fun onResume() {
        super.onResume()
        customTabsCallback?.let {
            customTabsCallback = null
            it.onCustomTabEnded()
        }
    }

    /** The screen's content view. */
    val rootView: View
        get() = findViewById(android.R.id.content)

    /** The home screen (carousel on phones, table of contents on tablets). */
    fun createHomeIntent(navFrom: String): Intent = flipboard.activities.LaunchActivity.createIntent(this, navFrom)

    fun startAndFinish(intent: Intent) {
        startActivity(intent)
        finish()
    }

    /** Reports a bug to Jira (ReportIssueActivity) with the [section] and [items] shown and a screenshot of this screen. */
    fun reportIssue(section: flipboard.service.Section?, items: List<flipboard.model.FeedItem>?) {
        val view = window.decorView
        val shot = java.io.File(cacheDir, "report_issue_screenshot.jpg")
        val bitmap = android.graphics.Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        shot.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
        flipboard.jira.ReportIssueActivity.start(this, section, items, null, android.net.Uri.fromFile(shot))
    }
    /** True between onResume and onPause. */
    @JvmField
    var resumed = false

    /** When the activity was last resumed (ms); 0 while paused. */
    @JvmField
    var resumeTime = 0L

    /** Time (ms) the activity was resumed before [resumeTime]. */
    @JvmField
    var timeSpent = 0L

    /** Sets the orientations the screen may take, once it is created; any orientation unless a screen says otherwise. */
    open fun applyOrientation() {}

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> applyOrientation()
                Lifecycle.Event.ON_RESUME -> { resumed = true; resumeTime = System.currentTimeMillis() }
                Lifecycle.Event.ON_PAUSE -> {
                    resumed = false
                    if (resumeTime > 0) timeSpent += System.currentTimeMillis() - resumeTime
                    resumeTime = 0
                }
                else -> {}
            }
        })
    }

    /** An FLToolbar drops AppCompat's menu listener for its own: one of its own hands the items to onOptionsItemSelected (the activity's and fragments'). */
    override fun setSupportActionBar(toolbar: androidx.appcompat.widget.Toolbar?) {
        super.setSupportActionBar(toolbar)
        (toolbar as? flipboard.gui.actionbar.FLToolbar)?.addMenuItemClickListener { onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, it) }
    }
    /** The flip view that shows this screen's pages (tablet home, section, topic space), if it has one. */
    var pageFlipView: flipboard.flip.FlipView? = null
        private set

    fun setFlipView(view: flipboard.flip.FlipView?) {
        pageFlipView = view
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity"

        /** Which home-screen widget (small, medium, large) started an activity. */
        const val extraWidgetType = "extra_widget_type"

        /** Which part of the widget was tapped (main, logo, sample). */
        const val extraWidgetTapType = "extra_widget_tap_type"
    }
}
