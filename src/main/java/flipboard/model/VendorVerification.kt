/*
 * Groups four nullable strings for a vendor's verification script, url and parameters.
 */
package flipboard.model

import core.json.Base

class VendorVerification(
	val script: String?,
	val url: String?,
	val vendorKey: String?,
	val verificationParameters: String?

): Base()
