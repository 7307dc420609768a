/*
 * Ad item that wraps an AdManager2.AdHolder under the constructed native ad view type.
 */
package app.board.layout

import flipboard.service.AdManager2

class AdConstructedItem constructor(adHolder: AdManager2.AdHolder) : AdItem2<AdManager2.AdHolder>(
        FeedItemTypes.FeedItemKind.AdItemType.AD_CONSTRUCTED_NATIVE, adHolder)
