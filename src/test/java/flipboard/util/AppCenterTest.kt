package flipboard.util

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import flipboard.testing.StandIn
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** Crash reports go to App Center with the user (J5). */
@RunWith(RobolectricTestRunner::class)
class AppCenterTest {

    /** App Center as a new process has it: not started yet (the JVM keeps the SDK's singletons). */
    private fun newAppCenter() {
        for (sdk in listOf(AppCenter::class.java, Crashes::class.java)) {
            sdk.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null)
        }
    }

    @Test
    fun theNextStartSendsACrashWithTheUser() {
        newAppCenter()
        StandIn.app()
        assertNull(StandIn.signIn("emeka"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))

        newAppCenter()
        StandIn.app()
        // the crash's attachment, among any that earlier processes of this JVM send: the user is in it
        val attachment = StandIn.waitFor {
            StandIn.appCenter.logs("errorAttachment").firstOrNull { "uid=1005" in String(Base64.getDecoder().decode(it["data"].asString)) }
        }
        assertEquals("additional_info.txt", attachment["fileName"].asString)
    }
}
