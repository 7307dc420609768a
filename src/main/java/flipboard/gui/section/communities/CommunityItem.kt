/*
 * Wraps a single Magazine as one entry in the community grid.
 */
package flipboard.gui.section.communities

import flipboard.model.Magazine

class CommunityItem(val magazine: Magazine)
