package app.board.layout

interface Selectable {
    fun isChecked(): Boolean
    fun setChecked(checked: Boolean)
}
