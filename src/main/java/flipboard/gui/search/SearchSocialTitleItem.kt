/*
 * Social section header row holding its title and whether it is expanded.
 */
package flipboard.gui.search

class SearchSocialTitleItem(val title: String, val isExpanded: Boolean) : SearchListItem(SearchListItem.SOCIAL_TITLE)
