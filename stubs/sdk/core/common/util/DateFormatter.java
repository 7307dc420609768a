// Stand-in for the Helpshift SDK core's date formatter (the SDK isn't served).
package sdk.core.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatter {
    private DateFormatter() {}

    public static SimpleDateFormat create(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale);
    }
}
