package flipboard.service

import flipboard.model.BoardsResponse
import io.reactivex.Observable

/** Fetches the board behind [section] and takes its topics, root topic and version into the section's descriptor. */
fun FlapNetwork.fetchBoardFor(section: Section): Observable<BoardsResponse> =
    getBoardInfo(section.boardId).doOnNext { response ->
        response.results.firstOrNull()?.let { board ->
            section.tocSection.subsections = board.subsections
            section.tocSection.rootTopic = board.rootTopic
            section.tocSection.version = board.version
        }
    }
