package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.chip.Chip
import io.reactivex.functions.Consumer as e_2

internal class ReporterChipIconConsumer(
    private val chip: Chip
) : e_2<Bitmap> {
    override fun accept(bitmap: Bitmap) {
        chip.chipIcon = BitmapDrawable(chip.resources, bitmap)
    }
}
