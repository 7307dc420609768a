/*
 * Wraps one VastAd, and Ad is null when no ad is present.
 */
package flipboard.model

import core.json.Base

class Vast(
	val Ad: VastAd?
): Base()
