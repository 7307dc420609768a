/*
 * These properties classify a feed item by the "item_why" value in additionalUsage; a missing map
 * or key makes all three false.
 */
package flipboard.util

import flipboard.model.FeedItem

val FeedItem.isFromSocialFollow
    get() = additionalUsage?.get("item_why").let { it == "person_follow" || it == "person_follow_like" }

val FeedItem.isFromSocialFollowFlip
    get() = additionalUsage?.get("item_why").let { it == "person_follow" }

val FeedItem.isFromSocialFollowLike
    get() = additionalUsage?.get("item_why").let { it == "person_follow_like" }
