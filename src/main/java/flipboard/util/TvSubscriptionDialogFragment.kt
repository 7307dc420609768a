/*
 * Shows a subscription pitch dialog with two buttons, built from an inflated layout. The section
 * id and nav-from values are stored in the fragment's argument bundle by the secondary
 * constructor. They are read back on each access, so they survive when the framework recreates the
 * fragment through the no-arg constructor. Each button submits a tap usage event tagged with both
 * values, then dismisses. Only the try-free button also starts the subscribe flow.
 */
package flipboard.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.activities.BaseActivity
import flipboard.gui.IconButton
import flipboard.gui.dialog.FLDialogFragment
import flipboard.toolbox.usage.UsageEvent

class TvSubscriptionDialogFragment() : FLDialogFragment() {

    /**
     * The values go into arguments rather than fields because the framework recreates the fragment
     * with the empty primary constructor.
     */
    constructor(sectionId: String, navFrom: String) : this() {
        arguments = Bundle().apply {
            putString("section_id", sectionId)
            putString("nav_from", navFrom)
        }
    }

    /**
     * The cast throws if the host is not a BaseActivity. It is only evaluated when the try-free
     * button is tapped.
     */
    private val flipboardActivity get() = activity as BaseActivity
    /**
     * The `!!` throws if the fragment was built without the two-argument constructor.
     */
    private val sectionId get() = requireArguments().getString("section_id")!!
    private val navFrom get() = requireArguments().getString("nav_from")!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView: View = inflater.inflate(LayoutRes.tv_subscription_dialog, container)

        contentView.findViewById<IconButton>(ResourceIds.tv_subscription_dialog_try_free_button).apply {
            setText(ThanksManager.pitchButtonTextRes)
            setOnClickListener {
                val tracking = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                tracking[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.try_free
                tracking[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.flipboard_tv_pitch
                tracking[UsageEvent.CommonEventData.nav_from] = navFrom
                tracking[UsageEvent.CommonEventData.section_id] = sectionId
                tracking.submit()

                // This runs before dismiss(), while the fragment is still attached and its
                // activity can still be reached.
                ThanksManager.startSubscribeFlow(flipboardActivity,
                        UsageEvent.MethodEventData.roadblock, navFrom, sectionId, false, true)

                dismiss()
            }
        }

        // Uses the same event fields as the try-free button, except the target id marks a skip.
        contentView.findViewById<View>(ResourceIds.tv_subscription_dialog_not_now_button).setOnClickListener {
            val tracking = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            tracking[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.skip
            tracking[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.flipboard_tv_pitch
            tracking[UsageEvent.CommonEventData.nav_from] = navFrom
            tracking[UsageEvent.CommonEventData.section_id] = sectionId
            tracking.submit()

            dismiss()
        }

        return contentView
    }

}
