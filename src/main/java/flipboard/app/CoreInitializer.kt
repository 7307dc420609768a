package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Sets up the app's core once, from whichever entry point runs first (the launch activity, a widget,
 * a receiver or a service).
 */
object CoreInitializer {

    @JvmStatic
    fun init(context: Context) {
        flipboard.util.FlipLogger.init(context)
        FlipboardManager.create(context)
        app.button.ButtonLauncher.configureButton(context) // the Button SDK, before any link is opened
        // the widgets' manager (their providers and alarm receiver reach it right after this call), once per application
        if (widgetsContext !== context.applicationContext) {
            widgetsContext = context.applicationContext
            flipboard.widget.FlipboardWidgetManager(context.applicationContext)
        }
        // crash reports to App Center, once per process
        if (!com.microsoft.appcenter.AppCenter.isConfigured()) {
            flipboard.util.AppCenterSetup.start(context.applicationContext as android.app.Application, context.getString(R.string.app_center_secret))
        }
    }

    private var widgetsContext: Context? = null
}
