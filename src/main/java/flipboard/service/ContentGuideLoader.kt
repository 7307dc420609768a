package flipboard.service

import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/** Loads the content guide and the other static files of the Flap server: [fileName], handed to its listeners. */
class ContentGuideLoader(private val fileName: String, listener: ContentGuideListener) {

    interface ContentGuideListener {
        @Throws(IOException::class)
        fun onServicesLoaded(uri: String, data: ByteArray, hit: Boolean)

        fun onServicesLoadFailed(error: String)
    }

    private val listeners = CopyOnWriteArrayList(listOf(listener))

    init {
        FlipboardManager.instance.flapNetwork.fetchStaticFile(fileName, null, null).subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val data = response.body()?.bytes()
                for (it in listeners) {
                    try {
                        if (data == null) it.onServicesLoadFailed("HTTP ${response.code()}") else it.onServicesLoaded(fileName, data, false)
                    } catch (e: IOException) {
                        it.onServicesLoadFailed(e.toString())
                    }
                }
            }, { error -> listeners.forEach { it.onServicesLoadFailed(error.toString()) } })
    }

    fun removeListener(listener: ContentGuideListener) {
        listeners.remove(listener)
    }

    companion object {
        /** The static files the Flap server serves (FlapClient.buildStaticFileUrl accepts only these). */
        @JvmField
        val staticFiles: Set<String> = setOf("config.json", "contentGuide.json", "premiumContentGuide.json", "services.json", "firstLaunchFeedDirect.json")
    }
}
