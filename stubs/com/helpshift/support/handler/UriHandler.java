// Stand-in for the Helpshift SDK's URI handler (the SDK isn't served): an attachment handler that also opens URIs.
package com.helpshift.support.handler;

import android.net.Uri;

import sdk.core.delegate.AttachmentHandler;

public interface UriHandler extends AttachmentHandler {
    void handleUri(Uri uri);
}
