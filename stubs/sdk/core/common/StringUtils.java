// Stand-in for the Helpshift SDK core's string helpers (the SDK isn't served).
package sdk.core.common;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
