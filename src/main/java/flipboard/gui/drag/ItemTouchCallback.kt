package flipboard.gui.drag

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a list or grid: rows the [listener] allows are dragged after a long press (when
 * [enableDragViaLongPress]); each step is reported with [DragListener.onItemMoved], the drop with
 * [DragListener.onItemDropped] (from and to positions).
 */
class ItemTouchCallback(
    private val listener: DragListener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val enableDragViaLongPress: Boolean = true
) : ItemTouchHelper.Callback() {

    interface DragListener {
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onItemDropped(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onDragStateChanged(state: Int) {}
        fun onItemSwiped(position: Int) {}
    }

    private var fromPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) return 0
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = enableDragViaLongPress

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        listener.onItemMoved(viewHolder, target)
        lastTarget = target
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            fromPosition = viewHolder.adapterPosition
            lastTarget = null
            listener.onDragStateChanged(actionState)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (fromPosition != RecyclerView.NO_POSITION) {
            listener.onItemDropped(fromPosition, viewHolder, viewHolder.adapterPosition, lastTarget ?: viewHolder)
            fromPosition = RecyclerView.NO_POSITION
            lastTarget = null
            listener.onDragStateChanged(ItemTouchHelper.ACTION_STATE_IDLE)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
}
