/*
 * Checks a username field as the user types. Each text change runs validate() at once, which sets
 * the helper text, its color and the valid flag, and then calls onStateChanged. Text that passes
 * the local pattern is debounced for 500 ms and sent to the availability check. A successful
 * response for the still-typed username is stored in lastResponse, and validation runs again, so
 * the "checking" state becomes available or taken.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import app.resources.ColorRes
import app.resources.StringResources
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import app.util.subscribeOnIo
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Setting this re-runs validation at once, so the helper text follows the new empty-input
     * rule, and then notifies the listener.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * Called after each validation triggered by a text change, an availability response or a
     * change to allowEmptyInput.
     */
    var onStateChanged: () -> Unit = {}

    private val colorGray by colorLazy(ColorRes.gray_light)
    private val colorRed by colorLazy(ColorRes.brand_red)
    /**
     * Holds only successful responses. validate() accepts it only when its username equals the
     * current text, so an older answer never marks new text as available.
     */
    private var lastResponse: CheckUsernameResponse? = null
    private var valid: Boolean = true

    override val isValid: Boolean
        get() = valid

    /**
     * Branch order matters. The account's own username passes before any length or network rule.
     * Length checks come before the pattern so their messages are more specific. For example, "ab"
     * is too short, "abc-d" has invalid characters, and "new_name" with no matching response stays
     * invalid while being checked.
     */
    override fun validate(): Boolean {
        val text = text.toString()
        val currentLastResponse = lastResponse
        val currentUserUsername = FlipboardManager.instance.user.findAccount("flipboard")?.username
        val newValid = when {
            text == currentUserUsername -> {
                updateHelperText(true, StringResources.fl_account_username_status_current)
                true
            }
            text.isEmpty() -> if (!allowEmptyInput) {
                updateHelperText(false, StringResources.fl_account_reason_required)
                false
            }
            else {
                updateHelperText(true, StringResources.optional)
                true
            }
            text.length < 3 -> {
                updateHelperText(false, StringResources.fl_account_reason_too_short)
                false
            }
            text.length > 15 -> {
                updateHelperText(false, StringResources.fl_account_reason_too_long)
                false
            }
            !isValidUsername(text) -> {
                updateHelperText(false, StringResources.fl_account_reason_invalid_characters)
                false
            }
            // This branch also catches a null lastResponse, which lets the next branch read
            // available without a null check.
            text != currentLastResponse?.username -> {
                updateHelperText(false, StringResources.fl_account_username_status_checking, colorGray)

                    false
            }
            currentLastResponse.available -> {
                updateHelperText(true, StringResources.fl_account_username_status_available)
                true
            }
            else -> {
                updateHelperText(false, StringResources.fl_account_reason_taken)
                false
            }
        }
        valid = newValid
        return newValid
    }

    /**
     * An explicit color overrides the positive/negative choice. The checking state uses this to
     * show gray while still counting as invalid.
     */
    private fun updateHelperText(positive: Boolean, text: Int, color: Int? = null) {
        helperText = context.getString(text)
        helperTextColor = color ?: (if (positive) colorGray else colorRed)
    }

    init {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        RxTextView.textChanges(this)
                .doOnNext {
                    validate()
                    onStateChanged()
                }
                .filter { isValidUsername(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { input ->
                    FlipboardManager.instance.flapNetwork
                            .checkUsernameAvailability(input.toString())
                            .subscribeOnIo()
                            .filter { checkUsernameResponse ->
                                // Drop responses for a username that is no longer typed
                                text.toString() == checkUsernameResponse.username
                            }
                            .observeOnMain()
                            .doOnNext {
                                // A failed response is not stored, so validation keeps showing the
                                // checking state for that text.
                                if (it.success) {
                                    lastResponse = it
                                }
                                validate()
                                onStateChanged()
                            }
                }
                .subscribe(ObserverAdapter())
    }

    companion object {
        /**
         * Allows 3 to 15 letters, digits or underscores, the same bounds that validate() checks
         * for length.
         */
        val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val partialUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * matches() requires the whole input to fit the pattern, not just part of it.
         */
        private fun isValidUsername(input: CharSequence) = !input.isBlank() && usernamePattern.matcher(input).matches()

    }
}
