package app.experiments.core.startup

import app.experiments.RemoteFlags

/** What the app's start decided about its variant. */
object AppInitializer {

    /** This run lays feeds out the next-generation ("ngl") way; the Flap calls say so. */
    @JvmStatic
    fun isNglVariant(): Boolean = RemoteFlags.isNglEnabledForEditorial
}
