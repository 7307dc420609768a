/*
 * Item with no data of its own; it only selects the MODULE_SUBSCRIPTION_CTA view type.
 */
package flipboard.tv

import flipboard.tv.HomeContentAdapter.Companion.ViewType

class SubscriptionCtaItem : HomeItem(ViewType.MODULE_SUBSCRIPTION_CTA)
