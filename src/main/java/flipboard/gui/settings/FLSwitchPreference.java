/*
 * Variant of the help-aware checkbox preference that shows a switch layout in the widget area
 * while keeping the title styling, help button and checked-state handling.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.util.AttributeSet;

import app.resources.LayoutRes;

public class FLSwitchPreference extends FLCheckBoxPreference {
    private void initWidgetLayout() {
        // Each constructor calls this after super, so it replaces whatever widget layout the base
        // class or XML style set.
        setWidgetLayoutResource(LayoutRes.preference_switch_layout);
    }

    public FLSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidgetLayout();
    }

    public FLSwitchPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initWidgetLayout();
    }

    public FLSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public FLSwitchPreference(Context context) {
        super(context);
        initWidgetLayout();
    }
}
