package flipboard.gui.section.communities

import flipboard.model.Magazine

internal class CommunityItem(val magazine: Magazine)
