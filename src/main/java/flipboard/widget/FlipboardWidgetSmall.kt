/*
 * A small-size widget provider taking all behavior from BaseWidgetProvider.
 */
package flipboard.widget

class FlipboardWidgetSmall : BaseWidgetProvider()
