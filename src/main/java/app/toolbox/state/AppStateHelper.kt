package app.toolbox.state

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when the app goes to the background and back, by keeping the started activities: it is in the
 * background once none is started. Starts watching the activities on the first use of [events].
 */
object AppStateHelper : Application.ActivityLifecycleCallbacks {
    private val subject = PublishSubject.create<AppStateEvent>()
    private val started = HashSet<Activity>()
    private var wasInBackground = false

    val events: Observable<AppStateEvent> by lazy {
        (FlipboardManager.instance.appContext as Application).registerActivityLifecycleCallbacks(this)
        subject.hide()
    }

    override fun onActivityStarted(activity: Activity) {
        if (started.add(activity) && started.size == 1 && wasInBackground) {
            wasInBackground = false
            subject.onNext(AppStateEvent.Foreground(activity))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations) {
            wasInBackground = true
            subject.onNext(AppStateEvent.Background(activity))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
