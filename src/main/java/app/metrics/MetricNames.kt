package app.metrics

import flipboard.app.R
import flipboard.model.Metric
import flipboard.service.FlipboardManager

/** The name to show for this metric: the one the server gave, else the one for its type and count. */
fun Metric.getFriendlyName(): String = displayName ?: type.getFriendlyName(raw)

/** The name to show for a metric of this type with [count] of them ("1 Follower", "2 Followers" …). */
fun String.getFriendlyName(count: Int): String {
    val (singular, plural) = when (this) {
        Metric.TYPE_FOLLOWERS -> R.string.profile_metric_followers_singular to R.string.profile_metric_followers_plural
        Metric.TYPE_FOLLOWING -> R.string.profile_metric_following to R.string.profile_metric_following
        Metric.TYPE_FAVORITE -> R.string.profile_metric_favorites_singular to R.string.profile_metric_favorites_plural
        Metric.TYPE_ARTICLES -> R.string.profile_metric_articles_singular to R.string.profile_metric_articles_plural
        Metric.TYPE_MAGAZINE_COUNT -> R.string.profile_metric_magazines_singular to R.string.profile_metric_magazines_plural
        Metric.TYPE_GROUPS_COUNT -> R.string.profile_metric_groups_singular to R.string.profile_metric_groups_plural
        Metric.TYPE_STORYBOARD_COUNT -> R.string.profile_metric_packages_singular to R.string.profile_metric_packages_plural
        Metric.TYPE_CONTRIBUTORS -> R.string.profile_metric_contributors_singular to R.string.profile_metric_contributors_plural
        else -> return this
    }
    return FlipboardManager.instance.appContext.getString(if (count == 1) singular else plural)
}
