/*
 * Subclasses supply the pages and their titles. This base records each fragment the pager
 * instantiates by position and removes entries as pages are destroyed, so only live pages stay
 * mapped. currentFragment follows setPrimaryItem and is cleared when that fragment is destroyed.
 * Badge counts default to zero.
 */
package flipboard.gui.tabs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter that keeps track of its instantiated fragments and the current primary one.
 */
public abstract class TabFragmentAdapter<T extends Fragment> extends FragmentStatePagerAdapter implements TabProvider {
    /**
     * Null until the pager first sets a primary item, and again after that fragment is destroyed.
     */
    private T currentFragment;
    private final SparseArray<T> fragments = new SparseArray<T>();

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A reference comparison, so only the exact primary fragment instance clears the field.
        if (currentFragment == object) {
            currentFragment = null;
        }
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        fragments.put(position, (T) obj);
        return obj;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (T) object;
    }

    @Override
    public int getBadgeCount(int position) {
        return 0;
    }
}
