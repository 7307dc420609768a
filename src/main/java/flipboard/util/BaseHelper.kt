/*
 * Declares an empty open class; DefaultHelper extends it without adding members.
 */
package flipboard.util

open class BaseHelper
