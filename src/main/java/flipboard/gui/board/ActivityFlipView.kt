package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.flip.FlipView

/** The flip view of the feed page the activity shows (FirstRunActivity has a private flipView of its own). */
var BaseActivity.flipView: FlipView?
    get() = currentFlipView
    set(value) {
        currentFlipView = value
    }
