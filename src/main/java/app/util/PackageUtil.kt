package app.util

import android.content.pm.PackageManager

/** Whether the app with the given package name is installed on the device. */
fun isAppInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
