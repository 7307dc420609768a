/*
 * Preference category header whose title is drawn in the app's default typeface, applied each time
 * the view is bound; the constructors only forward to the platform PreferenceCategory.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.service.FlipboardManager;

public class FLPreferenceCategory extends PreferenceCategory {

    public FLPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        // The base bind fills in the title text first, so the typeface is applied to the
        // already-populated view.
        super.onBindView(view);
        ((TextView) view.findViewById(android.R.id.title)).setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLPreferenceCategory(Context context) {
        super(context);
    }
}
