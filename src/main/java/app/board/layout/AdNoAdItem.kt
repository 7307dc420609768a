/*
 * Feed item of kind AD_NO_AD that carries an ad holder, with both boolean flags false.
 */
package app.board.layout

import flipboard.service.AdManager2

class AdNoAdItem(adHolder: AdManager2.AdHolder) : AdItem2<AdManager2.AdHolder>(FeedItemTypes.FeedItemKind.AdItemType.AD_NO_AD, adHolder, false, false)
