/*
 * Carries an ad's Creative list and Impression strings, both nullable.
 */
package flipboard.model

import core.json.Base

class VastAd(
	val Creatives: List<Creative>?,
	val Impression: List<String>?

): Base()
