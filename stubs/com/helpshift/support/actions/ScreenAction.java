// Stand-in for the Helpshift SDK's screen actions (the SDK isn't served): what the new-conversation form offers.
package com.helpshift.support.actions;

public enum ScreenAction { SCREENSHOT_ATTACHMENT, START_NEW_CONVERSATION }
