@file:JvmName("ToolkitExtensions")

package app.toolkit

import android.graphics.drawable.Drawable
import app.util.ColorFilters

/** The string with its first letter in upper case. */
fun String.capitalized(): String = replaceFirstChar { it.uppercaseChar() }

/** This drawable, mutated and painted in [color]. */
fun Drawable.colorToDrawable(color: Int): Drawable = ColorFilters.tint(this, color)
