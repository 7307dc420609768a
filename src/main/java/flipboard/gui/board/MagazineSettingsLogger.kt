package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/** Usage event of opening a magazine's settings (its edit menu). */
object MagazineSettingsLogger {
    fun log(navMethod: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
