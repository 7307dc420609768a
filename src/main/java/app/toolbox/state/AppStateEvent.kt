package app.toolbox.state

import android.app.Activity

/** The app went to the background (its last visible [activity] stopped) or came back to the foreground. */
sealed class AppStateEvent(val activity: Activity) {
    val isBackground: Boolean
        get() = this is Background

    class Foreground(activity: Activity) : AppStateEvent(activity)

    class Background(activity: Activity) : AppStateEvent(activity)
}
