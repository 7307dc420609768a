/*
 * Builds a screen where the signed-in user changes their account password and sends the change
 * over the network. Text watchers check the existing and new password fields and set error
 * messages on their input layouts, and a shared watcher enables the update button only when
 * neither layout shows an error. The button or the keyboard's done/enter action calls submit,
 * which sends the request on an IO thread and handles the reply on the main thread. On success,
 * when a SmartLock helper exists and a "flipboard" account username is found, the stored
 * credential is deleted and then saved with the new password before the activity finishes.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.resources.R
import app.util.ScreenUtil
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import app.util.subscribeOnIo
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.auth.GoogleSignInHandler
import flipboard.service.auth.SmartLockManager
import flipboard.service.ConfigSettings

/**
 * Provides account settings to update account password
 */
class ChangePasswordPage(private val activity: BaseActivity) : GenericActivity.Presenter {
    override val title = activity.getString(R.string.change_password)
    override val presenterId = "update_password"

    @SuppressLint("InflateParams")
    override val view = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    private val contentView get() = view

    private val existingLayout: TextInputLayout = contentView.findViewById(R.id.update_password_existing_input_layout)
    private val existingInput: EditText = contentView.findViewById(R.id.update_password_existing)
    private val newLayout: TextInputLayout = contentView.findViewById(R.id.update_password_new_input_layout)
    private val newInput: EditText = contentView.findViewById(R.id.update_password_new)
    private val updateButton: IconButton = contentView.findViewById(R.id.update_password_button)

    /**
     * Colours are resolved once at construction and reused by updateButtonState on every change of
     * state.
     */
    private val disabledTint = activity.getColorCompat(R.color.gray_medium)
    private val enabledTint = activity.getColorCompat(R.color.brand_red)
    private val enabledTextColor = activity.getColorCompat(R.color.white)
    private val disabledTextColor = activity.getColorCompat(R.color.white_30)

    /**
     * Null when Google sign-in is unavailable; every use checks for null, so credential
     * replacement and result forwarding are then skipped.
     */
    private val reauthHelper = if (GoogleSignInHandler.isAvailable(activity)) SmartLockManager(activity) else null

    init {
        val requiredString = activity.getString(R.string.fl_account_reason_required)
        // The minimum length is formatted into the message once here, while the new-password
        // watcher reads the configured value again on each change.
        val minLengthInfo = activity.getString(R.string.password_minimum_length_info_format,
                ConfigSettings.instance.PasswordMinLength)

        existingInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                // Blank includes whitespace-only input, so "   " still shows the required message.
                existingLayout.error = if (password.isBlank()) { requiredString } else { null }
            }
        })

        newInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()

                // The checks run in order, so an empty field shows the required message rather
                // than the length message; with a minimum of 8, for example, "abc" gets the length
                // message and "abcdefgh" clears the error.
                when {
                    password.isBlank() -> newLayout.error = requiredString
                    password.length < ConfigSettings.instance.PasswordMinLength -> newLayout.error = minLengthInfo
                    else -> newLayout.error = null
                }
            }
        })

        // Added after each field's validating watcher, and watchers run in the order they were
        // added, so the errors read here already reflect the current text.
        val updateTextChangedListener = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateButtonState(existingLayout.error == null && newLayout.error == null)
            }
        }

        existingInput.addTextChangedListener(updateTextChangedListener)
        newInput.addTextChangedListener(updateTextChangedListener)

        val onEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // A hardware enter key counts as well as the IME done action, since some keyboards
                // send only a key event.
                val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)
                val isClickable = isDoneAction && existingLayout.error == null && newLayout.error == null
                if (isClickable) {
                    submit()
                }

                // Returning false when nothing was submitted lets the default editor action
                // handling go on.
                return isClickable
            }
        }

        existingInput.setOnEditorActionListener(onEditorActionListener)
        newInput.setOnEditorActionListener(onEditorActionListener)

        updateButton.setOnClickListener {
            submit()
        }

        // The watchers run only when text changes, so the button starts disabled until the user
        // types.
        updateButtonState(false)
    }

    private fun submit() {
        // The button and the editor action both reach this point, so the button's own clickable
        // state gates every submission.
        if (updateButton.isClickable) {
            updateButton.showLoading(activity.getString(R.string.updating_account))

            val activity = activity
            val newPassword = newInput.text.toString()
            val changeRequest = FlipboardManager.instance
                    .flapNetwork
                    .changePassword(existingInput.text.toString(),
                            newPassword)

            // The request runs on an IO thread and the reply is handled on the main thread,
            // because it touches views and the activity.
            changeRequest.subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.success) {
                            ScreenUtil.hideKeyboard(activity)

                            val account = FlipboardManager.instance.user.findAccount("flipboard")
                            val reauthHelper = reauthHelper

                            // With no username or no SmartLock helper there is no stored
                            // credential to replace, so the page simply finishes.
                            if (account?.username == null || reauthHelper == null) {
                                activity.finish()
                            } else {
                                // The old credential is deleted first and the new one is saved in
                                // the delete callback; the activity finishes only once the save
                                // reports back.
                                reauthHelper.deleteCredential(account.username!!) { isDeleted ->
                                    val newUsername = if (isDeleted) {
                                        account.username
                                    } else {
                                        account.username
                                    }

                                    reauthHelper.saveCredential(
                                            activity,
                                            newUsername!!,
                                            newPassword,
                                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                    ) { activity.finish() }
                                }
                            }
                        } else {
                            val isNetworkAvailable = FlipboardManager.instance.networkManager.isConnected
                            // Connectivity is checked first, so an offline failure shows the
                            // network message even if the server sent its own; otherwise a blank
                            // server message falls back to a generic failure title.
                            var errorMessage = when {
                                !isNetworkAvailable -> { activity.getString(R.string.network_not_available) }
                                response.errormessage.isNullOrBlank() -> {
                                    activity.getString(R.string.updateaccount_failed_title)
                                }
                                else -> response.errormessage
                            }

                            activity.dialogHelper.showError(errorMessage!!)
                            // Restores the button from its loading state so the user can try
                            // again.
                            updateButton.showContent()
                        }
                    }
                    .doOnError { updateButton.showContent() }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Enable or disable the state of the update button
     */
    private fun updateButtonState(isEnabled: Boolean) {
        updateButton.isEnabled = isEnabled

        // Enabled uses the brand red tint with white text; disabled uses the medium gray tint with
        // the white_30 text colour.
        if (isEnabled) {
            updateButton.setTextColor(enabledTextColor)
            updateButton.setBackgroundTintColor(enabledTint)
        } else {
            updateButton.setTextColor(disabledTextColor)
            updateButton.setBackgroundTintColor(disabledTint)
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results go to the SmartLock helper when one exists; without it they are
        // ignored.
        reauthHelper?.onActivityResult(requestCode, resultCode, data)
    }
}
