package flipboard.model.utils

import app.json.JsonParser
import flipboard.model.Magazine
import flipboard.service.DbTask

/** Turns rows of the app's database back into models. */
object ConversionHelper {
    /** The magazine stored in the current row of [task] (its `descriptor` column holds the magazine's JSON). */
    @JvmStatic
    fun databaseHandlerToMagazine(task: DbTask): Magazine? =
        task.getBlob("descriptor")?.let { JsonParser.fromBytes(it, Magazine::class.java) }
}
