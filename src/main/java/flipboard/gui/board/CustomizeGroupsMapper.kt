/*
 * Turns a customize-board response into an RxJava stream of its topic groups, shaped as a mapper
 * for flatMap.
 */
package flipboard.gui.board

import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object CustomizeGroupsMapper : Function<CustomizeBoardResponse, Observable<TopicGroup>> {
    override fun apply(customizeBoardResponse: CustomizeBoardResponse): Observable<TopicGroup> {
        // Emits each group in the collection's iteration order, then completes.
        return Observable.fromIterable(customizeBoardResponse.groups)
    }
}
