/*
 * Package item that wraps an ad holder under the AD_VAST kind; VideoAdViewHolder reads it.
 */
package app.board.layout

import flipboard.service.AdManager2

class AdVastItem(adHolder: AdManager2.AdHolder): AdItem2<AdManager2.AdHolder>(FeedItemTypes.FeedItemKind.AdItemType.AD_VAST, adHolder)
