/*
 * Holds layout, font, text, image and click-out settings for an overlay as read-only values; only
 * the string and image fields are nullable, while insets, sizes and indexes always carry a number.
 */
package flipboard.model

import common.model.BaseModel

class OverlayCustomizations(
        val imageMaxHeight: Float,
        val bottomInset: Float,
        val verticalAlignment: String?,
        val rightInset: Float,
        val fontWeight: String?,
        val fontType: String?,
        val topInset: Float,
        val image: Image?,
        val horizontalAlignment: String?,
        val leftInset: Float,
        val fontSize: Int,
        val lineHeightMultiple: Int,
        val imageMaxWidth: Float,
        val text: String?,
        val clickOutURL: String?,
        val targetMultipageIndex: Int) : BaseModel()
