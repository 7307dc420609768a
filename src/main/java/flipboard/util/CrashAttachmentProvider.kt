/*
 * Supplies App Center Crashes with one text attachment per crash report, built from the app,
 * system, display, crash and user details held by the FlipboardManager singleton.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog

class CrashAttachmentProvider : com.microsoft.appcenter.crashes.AbstractCrashesListener() {

    override fun getErrorAttachments(report: com.microsoft.appcenter.crashes.model.ErrorReport): Iterable<ErrorAttachmentLog> {
        val manager = FlipboardManager.instance
        // The report argument is unused, so every crash gets the same single attachment,
        // additional_info.txt.
        return listOf<ErrorAttachmentLog>(
                ErrorAttachmentLog.attachmentWithText("Additional Info: \n\n" +
                        "appVersion: ${manager.appInfo.versionName}\n" +
                        "systemInfo: ${manager.systemInfo}\n" +
                        "displayInfo: ${manager.displayInfo}\n" +
                        "\ncrashInfo: ${manager.crashInfo}\n" +
                        "\nuserInfo: ${manager.user.describe()}", "additional_info.txt"))
    }
}
