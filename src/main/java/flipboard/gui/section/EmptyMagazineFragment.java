/*
 * Fragment whose content view is the inflated empty magazine layout, created without attaching it
 * to the container.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutRes;
import flipboard.activities.BaseFragment;

/**
 * Implements the empty magazine screen
 */
public class EmptyMagazineFragment extends BaseFragment {
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(LayoutRes.empty_magazine, container, false);
    }
}
