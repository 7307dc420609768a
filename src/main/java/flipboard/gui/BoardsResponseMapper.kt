/*
 * Turns a boards response into a Section built from its first result; first() throws
 * NoSuchElementException if results is empty, which fails the stream.
 */
package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.service.Section
import io.reactivex.functions.Function

object BoardsResponseMapper : Function<BoardsResponse, Section> {
    override fun apply(response: BoardsResponse) = Section(
            response.results.first()
    )
}
