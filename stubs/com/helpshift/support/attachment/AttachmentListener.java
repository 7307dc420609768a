// Stand-in for the Helpshift SDK's attachment listener (the SDK isn't served): told when a kind of attachment is on or off.
package com.helpshift.support.attachment;

public interface AttachmentListener {
    void setAttachmentState(AttachmentType type, boolean active);
}
