/*
 * Starts App Center crash reporting with a CrashAttachmentProvider listener, which is registered
 * before AppCenter.start so it applies from the first report.
 */
package flipboard.util

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

object AppCenterSetup {

    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(CrashAttachmentProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
