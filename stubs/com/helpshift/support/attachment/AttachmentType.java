// Stand-in for the Helpshift SDK's attachment kinds (the SDK isn't served).
package com.helpshift.support.attachment;

public enum AttachmentType { SCREENSHOT_ATTACHMENT }
