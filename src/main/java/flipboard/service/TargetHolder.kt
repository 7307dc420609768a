/*
 * Defines a sealed base type that holds a UserSession as its read-only target.
 */
package flipboard.service

/**
 * Sealed, so every subclass must be in this package and module.
 */
sealed class TargetHolder(val target: UserSession)
