/*
 * Wraps an ad holder as a package item of the AD_SHADOW kind.
 */
package app.board.layout

import flipboard.service.AdManager2.AdHolder

class AdShadowItem(adHolder: AdHolder) : AdItem2<AdHolder>(FeedItemTypes.FeedItemKind.AdItemType.AD_SHADOW, adHolder)
