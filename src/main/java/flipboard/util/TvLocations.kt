/*
 * Keeps the list of TV local sections in memory and stores the chosen section's remoteId in app
 * preferences. The indices passed in and returned are positions in sections, so the list must be
 * loaded before a selection is saved or looked up.
 */
package flipboard.util

import app.toolkit.applySchedulers
import flipboard.model.ValidSectionLink
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import io.reactivex.Observable

object TvLocations {

    var sections: List<ValidSectionLink>? = null
    var selectedIndex: Int = -1

    fun findSavedLocationIndex(): Int {
        val savedSectionIdForTvPrefs = "flipboard_tv_local_location"
        val prefs = AppPrefs.prefs
        val savedSectionId = prefs.getString(savedSectionIdForTvPrefs, null)
        val index = savedSectionId?.let { sid ->
            sections?.indexOfFirst { it.remoteId == sid }
        }
        // Returns -1 when nothing is saved, when sections is null or when no remoteId matches.
        return index ?: -1
    }


    fun saveSelectedLocation(index: Int) {
        sections?.let {
            val sectionLink = it[index]
            sectionLink?.let {
                // This is the same key findSavedLocationIndex reads, so the two must stay equal.
                val savedSectionIdForTvPrefs = "flipboard_tv_local_location"
                AppPrefs.prefs
                        .edit().putString(savedSectionIdForTvPrefs, sectionLink.remoteId).apply()
            }
        }
    }

    fun loadSections(): Observable<List<ValidSectionLink>> {
        sections?.let {
            // The cached list is returned without a network call; on the network path,
            // MyListSectionMapper fills this cache.
            return Observable.just(it)
        } ?: run {
            return FlipboardManager.instance.flapNetwork.getMyThanksLists("local")
                    .applySchedulers()
                    .map(MyListSectionMapper)
        }
    }
}
