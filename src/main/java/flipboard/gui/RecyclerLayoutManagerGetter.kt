package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager

// resolves the wrapper's recycler view layout manager as a LinearLayoutManager
internal class RecyclerLayoutManagerGetter(val recyclerHost: ActivePageRecyclerViewWrapper) : () -> LinearLayoutManager {
    override fun invoke(): LinearLayoutManager = recyclerHost.recyclerView.layoutManager as LinearLayoutManager
}
