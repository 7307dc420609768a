package flipboard.util

import flipboard.testing.StandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import toolkit.tracking.CrashTracker

@RunWith(RobolectricTestRunner::class)
class FlipLoggerTest {

    @Test
    fun uncaughtCrashIsRememberedForTheNextRun() {
        val app = StandIn.app()
        FlipLogger.getOrCreate("test").info("starting")

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom in feed"))

        val info = CrashTracker.getLastCrashInfo(app.appContext)
        assertTrue(info, info!!.contains("boom in feed"))
        assertTrue(app.sharedPreferences.getLong("happy_user_key_last_crash", 0) > 0)
    }
}
