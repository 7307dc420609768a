/*
 * Describes tabs by position: how many there are, and each one's title, icon resource and badge
 * count.
 */
package flipboard.gui.tabs;

public interface TabProvider {

    public int getCount();

    public CharSequence getPageTitle(int position);

    public int getIconResource(int position);

    public int getBadgeCount(int position);
}
