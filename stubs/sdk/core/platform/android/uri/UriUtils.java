// Stand-in for the Helpshift SDK core's URI helpers (the SDK isn't served).
package sdk.core.platform.android.uri;

import android.net.Uri;

public final class UriUtils {
    private UriUtils() {}

    /** Whether [path] is a URI (content:, file: …) rather than a plain file path. */
    public static boolean isUri(String path) {
        return path != null && Uri.parse(path).getScheme() != null;
    }
}
