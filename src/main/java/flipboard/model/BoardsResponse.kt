package flipboard.model

import app.model.BaseModel

class BoardsResponse(
    val results: List<TocSection> = emptyList()
) : BaseModel()
