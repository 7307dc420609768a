// Stand-in for the Helpshift SDK core's file helpers (the SDK isn't served).
package sdk.core.common.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** The file at [path], or null if there is none. */
    public static File getFile(String path) {
        if (path == null) return null;
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
