/*
 * Groups push notification setting names under a title key; both fields start null and have
 * private setters, and the companion holds two known title keys.
 */
package flipboard.model

import common.model.BaseModel

class PushNotificationSettingGroup : BaseModel() {
    var titleKey: String? = null
        private set

    var settings: List<String>? = null
        private set

    companion object {
        const val TITLE_KEY_CONTENT = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"

        const val TITLE_KEY_SOCIAL = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
    }
}
