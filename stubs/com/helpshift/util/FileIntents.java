// Stand-in for the Helpshift SDK's file intents (the SDK isn't served): a view intent for a file.
package com.helpshift.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class FileIntents {
    private FileIntents() {}

    public static Intent create(Context context, File file, String mimeType) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
