package flipboard.util

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.f.a.b

class CrashAttachmentProvider : com.microsoft.appcenter.crashes.a() {

    override fun a(report: com.microsoft.appcenter.crashes.g.a): Iterable<b> {
        val manager = FlipboardManager.getInstance()
        return listOf<b>(
                b.a("Additional Info: \n\n" +
                        "appVersion: ${manager.getAppInfo().getVersionName()}\n" +
                        "systemInfo: ${manager.getSystemInfo()}\n" +
                        "displayInfo: ${manager.getDisplayInfo()}\n" +
                        "\ncrashInfo: ${manager.getCrashInfo()}\n" +
                        "\nuserInfo: ${manager.getUser().getUserInfo()}", "additional_info.txt"))
    }
}
