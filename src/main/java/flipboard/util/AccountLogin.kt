/*
 * Signs users in or up with the flap network, using either email and password or an SSO token,
 * then installs the returned user and reports the outcome. Each entry point builds an Rx request,
 * handles the response in doOnNext and doOnError, and subscribes with a DisposableSubscriber.
 * Success goes through trackAndNotifyLogin, which logs analytics, and failure goes through
 * notifyResult, which submits a usage error. Both then post the ResultListener callback to the
 * main thread. signIn and signInWithSsoToken first pass the request through upsyncBeforeLogin, so
 * the current user's pending state is uploaded before the account call. logout and trackActivation
 * end the first launch flow and clear its one-shot config values.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import app.experiments.Experiments
import app.config.FirstLaunchConfigProvider
import core.resources.R
import lib.toolbox.MessageObserver
import app.toolkit.applySchedulers
import app.util.rx.DisposableSubscriber
import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.Callable

/**
 * Holds no fields of its own. All shared state lives in FlipboardManager.instance, whose user can
 * be replaced when a sign-in succeeds.
 */
object AccountLogin {

    /**
     * Constant names are lowercase. trackAndNotifyLogin logs the name as the analytics method, and
     * parseSignInMethod maps service identifiers onto the non-flipboard constants.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * Passed back through ResultListener. In this object, hasSmartLockIdToken is always set to
     * smartLockIdToken != null and savedCredential is always false.
     */
    class UserCredential(
        val email: String,
        val name: String?,
        val password: String,
        val smartLockIdToken: String?,
        val hasSmartLockIdToken: Boolean,
        /**
         * Used only with smart lock
         */
        val savedCredential: Boolean
    )

    /**
     * Both callbacks are posted to the main thread through FlipboardManager.postOnMainThread,
     * after the analytics or usage event has been logged.
     */
    interface ResultListener {
        /**
         * @param login true if an existing account was signed in, false if a new account was created.
         */
        fun onSuccess(source: SignInMethod, login: Boolean, usedCredential: UserCredential?)

        /**
         * @param credential the credential used for a previous attempt to sign in. It should only be set if the credential should be deleted.
         */
        fun onError(errorMessage: String?, credential: UserCredential?)
    }

    /**
     * Email and password path that calls flapNetwork.connect. Handlers are attached before
     * upsyncBeforeLogin wraps the stream, so they see only the account response and not the state
     * upload.
     */
    fun signIn(
        usernameOrEmail: String,
        password: String,
        loginUUID: String?,
        smartLockIdToken: String?,
        resultListener: ResultListener
    ) {
        // The source tag is briefing_plus when hasTocBeenAccepted is true, and flipboard
        // otherwise.
        val from = if (FlipboardManager.instance.hasTocBeenAccepted()) "briefing_plus" else "flipboard"
        var createObservable = FlipboardManager.instance.flapNetwork.connect(usernameOrEmail, loginUUID, password, null, from, smartLockIdToken)
            .applySchedulers()
            .doOnNext(Consumer<UserInfo> { userState ->
                when {
                    // Both failure branches pass login=false, so the usage error records nav_from
                    // as signup and carries no error code.
                    userState == null -> notifyResult(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                    !userState.success -> notifyResult(resultListener, SignInMethod.flipboard, userState.errormessage, null, false)
                    else -> {
                        // keep the experiments that came with the response
                        Experiments.saveServerExperiments(userState.experiments)
                        // Uses the nested userInfo when present. Otherwise the response itself
                        // supplies userid, services and magazines.
                        val userInfo = userState.userInfo ?: userState
                        val userId = userInfo.userid

                        // Replaces the session only when the uid differs, and the new session
                        // requests a sync before it is installed. If the uid matches, the current
                        // session is kept, and the services and magazines below are merged into
                        // it.
                        if (userId != FlipboardManager.instance.user.uid) {
                            val newUser = UserSession(userId)
                            newUser.requestSync()
                            FlipboardManager.instance.user = newUser
                        }
                        val user = FlipboardManager.instance.user
                        user.syncAccounts(userInfo.myServices)
                        user.saveMagazines(userInfo.magazines)
                        // loginUUID fills the name slot of the credential.
                        val usedCredential = UserCredential(usernameOrEmail, loginUUID, password, smartLockIdToken, smartLockIdToken != null, false)
                        // The login flag comes from userState.hasToc. True reports logged_in, and
                        // false reports created_account.
                        trackAndNotifyLogin(resultListener, SignInMethod.flipboard, userState.hasToc, usedCredential)
                    }
                }
            })
            .doOnError(
                Consumer<Throwable> {
                    // Every throwable becomes an error with a null message and a null code.
                    notifyResult(resultListener, SignInMethod.flipboard, null, null, false)
                })

        createObservable = upsyncBeforeLogin(createObservable)
        createObservable.subscribe(DisposableSubscriber())
    }

    fun signInWithCredentials(usernameOrEmail: String, password: String, smartLockIdToken: String?, accountCreation: Boolean, resultListener: ResultListener) {
        val credential = UserCredential(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        signInWithCredential(credential, accountCreation, resultListener)
    }

    /**
     * Unlike signIn, this always installs a fresh UserSession and does not run upsyncBeforeLogin.
     * Success is reported only after syncWithServer reaches a final state.
     */
    fun signInWithCredential(userCredential: UserCredential, accountCreation: Boolean, resultListener: ResultListener) {
        // The third argument is true when creating an account, and null rather than false
        // otherwise.
        FlipboardManager.instance.flapNetwork.login(userCredential.email, userCredential.password, if (accountCreation) true else null)
            .applySchedulers()
            .doOnNext(Consumer<UserInfo> { userStateResponse ->
                if (!userStateResponse.success) {
                    // Example: errorcode 1107 with loginDetails.error 3111 shows the server's
                    // message and returns the credential so it can be deleted. Errorcode 1102 with
                    // any other detail shows generic_unauthorized_err_msg and also returns the
                    // credential. Any other code shows please_try_again_later and returns no
                    // credential.
                    val errorCode = userStateResponse.errorcode
                    var deleteSmartLockIdToken = false
                    val errorMessage: String?
                    if (errorCode == 1102 ||
                        errorCode == 1107
                    ) {
                        deleteSmartLockIdToken = true
                        val loginDetails = userStateResponse.loginDetails
                        if (loginDetails != null && loginDetails.error == 3111) {
                            errorMessage = userStateResponse.errormessage
                        } else {
                            errorMessage = FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                        }
                    } else {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    // The numeric code is turned into a string for the usage event, and login=true
                    // makes nav_from signin.
                    notifyResult(resultListener, SignInMethod.flipboard, errorMessage, userStateResponse.errorcode.toString(), true,
                        if (deleteSmartLockIdToken) userCredential else null)
                } else {
                    // keep the experiments that came with the response
                    Experiments.saveServerExperiments(userStateResponse.experiments)
                    val userState = userStateResponse.userInfo ?: userStateResponse
                    // Services and magazines are written into the new session before it replaces
                    // FlipboardManager.instance.user, so the installed user already holds them.
                    val newUser = UserSession(userState.userid)
                    newUser.syncAccounts(userState.myServices)
                    newUser.saveMagazines(userState.magazines)
                    FlipboardManager.instance.user = newUser
                    FlipboardManager.instance.user.fetchMagazines()
                    FavoritesManager.fetchFavorites().subscribe(DisposableSubscriber())
                    FlipboardManager.instance.user.syncWithServer(object : MessageObserver<UserSession, UserSession.SyncState, Any?> {
                        override fun onMessage(user: UserSession, state: UserSession.SyncState, o: Any?) {
                            // report the login only once the sync has finished, successfully or not
                            if (state == UserSession.SyncState.SYNC_FAILED || state == UserSession.SyncState.SYNC_SUCCEEDED) {
                                FlipboardManager.instance.flipManager()
                                trackAndNotifyLogin(resultListener, SignInMethod.flipboard, true, userCredential)
                            }
                        }
                    })
                }
            })
            .doOnError(
                Consumer<Throwable> {
                    val errorMessage: String?
                    if (!FlipboardManager.instance.networkManager.isConnected) {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                    } else {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    notifyResult(resultListener, SignInMethod.flipboard, errorMessage, null, true)
                })
            .subscribe(DisposableSubscriber())
    }

    /**
     * googleplus maps to google, and no identifier maps to flipboard. Unknown identifiers throw,
     * and in signInWithSsoToken this happens before any listener call.
     */
    fun parseSignInMethod(serviceIdentifier: String): SignInMethod {
        when (serviceIdentifier) {
            "googleplus" -> return AccountLogin.SignInMethod.google
            "twitter" -> return AccountLogin.SignInMethod.twitter
            "facebook" -> return AccountLogin.SignInMethod.facebook
            "samsung" -> return AccountLogin.SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Runs only when terms have been accepted. Otherwise the request is returned unchanged.
     */
    private fun upsyncBeforeLogin(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        var result = createObservable
        if (FlipboardManager.instance.hasTocBeenAccepted()) {
            val oldUser = FlipboardManager.instance.user
            // Pauses syncing of the current user whenever terms are accepted, even if nothing is
            // pending, so it does not sync while the account request runs.
            oldUser.applyStateChange(object : UserSession.StateChange {
                override fun run(): Boolean {
                    oldUser.syncPaused = true
                    return true
                }
            })
            val state = oldUser.pendingState
            if (state != null) {
                // upload the pending state first, then run the account request
                oldUser.pendingState = null
                // On the upload's first item or on its error, flatMap switches to the account
                // request, so a failed upsync still lets sign-in proceed. On completion it adds an
                // empty stream. If putUserState completes without emitting anything, the account
                // request is never subscribed.
                result = oldUser.putUserState(state)
                    .doOnError(Consumer<Throwable> {
                        oldUser.pendingState = state
                        CrashReporter.recordNonFatal(RuntimeException("Error upsyncing state before creating an account", it))
                    })
                    .flatMap(Function<UserState, Observable<UserInfo>> { createObservable },
                        Function<Throwable, Observable<UserInfo>> { createObservable },
                        Callable<Observable<UserInfo>> { Observable.empty() })
            }
        }
        return result
    }

    /**
     * The login flag chooses loginWithSsoToken when true and connectWithSsoToken when false. It is
     * also passed to every error report.
     */
    fun signInWithSsoToken(serviceIdentifier: String, token: String, tosToken: String?, tosVersion: String?, login: Boolean, resultListener: ResultListener) {
        val source = parseSignInMethod(serviceIdentifier)

        // A blank token skips the network entirely and reports the empty_token usage code.
        if (token.isBlank()) {
            notifyResult(resultListener, source, null, UsageEvent.EventDataType.empty_token.name, login)
        } else {
            val createObservable =
                    if (login)
                        FlipboardManager.instance.flapNetwork.loginWithSsoToken(serviceIdentifier, token, tosToken, tosVersion)
                    else
                        FlipboardManager.instance.flapNetwork.connectWithSsoToken(serviceIdentifier, token, tosToken, tosVersion)
            // Here upsyncBeforeLogin wraps the request before schedulers and handlers are
            // attached.
            upsyncBeforeLogin(createObservable).applySchedulers()
                .doOnNext(Consumer<UserInfo> { userState ->
                    if (userState == null) {
                        notifyResult(resultListener, source, "Unexpected null response from flap", "empty_flap_response", login)
                    } else if (!userState.success) {
                        notifyResult(resultListener, source, userState.errormessage, userState.errorcode.toString(), login)
                    } else {
                        // keep the experiments that came with the response
                        Experiments.saveServerExperiments(userState.experiments)
                        // applyUserInfo installs the user, and its message callback triggers the
                        // success notification. flipManager is called only when signing in.
                        FlipboardManager.instance.applyUserInfo(userState, object : MessageObserver<FlipboardManager, FlipboardManager.LoginMessage, Any> {
                            override fun onMessage(manager: FlipboardManager, message: FlipboardManager.LoginMessage, o: Any) {
                                if (login) {
                                    FlipboardManager.instance.flipManager()
                                }
                                // hasToc decides between logged_in and created_account. No
                                // credential is returned for SSO.
                                trackAndNotifyLogin(resultListener, source, userState.hasToc, null)
                            }
                        })
                    }
                })
                .doOnError(
                    Consumer<Throwable> {
                        // The throwable's message serves as both the displayed text and the usage
                        // type, so both may be null.
                        notifyResult(resultListener, source, it.message, it.message, login)
                    })
                .subscribe(DisposableSubscriber())
        }
    }

    /**
     * @param errorCode optional. The error code received from the server (in the case of signup/login) or a usage string.
     * @param signInMethod the login in method used.
     * @param login true if the error is related to signing in, false if it's related to signing up.
     */
    fun trackSignInError(errorCode: String?, signInMethod: SignInMethod, login: Boolean) {
        // A display_error event in the general category. The type may be null when no code is
        // known.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, errorCode)
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (login) "signin" else "signup")
        usageEvent.submit()
    }

    /**
     * The event name is logged_in when login is true and created_account otherwise.
     * smart_lock_usage_type is added only when the credential reports a SmartLock token.
     */
    private fun trackAndNotifyLogin(listener: ResultListener, signInMethod: SignInMethod, login: Boolean, smartLockIdToken: AccountLogin.UserCredential?) {
        val eventType = if (login) "logged_in" else "created_account"
        val event = Bundle()
        event.putString("method", signInMethod.name)
        smartLockIdToken?.let {
            if (smartLockIdToken.hasSmartLockIdToken) {
                // This is always sign_in_hint from this object's callers, because they set
                // savedCredential to false.
                event.putString("smart_lock_usage_type", if (it.savedCredential) "saved_credential" else "sign_in_hint")
            }
        }
        FlipboardManager.instance.analytics.logEvent(eventType, event)

        FlipboardManager.instance.postOnMainThread {
            listener.onSuccess(signInMethod, login, smartLockIdToken)
        }
    }

    /**
     * The usage error is submitted first, then onError is posted. The credential defaults to null,
     * so it is returned only when a caller passes one.
     */
    private fun notifyResult(listener: ResultListener, signInMethod: SignInMethod, errorMessage: String?, errorCode: String?, login: Boolean, smartLockIdToken: AccountLogin.UserCredential? = null) {
        this.trackSignInError(errorCode, signInMethod, login)

        FlipboardManager.instance.postOnMainThread {
            listener.onError(errorMessage, smartLockIdToken)
        }
    }

    /**
     * Ends the first launch flow and clears its leftover preferences.
     * @param userLoggedOut when false, the activation is tracked and the first launch state is reset.
     */
    fun logout(userLoggedOut: Boolean, navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Only when userLoggedOut is false: activation is tracked if terms were accepted,
        // otherwise OnboardingState is updated. The first launch state is reset in both cases.
        if (!userLoggedOut) {
            if (flipboardManager.hasTocBeenAccepted()) {
                trackActivation(navFrom)
            } else {
                OnboardingState.update(2)
            }
            FirstLaunchManager.reset()
        }

        // These steps run whatever the value of userLoggedOut.
        flipboardManager.flipManager()
        flipboardManager.setShowFirstLaunch(false)
        flipboardManager.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    @JvmStatic
    fun hasPendingAccountDetails(): Boolean {
        // True if the session is waiting for account details or the stored
        // pref_pending_account_details flag is set. The flag defaults to false.
        return FlipboardManager.instance.user.isWaitingForAccountDetails ||
                FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Logs the first launch activation event.
     * @param navFrom String describing the current context. See [UsageEvent.CommonEventData.nav_from].
     */
    @JvmStatic
    fun trackActivation(navFrom: String) {
        // Each FirstLaunchConfigProvider value is attached once and then cleared, so a later call
        // will not send it again.
        val activationEvent = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
        val method = FirstLaunchConfigProvider.method
        if (method != null) {
            activationEvent.set(UsageEvent.CommonEventData.method, method)
            FirstLaunchConfigProvider.method = null
        }

        val sectionId = FirstLaunchConfigProvider.sectionId
        if (sectionId != null) {
            activationEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            FirstLaunchConfigProvider.sectionId = null
        }

        val url = FirstLaunchConfigProvider.url
        if (url != null) {
            activationEvent.set(UsageEvent.CommonEventData.url, url)
            FirstLaunchConfigProvider.url = null
        }
        activationEvent.submit()

        // Runs after the usage event is submitted, and is followed by the analytics and Adjust
        // events.
        OnboardingState.update(3)

        val event = Bundle()
        event.putString("source", navFrom)
        FlipboardManager.instance.analytics.logEvent("activated", event)

        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }
}
