/*
 * Turns a loaded bitmap into the chip's icon, so an image stream can set a reporter chip's avatar
 * when it arrives.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.chip.Chip
import io.reactivex.functions.Consumer

internal class ReporterChipIconConsumer(
    private val chip: Chip
) : Consumer<Bitmap> {
    override fun accept(bitmap: Bitmap) {
        chip.chipIcon = BitmapDrawable(chip.resources, bitmap)
    }
}
