/*
 * Builds display text for article views: a read-more label with the app title set in the app title
 * typeface, a time-of-day greeting followed by the current date, and a byline joining an author
 * name and a click string. The methods share no state, and each reads its strings from the given
 * context.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import app.resources.StringResources
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ArticleTextFormatter {
    fun readMoreLabel(context: Context): CharSequence {
        val sourceString = context.getString(StringResources.read_more_on_flipboard)
        val s = SpannableString.valueOf(sourceString)
        val appTitle = context.getString(StringResources.flipboard_app_title)
        // The search ignores case, and if the title does not appear in the localized string, the
        // label is returned with no styling.
        val appTitleStart = s.indexOf(appTitle, ignoreCase = true)
        if (appTitleStart != -1) {
            val appTitleEnd = appTitleStart + appTitle.length
            s.setSpan(TypefaceSpan(FlipboardManager.instance.appTitleTypeface), appTitleStart, appTitleEnd,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    fun greetingWithDate(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val theGreeting: Int
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Hours 4 to 11 pick morning and 12 to 18 afternoon, so any other hour, such as 19 or 2,
        // falls through to evening.
        if (4 <= hour && 11 >= hour) {
            theGreeting = StringResources.today_tab_good_morning_greeting
        } else if (12 <= hour && 18 >= hour) {
            theGreeting = StringResources.today_tab_good_afternoon_greeting
        } else {
            theGreeting = StringResources.today_tab_good_evening_greeting
        }

        // The date goes on a second line as the full month name in the default locale, then the
        // day and a comma before the year.
        return (context.resources.getString(theGreeting) + "\n"
                + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                + " "
                + calendar.get(Calendar.DAY_OF_MONTH)
                + ", " + calendar.get(Calendar.YEAR))

    }

    /**
     * Joins the two parts with a dot separator and linkifies the result when a link is given.
     */
    fun formatBylineWithLink(context: Context, link: ValidSectionLink?, authorName: String?,
                             clickString: String?, clickStringColor: Int, clickStringFont: Typeface?,
                             onClickLink: (ValidSectionLink) -> Unit): CharSequence {
        // listOfNotNull drops null parts, so a single part gets no separator and two nulls give
        // empty text.
        val text = listOfNotNull(authorName, clickString).joinToString(context.getString(StringResources.dot_separator))

        // Without a link, the plain joined string is returned with no spans, and onClickLink is
        // never called.
        if (link != null) {
            return text.toLinkifiedText(listOf(link), clickStringColor, clickStringFont, onClickLink = onClickLink)
        } else {
            return text
        }
    }

}
