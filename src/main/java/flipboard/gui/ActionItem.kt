/*
 * Wraps a callback as an action; one subclass also carries two integer ids.
 */
package flipboard.gui

sealed class ActionItem(val action: () -> Unit) {
    class ActionItemWithIds(val firstId: Int, val secondId: Int, optionAction: () -> Unit): ActionItem(optionAction)
}
