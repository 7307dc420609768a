/*
 * A medium-size widget provider taking all behavior from BaseWidgetProvider.
 */
package flipboard.widget

class FlipboardWidgetMedium : BaseWidgetProvider()
