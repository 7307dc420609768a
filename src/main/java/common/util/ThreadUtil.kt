package common.util

import android.os.Looper

object ThreadUtil {
    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
