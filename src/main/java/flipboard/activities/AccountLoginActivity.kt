/*
 * Drives the full-screen account sign-in and sign-up flow: a choice of sign-in buttons, then an
 * email or username step with a password step, then an optional page for account details. Pages
 * live in one ViewFlipper indexed by LoginPage, and the current page and input stage are mirrored
 * in a LoginState object so every transition goes through setPage and setInputState. Single
 * sign-on and Smart Lock results come back through the ResultListener and SignInResultListener
 * callbacks, while email logins use a separate local listener. Every successful path ends in
 * finishLogin, or first persists a pending-details flag so a later launch of this screen reopens
 * the details page.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import app.config.FirstLaunchConfigProvider
import flipboard.event.LoginFirstLaunchAction
import flipboard.event.SignUpFirstLaunchAction
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.UserInfo
import flipboard.service.ConfigSettings
import flipboard.service.ErrorDialogUtil
import flipboard.service.FlipboardManager
import flipboard.service.auth.SignInManager
import flipboard.service.auth.SignInResultListener
import flipboard.service.auth.SmartLockManager
import app.util.ScreenUtil
import flipboard.app.R
import app.util.StringFormatter
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import app.util.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin
import flipboard.util.FirstLaunchHelper
import flipboard.util.FirstLaunchManager
import flipboard.util.NavigationHelper
import app.util.rx.RxViewUtil

class AccountLoginActivity : BaseActivity(), AccountLogin.ResultListener, SignInResultListener {
    /**
     * Same view id as viewFlipper, so the slide animations in finish and onCreate move the whole
     * flipper. Each getter here calls findViewById on every access rather than caching the view.
     */
    private val contentLayout: View
        get() = findViewById(R.id.account_login_viewflipper)

    private val viewFlipper: ViewFlipper
        get() = findViewById(R.id.account_login_viewflipper)

    private val buttonsViewStub: ViewStub
        get() = findViewById(R.id.account_login_buttons_stub)

    private val buttonsViewStubNew: ViewStub
        get() = findViewById(R.id.account_login_buttons_stub_new)

    private val skipButton: View
        get() = findViewById(R.id.account_login_buttons_skip)

    private val buttonsHeaderTextView: TextView
        get() = findViewById(R.id.account_login_buttons_header)

    private val buttonsSubheaderTextView: TextView
        get() = findViewById(R.id.account_login_buttons_subheader)

    private val emailButton: IconButton
        get() = findViewById(R.id.account_login_email_button)

    private val googleSsoButton: View
        get() = findViewById(R.id.account_login_google_button)

    private val facebookSsoButton: View
        get() = findViewById(R.id.account_login_facebook_button)

    private val twitterSsoButton: View
        get() = findViewById(R.id.account_login_twitter_button)

    private val samsungSsoButton: View
        get() = findViewById(R.id.account_login_samsung_button)

    private val tosAndPrivacyTextView: TextView
        get() = findViewById(R.id.account_login_tos_and_privacy_policy)

    private val emailHeaderTextView: TextView
        get() = findViewById(R.id.account_login_email_header)

    private val emailSubheaderTextView: TextView
        get() = findViewById(R.id.account_login_email_subheader)

    private val usernameOrEmailInputLayout: TextInputLayout
        get() = findViewById(R.id.account_login_username_or_email_input_layout)

    private val usernameOrEmailEditText: EditText
        get() = findViewById(R.id.account_login_username_or_email)

    private val avatarImageView: ImageView
        get() = findViewById(R.id.account_login_avatar)

    private val fullNameEditText: FLEditText
        get() = findViewById(R.id.account_login_full_name)

    private val usernameEditText: UsernameEditText
        get() = findViewById(R.id.account_login_username)

    private val passwordInputLayout: TextInputLayout
        get() = findViewById(R.id.account_login_password_input_layout)

    private val passwordEditText: EditText
        get() = findViewById(R.id.account_login_password)

    private val helpLinkTextView: TextView
        get() = findViewById(R.id.account_login_help_link)

    private val emailNextButton: IconButton
        get() = findViewById(R.id.account_login_email_next_button)

    private val detailsNextButton: IconButton
        get() = findViewById(R.id.account_login_details_next_button)

    /**
     * Assigned in onCreate; onActivityResult forwards to it, so it must be set before any result
     * can arrive.
     */
    private lateinit var loginHelper: SignInManager
    private var isLoginOnly: Boolean = false
    private var inFirstLaunch: Boolean = false
    private var initializedFromBriefing: Boolean = false
    private var navFrom: String = "unknown"
    /**
     * Base stage of the email page, INPUT_EMAIL or INPUT_EMAIL_LOGIN_ONLY, set in onCreate. The
     * email page is in its password stage whenever loginState.inputState differs from this value;
     * many checks below rely on that comparison.
     */
    private var inputState = InputState.INPUT_EMAIL
    private lateinit var avatarChooserComponent: AvatarChooserComponent

    private val fullNameMaxLength by lazy { resources.getInteger(R.integer.user_full_name_max_length) }
    private val whiteColor by lazy { ContextCompat.getColor(this, R.color.white) }
    private val white30Color by lazy { ContextCompat.getColor(this, R.color.white_30) }
    private val requiredReasonText by lazy { this.getString(R.string.fl_account_reason_required) }
    private val invalidReasonText by lazy { this.getString(R.string.fl_account_reason_invalid) }
    private val invalidEmailReasonText by lazy { this.getString(R.string.fl_account_reason_invalid_email) }
    private val passwordMinLengthInfo by lazy { this.getString(R.string.password_minimum_length_info_format, ConfigSettings.instance.PasswordMinLength) }
    private val tooLongReasonText by lazy { this.getString(R.string.fl_account_reason_too_long) }
    private val signingInText by lazy { this.getString(R.string.signing_in) }
    private val createProgressText by lazy { this.getString(R.string.fl_account_progress_create) }

    private val loginState by lazy { LoginState() }

    /**
     * Fails on text that is empty or only whitespace, reporting requiredReasonText.
     */
    private val textFilter by lazy {
        object : METValidator(requiredReasonText) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = !text.isBlank()
        }
    }

    private val emailValidator by lazy { RegexpValidator(invalidEmailReasonText, Patterns.EMAIL_ADDRESS.pattern()) }
    /**
     * Matches only text with no '@' at all. It is attached to the full-name field, so a name such
     * as "a@b" is rejected with invalidReasonText.
     */
    private val usernameValidator by lazy { RegexpValidator(invalidReasonText, "[^@]+") }

    /**
     * Slides the content down by its own height over 300 ms and only then finishes. Code that runs
     * after a finish() call still executes before the activity really goes away.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        superFinish()
                    }
                })
    }

    /**
     * Inside the anonymous listener, super would refer to AnimatorListenerAdapter, so the real
     * Activity.finish is reached through this helper.
     */
    private fun superFinish() = super.finish()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * On the email page, back first leaves the password stage for the base stage and reselects the
     * typed text. A second back slides back to the buttons page; other pages use the default
     * behaviour.
     */
    override fun onBackPressed() {
        when (loginState.page) {
            LoginPage.EMAIL_INPUT -> {
                if (loginState.inputState != inputState) {
                    setInputState(inputState)
                    usernameOrEmailEditText.requestFocus()
                    usernameOrEmailEditText.selectAll()
                } else {
                    viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                    setPage(LoginPage.BUTTONS)
                }
            }
            else -> super.onBackPressed()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usesDefaultTransitions = false
        setContentView(R.layout.account_login_full_screen)
        isLoginOnly = intent.getBooleanExtra(EXTRA_IS_LOGIN_ONLY, false)
        inFirstLaunch = intent.getBooleanExtra(EXTRA_IN_FIRST_LAUNCH, false)
        initializedFromBriefing = intent.getBooleanExtra(EXTRA_INITIALIZED_FROM_BRIEFING, false)
        // A missing or null nav-from extra keeps the default "unknown".
        val value = intent.getStringExtra(EXTRA_NAV_FROM)

        navFrom = value ?: navFrom

        buttonsViewStub.inflate()

        if (intent.getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)) {
            skipButton.setOnClickListener {
                setResult(RESULT_OK)
                finish()
            }
        } else {
            skipButton.visibility = View.GONE
        }

        FollowerCountFormatter.setupTermsText(tosAndPrivacyTextView, navFrom)

        // Sign-in goes through briefing handling when the screen was opened from the briefing flow
        // or the manager reports a briefing-plus build.
        loginHelper = SignInManager(this, initializedFromBriefing || FlipboardManager.instance.isBriefingPlus(), this)

        // Each start call returns false when that provider cannot be used, and its button is then
        // hidden. The numeric arguments are passed through unchanged.
        if (!loginHelper.startGoogleSignIn(131)) {
            googleSsoButton.visibility = View.GONE
        }

        if (!loginHelper.startFacebookSignIn()) {
            facebookSsoButton.visibility = View.GONE
        }

        if (!loginHelper.startTwitterSignIn()) {
            twitterSsoButton.visibility = View.GONE
        }

        if (!loginHelper.startSamsungSignIn(133, 134)) {
            samsungSsoButton.visibility = View.GONE
        }

        val briefingActionType = intent.getIntExtra(EXTRA_BRIEFING_ACTION_TYPE, -1)
        val briefingTopic = intent.getStringExtra(EXTRA_BRIEFING_TOPIC_NAME)

        // Header and subheader depend on the briefing action type, -1 when absent. For example,
        // type 1 with topic "Tech" formats read_more_from with "Tech", and type 1 with no topic
        // falls back to get_more_topics; types 1 and 2 share the same subheader.
        buttonsHeaderTextView.text = when (briefingActionType) {
            1 -> briefingTopic?.let { StringFormatter.format(getString(R.string.read_more_from), it) } ?: getString(R.string.get_more_topics)
            2 -> getString(R.string.collect_and_share_stories)
            3 -> getString(R.string.flipboard_tv_flipboard_account_create_header)
            else -> getString(if (isLoginOnly) R.string.account_login_header else R.string.account_signup_header)
        }

        buttonsSubheaderTextView.text = when (briefingActionType) {
            1,
            2 -> briefingTopic?.let { StringFormatter.format(getString(R.string.read_more_from_explanation), it) } ?: getString(R.string.get_more_topics_explanation)
            3 -> getString(R.string.flipboard_tv_flipboard_account_create_subheader)
            else -> getString(if (isLoginOnly) R.string.account_login_subheader else R.string.account_signup_subheader)
        }
        emailNextButton.isEnabled = false

        // Registered before emailActionListener so the error it sets is already current when that
        // listener decides whether the next button is enabled.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                // Only a real change of the text resets the page to the base stage, which hides
                // and clears the password.
                if (loginState.usernameOrEmail != value) {
                    loginState.usernameOrEmail = value
                    setInputState(inputState)
                }

                usernameOrEmailInputLayout.error = when {
                    value.isBlank() -> requiredReasonText
                    // Input is accepted if it matches either the email pattern or the username
                    // pattern; otherwise the invalid-email text is shown.
                    !Patterns.EMAIL_ADDRESS.matcher(value).matches() && !UsernameEditText.usernamePattern.matcher(value).matches() -> invalidEmailReasonText
                    else -> null
                }
            }
        })

        val emailActionListener = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // In the base stage, only the email field error matters. In the password stage,
                // both the email and the password errors must be null for the button to be
                // enabled.
                val enabled = if (loginState.inputState == inputState) usernameOrEmailInputLayout.error == null else usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                emailNextButton.isEnabled = enabled
                emailNextButton.setTextColor(if (enabled) whiteColor else white30Color)
            }
        }

        usernameOrEmailEditText.addTextChangedListener(emailActionListener)

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val value = editable.toString()
                passwordInputLayout.error = when {
                    value.isBlank() -> requiredReasonText
                    // The minimum length applies only in stages that enforce it. With a minimum of
                    // 6, "abc" shows the minimum-length hint, while the same input in the login
                    // stage is accepted.
                    loginState.inputState.enforcePasswordCharacterLimit && value.length < ConfigSettings.instance.PasswordMinLength -> passwordMinLengthInfo
                    else -> null
                }
            }
        })

        // Added after the password-error watcher for the same ordering reason as on the email
        // field.
        passwordEditText.addTextChangedListener(emailActionListener)
        detailsNextButton.isEnabled = false

        // Details can be submitted only while both the full name and the username report
        // themselves valid.
        val infoChangedListener = {
            detailsNextButton.isEnabled = fullNameEditText.isValid && usernameEditText.isValid
        }

        fullNameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                infoChangedListener()
            }
        })
        usernameEditText.onStateChanged = { infoChangedListener() }
        fullNameEditText.addValidator(textFilter)
        fullNameEditText.addValidator(usernameValidator)
        fullNameEditText.addValidator(object : METValidator(tooLongReasonText) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= fullNameMaxLength
            }
        })
        usernameEditText.allowEmptyInput = true
        // Moves focus back to the details inputs after the avatar chooser has finished.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView)
        {
          focusInput()
        }

        // A user who is already logged in but never finished the details page is sent straight
        // there. loginCompleted is set so that onDestroy logs no failed exit for this visit.
        if (FlipboardManager.instance.user.isLoggedIn() && FlipboardManager.instance.sharedPreferences.getBoolean(PREF_PENDING_ACCOUNT_DETAILS, false)) {
            loginState.loginCompleted = true
            showDetailsInput()
        } else {
            FirstLaunchManager.logPageEnter(this.inFirstLaunch, loginState.page.usageName, navFrom)
        }

        // Must be computed before loginState.initialize, which copies it into the state.
        inputState = if (isLoginOnly) InputState.INPUT_EMAIL_LOGIN_ONLY else InputState.INPUT_EMAIL

        // The block runs only on the first initialize call for this LoginState. Later calls keep
        // the stored stage instead of resetting it to the base stage.
        loginState.initialize {
            this.inputState = this@AccountLoginActivity.inputState
        }

        // Reapplies the stored page and stage to the views. setInputState also clears the password
        // field.
        setPage(loginState.page)
        setInputState(loginState.inputState)
        emailButton.setOnClickListener { trySmartLockSignIn() }
        googleSsoButton.setOnClickListener { loginHelper
            .signIn(AccountLogin.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom) }

        facebookSsoButton.setOnClickListener { loginHelper
            .signIn(AccountLogin.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom) }

        twitterSsoButton.setOnClickListener { loginHelper
            .signIn(AccountLogin.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom) }

        samsungSsoButton.setOnClickListener { loginHelper
            .signIn(AccountLogin.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom) }

        helpLinkTextView.setOnClickListener { openAccountHelp() }
        // One button serves both stages: in the base stage it looks up the account, and in the
        // password stage it submits.
        emailNextButton.setOnClickListener {
            if (loginState.inputState == inputState) {
                checkUsernameOrEmail()
            } else {
                submitLogin()
            }
        }

        detailsNextButton.setOnClickListener { submitDetails() }

        usernameOrEmailEditText.setOnEditorActionListener(
                TextView.OnEditorActionListener {
                    // Handled when the keyboard sends Next or any Enter key event arrives. Another
                    // action with a null event returns false, so the system applies its default
                    // behaviour.
                    _: TextView, actionId: Int, event: KeyEvent? ->
                val handled = !(actionId != EditorInfo.IME_ACTION_NEXT && (event == null ||
                        event.keyCode != KeyEvent.KEYCODE_ENTER))

                if (handled) checkUsernameOrEmail()

                handled
                })

        passwordEditText.setOnEditorActionListener(
                TextView.OnEditorActionListener {
                    // By precedence this reduces to (Done action or Enter key) and no password
                    // error. An Enter press while the password is too short is therefore not
                    // handled and submits nothing.
                    _, actionId, event ->
                val handled = !(actionId != EditorInfo.IME_ACTION_DONE && (event == null ||
                        event.keyCode != KeyEvent.KEYCODE_ENTER) || passwordInputLayout.error != null)

                if (handled) submitLogin()

                handled
                }

        )

        // Posted so the height is known after layout. The content starts one full height below its
        // place and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without a completed login is logged as a page exit with success 0.
        if (!loginState.loginCompleted) {
            FirstLaunchManager.logPageExit(this.inFirstLaunch, loginState.page.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * The boolean is written to the result as the logged-into-existing-account extra and also
     * picks the Login or SignUp action posted on the bus. For example, finishLogin(true) posts
     * LoginFirstLaunchAction.
     */
    private fun finishLogin(setupAccount: Boolean) {
        ScreenUtil.hideKeyboard(this)
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, setupAccount))

        val e = when (setupAccount) {
            true -> LoginFirstLaunchAction()
            else -> SignUpFirstLaunchAction()
        }

        FirstLaunchConfigProvider.actionBus.post(e)
        // finish is animated, so the extra-driven steps below run while the activity is still on
        // screen.
        finish()

        if (intent.getBooleanExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, false)) {
            AccountLogin.logout(setupAccount, navFrom)
        }

        if (intent.getBooleanExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, false)) {
            val intent = LaunchActivity.createIntent(this, "firstlaunch")
            // NEW_TASK with CLEAR_TASK starts the launch activity as the root of a fresh task,
            // replacing whatever was on the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    private fun setProgressVisible(setupAccount: Boolean) {
        val progress = newProgressBuilder()
        // true shows the signing-in message; false shows the account-creation message.
        progress.setMessageRes(if (setupAccount) R.string.signing_in else R.string.fl_account_progress_create)
        progress.setIndeterminate(false)
        progress.show()
    }

    override fun createViewModel(): LoginState = loginState

    /**
     * Keeps the state and the flipper in step; the page's index picks the displayed child.
     */
    private fun setPage(page: LoginPage) {
        loginState.page = page
        viewFlipper.displayedChild = page.index
    }

    /**
     * Updates the texts for the stage and empties the password. In the base stage the password is
     * hidden; otherwise it is shown and focused. The help link appears only in the password-login
     * stage.
     */
    private fun setInputState(newInputState: InputState) {
        loginState.inputState = newInputState
        emailHeaderTextView.setText(newInputState.headerTextResId)
        emailSubheaderTextView.setText(newInputState.subheaderTextResId)

        emailNextButton.setText(newInputState.buttonTextResId)

        // Emptying the field fires the password watcher, which sets the required error. The null
        // assignment on the next line must stay after it to clear that error.
        passwordEditText.setText(null)
        passwordInputLayout.error = null

        if (newInputState == inputState) {
            passwordInputLayout.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            passwordEditText.requestFocus()
        }

        helpLinkTextView.visibility = if (newInputState == InputState.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * A null credential clears the form. The email is set before the password because changing the
     * email resets the stage and would wipe a password set earlier.
     */
    private fun fillCredentials(credential: AccountLogin.UserCredential?) {
        if (credential != null) {
            loginState.credentialToken = credential.smartLockIdToken
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.name)
        } else {
            loginState.credentialToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // Cleared after the setText calls, because the watchers they trigger set errors of their
        // own.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null

        if (loginState.page != LoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            setPage(LoginPage.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, LoginPage.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchManager.getUserTypeData())
                    .submit()
        }

        // Prefilled input is checked right away; empty input just gets focus.
        if (!usernameOrEmailEditText.text.isNullOrBlank()) {
            checkUsernameOrEmail()
        } else {
            usernameOrEmailEditText.requestFocus()
        }
    }

    /**
     * Exchanges the provider tokens with the server behind a progress dialog, and reports the
     * result back to this activity's onSuccess and onError.
     */
    override fun onSignInCompleteWithServer(serviceId: String, newTokenOauth1: String, s: String?, verifierOauth1: String?) {
        setProgressVisible(true)
        AccountLogin.signInWithSsoToken(serviceId, newTokenOauth1, s, verifierOauth1, isLoginOnly, this@AccountLoginActivity)
    }

    /**
     * Treated as a failure: the reason is tracked and the message is shown through the same path
     * as server errors.
     */
    override fun onSignInComplete(serviceId: String, errorMessage: String?, reason: String?) {
        AccountLogin.trackSignInError(reason, AccountLogin.parseSignInMethod(serviceId), isLoginOnly)
        onError(errorMessage, null)
    }

    override fun onSignInCancelled(signInMethod: AccountLogin.SignInMethod) {
        AccountLogin.trackSignInError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginOnly)
    }

    /**
     * Shared success path for single sign-on and Smart Lock. With setup complete the screen
     * finishes at once; otherwise the full name is prefilled from the flipboard account and the
     * pending flag is stored so a later launch resumes at the details page.
     */
    override fun onSuccess(signInMethod: AccountLogin.SignInMethod, isAccountSetupComplete: Boolean, credential: AccountLogin.UserCredential?) {
        loginState.loginCompleted = true
        FirstLaunchManager.logPageExit(this.inFirstLaunch, loginState.page.usageName, navFrom, signInMethod, isAccountSetupComplete, credential, 1)
        FirstLaunchHelper.firstLaunchCompleted = isAccountSetupComplete

        dismissProgressDialog()

        if (isAccountSetupComplete) {
            finishLogin(true)
        } else {
            fullNameEditText.setText(FlipboardManager.instance.user.findAccount("flipboard")?.name)
            val e = FlipboardManager.instance.sharedPreferences.edit()
            e.putBoolean(PREF_PENDING_ACCOUNT_DETAILS, true)
            e.apply()
            showDetailsInput()
        }
    }

    /**
     * When the failing credential was a saved one, it is handed to
     * loginHelper.signInWithCredential after the error is shown.
     */
    override fun onError(reason: String?, credential: AccountLogin.UserCredential?) {
        dismissProgressDialog()
        showError(true, reason)
        if (credential != null && credential.savedCredential) {
            loginHelper.signInWithCredential(credential)
        }
    }

    /**
     * A null or blank reason becomes please_try_again_later. Login failures get a dialog with OK
     * and a Help button that opens the account help URL; other failures use the create-account
     * error dialog.
     */
    private fun showError(isLogin: Boolean, reason: String?) {
        var msg = reason

        if (msg.isNullOrBlank()) {
            msg = this.getString(R.string.please_try_again_later)
        }

        if (isLogin) {
            val builder = FLAlertDialog.FLAlertDialogBuilder(this)
            builder.setTitle(this.getString(R.string.generic_login_err_title))
            builder.setPositiveButton(R.string.ok_button, null)
            builder.setNegativeButton(R.string.help_button) { _: DialogInterface, _: Int ->
                NavigationHelper.openUrl(this@AccountLoginActivity, FlipboardManager.instance.flapClient.buildUrlWithDeviceInfo(ConfigSettings.instance.AccountHelpURLString, FlipboardManager.instance.user),
                        null, null)
            }
            builder.setMessage(msg)
            showDialogBuilder(builder)
        } else {
            ErrorDialogUtil.showErrorDialog(this, this.getString(R.string.createaccount_failed_title), msg, false)
        }
    }

    private fun openAccountHelp() {
        NavigationHelper.openUrl(this, FlipboardManager.instance.flapClient.buildUrlWithDeviceInfo(ConfigSettings.instance.AccountHelpURLString, FlipboardManager.instance.user), null, null)
    }

    /**
     * Always slides forward into the details page and logs a page-enter event.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        setPage(LoginPage.DETAILS_INPUT)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, LoginPage.DETAILS_INPUT.usageName)
                .submit()
        focusInput()
    }

    private fun focusInput() {
        // Picks the full-name field while it is blank, otherwise the username field. Clearing
        // focus first means the request always produces a focus change, even if the target already
        // held focus.
        val target: EditText = if (fullNameEditText.text.isNullOrBlank()) fullNameEditText else usernameEditText

        target.clearFocus()
        target.requestFocus()
    }

    private fun submitDetails() {
        // The full name is trimmed, but the username is sent as typed.
        val fullName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val username = this.usernameEditText.text.toString()

        FlipboardManager.instance.updateAccountDetails(fullName, avatarUrl, null, username)
                .observeOnMain()
                .compose(RxViewUtil.bindTransformer<UserInfo>(this))
                .subscribe(object : ObserverAdapter<UserInfo>() {
                    // Only a successful update logs success and clears the pending flag. onError
                    // still finishes the screen but leaves the flag, so the details page would be
                    // offered again on a later launch.
                    override fun onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, LoginPage.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        val e = FlipboardManager.instance.sharedPreferences.edit()
                        e.putBoolean(PREF_PENDING_ACCOUNT_DETAILS, false)
                        e.apply()
                        finishLogin(false)
                    }

                    override fun onError(e: Throwable) {
                        finishLogin(false)
                    }
                })
    }

    /**
     * An email-shaped input is checked as an email; anything else is checked as a username. The
     * loading state ends in doFinally, which also runs when a stale response is filtered out.
     */
    private fun checkUsernameOrEmail() {
        if (FirstLaunchManager.showNoNetworkDialog(this)) {
            // Without network, the attempt is tracked as a failed flipboard sign-in and no request
            // is made.
            AccountLogin.trackSignInError(UsageEvent.EventDataType.no_network.name, AccountLogin.SignInMethod.flipboard, isLoginOnly)
            return
        }

        emailNextButton.showLoading(null)
        val input = usernameOrEmailEditText.text.toString()

        if (emailValidator.isValid(input, false)) {
            FlipboardManager.instance.flapNetwork.checkEmail(input)
                    .subscribeOnIo()
                    // Responses for an input that has since been edited are dropped
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (!isLoginOnly && response.valid) {
                            // A usable email opens the sign-up password stage unless the screen is
                            // login-only. In login-only mode the valid flag is ignored and only
                            // the error code below can open the login stage.
                            setInputState(InputState.INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == 3109) {
                            // This error code from the server moves to the password-login stage;
                            // any other response marks the email invalid.
                            setInputState(InputState.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailInputLayout.error = invalidEmailReasonText
                        }
                    }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ObserverAdapter())
        } else {
            FlipboardManager.instance.flapNetwork.checkUsernameAvailability(input)
                    .subscribeOnIo()
                    // Responses for an input that has since been edited are dropped
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.available) {
                            // A free username has no account to log into, so it is flagged as
                            // invalid input. A taken username leads to the password-login stage.
                            usernameOrEmailInputLayout.error = invalidEmailReasonText
                        } else {
                            setInputState(InputState.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Whether this is a login or a sign-up is decided by the current stage. The same local
     * listener handles both, and only its onSuccess branch and error dialog differ.
     */
    private fun submitLogin() {
        val isLogin = loginState.inputState == InputState.INPUT_PASSWORD_LOGIN

        if (FirstLaunchManager.showNoNetworkDialog(this)) {
            AccountLogin.trackSignInError(UsageEvent.EventDataType.no_network.name, AccountLogin.SignInMethod.flipboard, isLogin)
            return
        }

        // Stops here while the button is not clickable, for example while a request started by a
        // previous tap is still running.
        if (!emailNextButton.isClickable) {
            return
        }

        emailNextButton.showLoading(if (isLogin) {
            signingInText
        } else {
            createProgressText
        })

        // The email or username is trimmed; the password is sent exactly as typed.
        val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        val onGoogleComplete = object : AccountLogin.ResultListener {
            override fun onSuccess(signInMethod: AccountLogin.SignInMethod, isAccountSetupComplete: Boolean, credential: AccountLogin.UserCredential?) {
                loginState.loginCompleted = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, LoginPage.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isAccountSetupComplete) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                // Logged with success 1 before the credential is saved. firstLaunchCompleted is
                // updated only for sign-ups, unlike the activity-level onSuccess, which always
                // sets it.
                FirstLaunchManager.logPageExit(inFirstLaunch, loginState.page.usageName, navFrom, signInMethod, isAccountSetupComplete, credential, 1)

                if (!isLogin) {
                    FirstLaunchHelper.firstLaunchCompleted = isAccountSetupComplete
                }

                // Finishing or showing the details page waits for saveCredential to call back, so
                // neither happens before the save step completes.
                loginHelper.saveCredential(credential, 129) {
                    if (isAccountSetupComplete) {
                        finishLogin(true)
                    } else {
                        val e = FlipboardManager.instance.sharedPreferences.edit()
                        e.putBoolean(PREF_PENDING_ACCOUNT_DETAILS, true)
                        e.apply()
                        showDetailsInput()
                        emailNextButton.showContent()
                    }
                }
            }

            // Restores the button and shows the login or the create-account error dialog,
            // depending on the stage.
            override fun onError(reason: String?, credential: AccountLogin.UserCredential?) {
                emailNextButton.showContent()
                showError(isLogin, reason)
            }
        }

        // Login passes the Smart Lock token kept from fillCredentials. Sign-up passes null as the
        // third argument along with that token.
        if (isLogin) {
            AccountLogin.signInWithCredentials(usernameOrEmail, password, loginState.credentialToken, true, onGoogleComplete)
        } else {
            AccountLogin.signIn(usernameOrEmail, password, null, loginState.credentialToken, onGoogleComplete)
        }
    }

    /**
     * Logs the tap and then asks Smart Lock for a credential. If Smart Lock is disabled or the
     * request cannot be made, it falls back to an empty email page.
     */
    private fun trySmartLockSignIn() {
        FirstLaunchManager.logConnectTap(inFirstLaunch, navFrom, AccountLogin.SignInMethod.flipboard)

        val smartLockListener = object : SmartLockManager.CredentialResultListener {
            // A credential picked by the user only fills the form, so the normal email checks
            // still run.
            override fun onCredentialSelected(credential: AccountLogin.UserCredential?) {
                fillCredentials(credential)
            }

            // A retrieved credential signs in directly, with results delivered to the activity's
            // own onSuccess and onError.
            override fun onCredentialRetrieved(credential: AccountLogin.UserCredential) {
                setProgressVisible(true)
                AccountLogin.signInWithCredential(credential, true, this@AccountLoginActivity)
            }

            override fun onRequestCancelled(signInMethod: AccountLogin.SignInMethod) {
                AccountLogin.trackSignInError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }
        }

        if (!FlipboardManager.instance.smartLockDisabled) {
            // true means a request is pending and the listener above will report the outcome, so
            // the empty-form fallback is skipped.
            if (loginHelper.requestCredential(true, 128, 130, smartLockListener)) {
                return
            }
        }
        fillCredentials(null)
    }

    override fun getScreenName() = "account_login"

    /**
     * Holds the page, the email stage, the last typed email or username, the Smart Lock token and
     * whether login finished. createViewModel returns this same instance.
     */
    class LoginState : BaseViewModel() {
        /**
         * Set once any sign-in succeeds or a pending-details visit resumes; onDestroy skips its
         * failure log when it is true.
         */
        var loginCompleted = false
        var credentialToken: String? = null
        var page = LoginPage.BUTTONS
        var inputState = InputState.INPUT_EMAIL
        var usernameOrEmail = ""
        private var initialized = false

        // Runs the given initialization only the first time it is called
        fun initialize(initialization: LoginState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    /**
     * Intent extra keys and the preference key used to resume an unfinished details page.
     */
    companion object {
        private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"
        private const val EXTRA_IN_FIRST_LAUNCH = "in_first_launch"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_SHOW_SKIP_BUTTON = "extra_show_skip_button"
        private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
        private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
        private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"
        private const val EXTRA_LOGGED_INTO_EXISTING_ACCOUNT = "logged_into_existing_account"

        private const val EXTRA_BRIEFING_ACTION_TYPE = "briefing_action_type"
        private const val EXTRA_BRIEFING_TOPIC_NAME = "briefing_topic_name"

        private const val PREF_PENDING_ACCOUNT_DETAILS = "pref_pending_account_details"

        @JvmStatic
        fun launch(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: BriefingAction) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.actionType)
            intent.putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.topicName)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Starts the screen for a result and wraps the result code and data in a Result for the
         * caller. Unlike createIntent, setupAccountAfterLogin defaults to true here.
         */
        @JvmStatic
        fun launch(activity: BaseActivity,
                   navFrom: String?,
                   briefingAction: BriefingAction? = null,
                   isLoginOnly: Boolean = false,
                   inFirstLaunch: Boolean = false,
                   initializedFromBriefing: Boolean = false,
                   showSkipButton: Boolean = false,
                   setupAccountAfterLogin: Boolean = true,
                   requestCode: Int = 2421,
                   onResult: (Result) -> Unit) {
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, initializedFromBriefing, setupAccountAfterLogin).apply {
                briefingAction?.let {
                    putExtra(EXTRA_BRIEFING_ACTION_TYPE, it.actionType)
                    putExtra(EXTRA_BRIEFING_TOPIC_NAME, it.topicName)
                }
                putExtra(EXTRA_SHOW_SKIP_BUTTON, showSkipButton)
            }

            activity.startForResult(intent, requestCode) { _, resultCode, data ->
                onResult(Result(resultCode, data))
            }
            activity.overridePendingTransition(0, 0)
        }

        /**
         * navFrom may be null; onCreate then falls back to "unknown". Extras not set here, such as
         * the skip button, read as false in onCreate.
         */
        fun createIntent(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?, initializedFromBriefing: Boolean = false, setupAccountAfterLogin: Boolean = false): Intent {
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_IS_LOGIN_ONLY, isLoginOnly)
                putExtra(EXTRA_IN_FIRST_LAUNCH, inFirstLaunch)
                putExtra(EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, setupAccountAfterLogin)
            }
        }
    }
}
