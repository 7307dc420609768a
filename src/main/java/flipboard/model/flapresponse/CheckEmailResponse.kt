/*
 * Reports email validity, which defaults to false, plus an errorcode. The constants name the codes
 * for an existing account and an invalid address.
 */
package flipboard.model.flapresponse

import core.json.Base

class CheckEmailResponse(val valid: Boolean = false, val errorcode: Int) : Base() {
    companion object {
        const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
        const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
    }
}
