// Stand-in for the Helpshift SDK's image callback (the SDK isn't served).
package com.helpshift.support.imageloader;

public interface ImageLoadCallback {
    void onSuccess();
}
