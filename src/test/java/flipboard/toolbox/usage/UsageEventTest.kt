package flipboard.toolbox.usage

import com.sun.net.httpserver.HttpServer
import flipboard.gui.search.SearchAnalytics
import flipboard.testing.StandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UsageEventTest {

    @Test
    fun searchResultsEventIsUploadedToTheUsageEndpoint() {
        val received = LinkedBlockingQueue<String>()
        val endpoint = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        endpoint.createContext("/usage") { exchange ->
            received.add(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        endpoint.start()
        try {
            val app = StandIn.app()
            app.sharedPreferences.edit().putString("usage_url", "http://127.0.0.1:${endpoint.address.port}/usage").commit()

            SearchAnalytics.logReceive("astronomy", "astro", 7, "topic", 1, "search_bar", 1200, 1, null)
            app.usageManager.flush()

            val batch = received.poll(10, TimeUnit.SECONDS)!!
            assertTrue(batch, batch.contains("\"event_category\":\"search\"") && batch.contains("\"event_action\":\"receive\""))
            assertTrue(batch, batch.contains("astronomy") && batch.contains("search_bar"))
        } finally {
            endpoint.stop(0)
        }
    }
}
