/*
 * Holder that shows an IntroItem's text with the author name and description. Tapping the author
 * name opens the author's section link through the action listener.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.setTextOrHide
import flipboard.service.Section

class PackageIntroHolder(
    parent: ViewGroup,
    actionHandler: SectionFeedController.SectionActionListener
) :
    SectionItemHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_item_intro, parent, false)) {
    /**
     * Set by bind, so a tap on the author name before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var introItem: IntroItem
    private  val introText: TextView = itemView.findViewById(ResourceIds.package_item_intro_text)
    private  val authorNameView: TextView = itemView.findViewById(ResourceIds.package_item_intro_author_name)
    private  val authorDescriptionView: TextView =
        itemView.findViewById(ResourceIds.package_item_intro_author_description)

    init {
        authorNameView.setOnClickListener {
            // Does nothing when the intro has no author section link.
            introItem.authorSectionLink?.let {
                actionHandler.onLinkClicked(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // bind accepts only an IntroItem; any other PackageItem makes this cast throw
        // ClassCastException.
        introItem = packageItem as IntroItem
        introText.text = introItem.text
        authorNameView.setTextOrHide(introItem.authorTitle)
        authorDescriptionView.setTextOrHide(introItem.authorDescription)
    }

}
