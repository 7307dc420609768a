package app.board.layout

/**
 * Implemented by feed rows that may be part of a group.
 */
interface GroupMember {
  val isInGroup: Boolean
}
