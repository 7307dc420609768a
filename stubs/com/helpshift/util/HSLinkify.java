// Stand-in for the Helpshift SDK's linkifier (the SDK isn't served): makes a text view's web links clickable,
// reporting each click (or that the text has no link) to a callback.
package com.helpshift.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

public final class HSLinkify {
    public interface Callback {
        void onLinkClicked(String url);

        void onNoLinkFound();
    }

    private HSLinkify() {}

    public static void addLinks(TextView view, final Callback callback) {
        Spannable text = new SpannableString(view.getText());
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        boolean found = false;
        while (matcher.find()) {
            found = true;
            final String url = matcher.group().contains("://") ? matcher.group() : "http://" + matcher.group();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    callback.onLinkClicked(url);
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!found) {
            callback.onNoLinkFound();
            return;
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
