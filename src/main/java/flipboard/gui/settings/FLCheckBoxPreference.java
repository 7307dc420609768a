/*
 * Checkbox preference that draws its title and summary in the app's default typeface, lets the
 * title wrap to two lines, and can show a contextual help button. The constructors that take an
 * AttributeSet read an FAQ publish id from XML. onCreateView inflates the help button into the
 * title's RelativeLayout parent, and onBindView shows and wires that button only when the id is
 * non-empty, so a tap opens that FAQ section.
 */
package flipboard.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.service.FlipboardManager;
import flipboard.util.HelpshiftHelper;

import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StyleableRes;

public class FLCheckBoxPreference extends CheckBoxPreference {
    /**
     * Set only from XML attributes; it stays null with the context-only constructor, so the help
     * button is then hidden at bind time.
     */
    private String faqPublishId;

    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(attrs);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Reads no attributes, so faqPublishId stays null and no help is offered.
     */
    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        titleView.setSingleLine(false);
        // Two lines lets longer titles wrap instead of being cut to a single line.
        titleView.setMaxLines(2);
        ((TextView) view.findViewById(android.R.id.summary)).setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        // Null when onCreateView found no RelativeLayout around the title and so inflated no
        // button.
        View help = view.findViewById(ResourceIds.preference_contextual_help);
        if (help != null) {
            // Each branch sets both visibility and listener, so a view bound again never keeps the
            // state of an earlier binding.
            if (TextUtils.isEmpty(faqPublishId)) {
                help.setVisibility(View.GONE);
                help.setOnClickListener(null);
            } else {
                help.setVisibility(View.VISIBLE);
                help.setOnClickListener(helpClickListener);
            }
        }
    }

    private final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast needs the preference's context to be an Activity; any other context throws
            // ClassCastException on tap.
            HelpshiftHelper.showFaqSection((Activity) getContext(), faqPublishId);
        }
    };

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Adds the contextual help button next to the title when the layout is a RelativeLayout.
        ViewParent viewParent = view.findViewById(android.R.id.title).getParent();
        if (viewParent instanceof RelativeLayout) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            inflater.inflate(LayoutRes.preference_contextual_help_button, ((ViewGroup) viewParent));
        }
        return view;
    }

    private void readAttributes(AttributeSet attrs) {
        // The id is read before recycle(), because the TypedArray must not be used after it is
        // returned.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableRes.FLCheckBoxPreference);
        faqPublishId = attributes.getString(StyleableRes.FLCheckBoxPreference_helpshiftFaqPublishId);
        attributes.recycle();
    }
}
