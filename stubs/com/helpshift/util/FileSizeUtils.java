// Stand-in for the Helpshift SDK's file size text (the SDK isn't served).
package com.helpshift.util;

import java.util.Locale;

public final class FileSizeUtils {
    private FileSizeUtils() {}

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
