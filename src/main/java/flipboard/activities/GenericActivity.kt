package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.util.CrashReporter

/**
 * Activity that displays the view of a [Presenter] selected by the intent's type.
 */
class GenericActivity : BaseActivity() {

    interface Presenter {
        val presenterId: String
        val view: View
        val title: String
            get() = ""

        fun isImmersive(): Boolean = true
        fun hasToolbar(): Boolean = true

        /**
         * Listen for any results from the GenericActivity
         *
         * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
         * @param resultCode The integer result code returned by the child activity through its setResult().
         * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
         */
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
    }

    private var presenter: Presenter? = null

    override fun getScreenName() = presenter?.presenterId ?: "unknown_generic"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val presenter = when (intent.getIntExtra(EXTRA_TYPE, -1)) {
            TYPE_CHNGPASS -> ChangePasswordPage(this@GenericActivity)
            else -> {
                CrashReporter.recordNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                object : Presenter {
                    override val presenterId = "empty_generic_presenter"

                    @SuppressLint("InflateParams")
                    override val view: View = LayoutInflater.from(this@GenericActivity).inflate(R.layout.generic_empty, null)
                }
            }
        }
        this.presenter = presenter

        if (presenter.hasToolbar()) {
            setContentView(R.layout.fragment_container_with_toolbar)
            val toolbar = findViewById<FLToolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            val title = presenter.title
            if (title.isNotBlank()) {
                toolbar.title = title
            }
        } else {
            setContentView(R.layout.fragment_container)
        }

        touchEnabled = presenter.isImmersive()

        findViewById<ViewGroup>(R.id.fragment_container).addView(presenter.view)
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        public const val TYPE_CHNGPASS = 0

        /**
         * Create an [Intent] to start a new [GenericActivity]
         *
         * @param context An [Context] to use to create the intent
         * @param type The [Int] GenericActivitiy type to create
         */
        public fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, GenericActivity::class.java).apply {
                putExtra(EXTRA_TYPE, type)
            }
        }

        /**
         * Start an [Intent] to start a new [GenericActivity]
         *
         * @param context An [Context] used to start the activity
         * @param type The [Int] GenericActivitiy type to create
         */
        public fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }
}
