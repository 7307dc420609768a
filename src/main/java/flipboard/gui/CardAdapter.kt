package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.ImageLoader

/** Pages of a [flipboard.gui.section.item.CardPager]: one brick image per content guide section. */
class CardAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount() = sections.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        val imageView = ImageView(context)
        imageView.contentDescription = section.title
        ImageLoader.with(context).load(section.brick?.imageURL ?: section.imageURL).centerCrop().into(imageView)
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
