package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.resources.ResourceIds
import app.toolbox.view.ActivePageWrapperInterface
import flipboard.flip.FlipAnimator
import flipboard.util.ShareUtil

/**
 * Wrapper for a RecyclerView that manages FlipAnimator notifications
 *
 * Deal with RecyclerView events and keep the appropriate View's FlipAnimators notified of visibility changes to drive
 * flipping event
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context), ActivePageWrapperInterface {
    val swipeRefreshLayout: SwipeRefreshLayout

    val recyclerView: RecyclerView

    private val layoutManagerLazy = lazy { recyclerView.layoutManager as LinearLayoutManager }

    private val notifiedViews = mutableSetOf<RecyclerView.ViewHolder>()

    val floatingViewCoordinator: FloatingViewCoordinator

    init {
        swipeRefreshLayout = SwipeRefreshLayout(context).also {
            addView(it)
        }

        recyclerView = RecyclerView(context).also { r ->
            r.id = ResourceIds.activepage_wrapper_recyclerview_id
            swipeRefreshLayout.addView(r)
        }
        floatingViewCoordinator = FloatingViewCoordinator(wrapper = this, recyclerView = recyclerView)
    }

    fun init() {

        /*
         * Simple AdapterDataObserver that catches all of the following changes. In all cases we check
         * if the first position of update is before the last visible viewHolder, if it is
         * true we update the visible views as one of them would be affected
         */

        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                refreshVisibility(false)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                val range = visibleViewsRange

                if (positionStart < range.second) {
                    refreshVisibility(false)
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                val range = visibleViewsRange

                if (positionStart < range.second) {
                    refreshVisibility(false)
                }

            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                val range = visibleViewsRange

                if (positionStart < range.second) {
                    refreshVisibility(false)
                }

            }
        })

        /*
         * Since we check to see if this is called after a layout is done, we will catch initial state and
         * any events that would have changed the state of the current recycler view
         */
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                refreshVisibility(true)
            }
        })

        /*
         * A change to vertical scrolling is our best indicator that something changed
         * on screen
         */
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    refreshVisibility(true)
                }
            }
        })

        /*
         * When a view has been attached we assume its not visible by default
         */
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val holder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(holder)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        })
    }

    override fun dispatchTouchEvent(ev : MotionEvent) : Boolean {
        return floatingViewCoordinator.handleTouchEvent(ev)
    }

    /**
     * Utility for obtaining what views we consider visible
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val start = layoutManager.findFirstVisibleItemPosition()
            val end = layoutManager.findLastVisibleItemPosition()

            return Pair(start, end)
        }

    private fun refreshVisibility(check: Boolean) {
        var (startRange, endRange) = visibleViewsRange
        if (startRange == -1 || endRange == -1 || startRange > endRange) {
            return
        }

        do {
            layoutManager.findViewByPosition(startRange)?.let { currentView ->
                val currentViewHolder = recyclerView.getChildViewHolder(currentView)

                if (!check) {
                    notifyViewInvisible(currentViewHolder)
                } else {
                    if (visible) {
                        val r = Rect()
                        currentView.getLocalVisibleRect(r)
                        val topVisible = r.top > 0 && r.top < currentView.height
                        val bottomVisible = 1 <= r.bottom && r.bottom <= currentView.height - 1
                        val completelyVisible = r.top == 0 && r.bottom == currentView.height
                        val visiblePercentage = if (topVisible || bottomVisible) {
                            r.height() * 100 / currentView.height
                        } else if (completelyVisible) 100 else 0
                        if (visiblePercentage > 0) {
                            notifyViewVisible(currentViewHolder)
                        } else {
                            notifyViewInvisible(currentViewHolder)
                        }
                    }
                }
            }
            if (startRange == endRange) {
                return
            }
            startRange++

        } while (true)
    }

    /*----------- VISIBILITY HANDLING -----------*/

    private var visible = false

    override fun setVisible(v: Boolean): Boolean {
        visible = v
        refreshVisibility(v)
        floatingViewCoordinator.handleVisibility(v)
        return v
    }

    private fun notifyViewVisible(viewHolder: RecyclerView.ViewHolder) {
        ShareUtil.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")

        if (!notifiedViews.contains(viewHolder)) {
            FlipAnimator.setFlipped(viewHolder.itemView, true)

            notifiedViews.add(viewHolder)
        }
    }

    private fun notifyViewInvisible(viewHolder: RecyclerView.ViewHolder) {
        ShareUtil.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")

        if (notifiedViews.contains(viewHolder)) {
            FlipAnimator.setFlipped(viewHolder.itemView, false)

            notifiedViews.remove(viewHolder)
        }
    }

    /*----------- END VISIBILITY HANDLING -----------*/

    /*----------- UTILITIES -----------*/

    private val layoutManager: LinearLayoutManager
        get() = layoutManagerLazy.value
}
