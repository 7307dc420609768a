package app.experiments.core.startup

import app.experiments.RemoteFlags

/** What the app's start decided about its variant. */
object AppInitializer {

    /** This run lays feeds out the next-generation ("ngl") way; the Flap calls say so. */
    @JvmStatic
    fun isNglVariant(): Boolean = RemoteFlags.isNglEnabledForEditorial

    /** Topic spaces lay their subsections out wide: each a scrolling feed, as tabs on carousel pages (a remote flag). */
    @JvmStatic
    fun isWideLayout(): Boolean = RemoteFlags.isWideLayoutEnabled
}
