package flipboard.flip

import androidx.viewpager.widget.PagerAdapter

/**
 * Supplies the pages of a [FlipView]: the page count, and creating and removing the view of each page
 * (getCount, instantiateItem, destroyItem, isViewFromObject), in the way of a pager adapter.
 */
abstract class FlipListener : PagerAdapter()
