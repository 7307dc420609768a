package app.board.layout

/** Marks the rows that head a feed (its cover or header): they stay first, and ads and items go after them. */
interface ContentMarker
