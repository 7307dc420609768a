/*
 * Holds notification setting groups that only this class can assign.
 */
package flipboard.model

import common.model.BaseModel

class PushNotificationSettingInfo : BaseModel() {
    var groups: List<PushNotificationSettingGroup>? = null
        private set

    /**
     * Returns the settings of the first group whose titleKey matches; returns null if groups is
     * null or no group matches.
     */
    fun getSettingsForGroup(groupTitleKey: String) =
            groups?.find { it.titleKey == groupTitleKey }?.settings
}
