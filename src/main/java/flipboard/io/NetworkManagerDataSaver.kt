package flipboard.io

import android.content.Context
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager

/**
 * Android's Data Saver state for this app (ConnectivityManager.RESTRICT_BACKGROUND_STATUS_*:
 * 1 off, 2 on but the app is exempt, 3 on).
 */
val NetworkManager.dataSaverMode: Int
    get() = (FlipboardManager.instance.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .restrictBackgroundStatus

/** Android's Data Saver is on for this app. */
fun NetworkManager.isDataSaverEnabled(): Boolean = dataSaverMode == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
