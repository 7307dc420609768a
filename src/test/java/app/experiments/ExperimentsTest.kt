package app.experiments

import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentsTest {

    @Test
    fun groupsFromTheLoginAndTheClientJoinTheRunningExperiments() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("alice"))
        Experiments.setClientExperiment("77", "b")

        val running = Experiments.experimentList
        assertTrue(running.toString(), running.containsAll(listOf("301_2", "77_b")))
        // a client test group from the server is not reported as a server group
        assertFalse(running.contains("302_1"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun clientExperimentNeedsAGroup() {
        StandIn.app()
        Experiments.setClientExperiment("77", " ")
    }
}
