// Stand-in for the Helpshift SDK's ScreenListener (the SDK isn't served): told which actions the form offers.
package com.helpshift.support.actions;

public interface ScreenListener {
    void onScreenAction(ScreenAction action, boolean enabled);
}
