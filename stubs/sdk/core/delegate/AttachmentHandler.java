// Stand-in for the Helpshift SDK core's attachment handler (the SDK isn't served): the app's own way to open a file.
package sdk.core.delegate;

import java.io.File;

public interface AttachmentHandler {
    void open(File file);
}
