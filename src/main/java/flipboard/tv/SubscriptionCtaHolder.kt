/*
 * Shows the subscription pitch module on the TV home screen: a button whose tap logs a usage event
 * and then calls the listener's feed-module handler. A display usage event is submitted each time
 * the row's view is attached to a window, not on bind, so a row that scrolls off and comes back is
 * logged again. bind ignores its item and only refreshes the button label from ThanksManager.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.IconButton
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ThanksManager

class SubscriptionCtaHolder constructor(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(LayoutRes.flipboard_tv_home_module_subscription_cta, parent, false)
) {

    private val subscribeButton: IconButton

    init {
        itemView.addOnAttachStateChangeListener(AttachStateListener())

        subscribeButton = itemView.findViewById(ResourceIds.flipboard_tv_home_module_subscription_cta_subscribe_button)

        subscribeButton.setOnClickListener(SubscribeClickListener(eventHandler))
    }

    override fun bind(item: HomeItem) {
        // Refreshed on every bind rather than once in init, so the label follows whatever
        // ThanksManager gives at that moment.
        subscribeButton.setText(ThanksManager.pitchButtonTextRes)
    }

    private class SubscribeClickListener constructor(private val eventHandler: TvHomeView.TvHomeListener) : View.OnClickListener {
        override fun onClick(view: View) {
            // Report click
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.try_free)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
            // Same type and nav_from as the display event in AttachStateListener.
            event.set(UsageEvent.CommonEventData.nav_from, "flipboard_tv_home")
            event.submit()

            // Runs after the usage event has been submitted.
            eventHandler.onFeedModuleClick()
        }
    }

    private class AttachStateListener : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Report display
            val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
            event.set(UsageEvent.CommonEventData.nav_from, "flipboard_tv_home")
            event.submit()
        }

        override fun onViewDetachedFromWindow(v: View) {}
    }
}
