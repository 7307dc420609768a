package flipboard.model

import common.model.BaseModel

class CompanionAds(val companion_ad: Ad?) : BaseModel() {
    /**
     * Positive indexes are converted from 1-based to 0-based; zero and negative values are returned unchanged.
     */
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    val isOutsideCarousel get() = index == -2 || index == -1
    companion object {
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }


}
