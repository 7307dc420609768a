package flipboard.model

/**
 * Configuration class for the web Button feature.
 */
data class ButtonDomainConfig(
    /** List of domains for which to show the button */
    val domains: List<String> = emptyList(),
    /** List of params for which to NOT show the button */
    private val excludeParams: List<String> = emptyList(),
    /** List of hosts for which to NOT show the button */
    private val excludeSubdomains: List<String> = emptyList(),
    /** Map of params that are exceptions of the excludeParams list */
    private val excludeParamsExceptions: Map<String, List<String>> = emptyMap(),
    /** Name of the pub ref parameter */
    val pubRefParam: String? = null,
    /** Mapping of pub ref keys to their values */
    val pubRefMapping: Map<String, String> = emptyMap(),
    /** Whether a disclaimer is required to open with Button */
    val requireDisclaimer: Boolean = false
) {
    /**
     * Determine whether we should show the button based on the domain and the query parameters of the item to open.
     * @param sourceDomain  The base domain of the source
     * @param hostName  The host of the link, for subdomains
     * @param queryParameters  The query parameters of the link to open
     */
    fun shouldOpenWithButton(sourceDomain: String, hostName: String, queryParameters: Map<String, Collection<String>> = emptyMap()): Boolean {
        // If no queryParameters in item then they don't prevent showing the button
        val shouldNotOpenWithButton = {
            queryParameters.isNotEmpty() && queryParameters.any { param ->
                if (excludeParams.contains(param.key)) {
                    excludeParamsExceptions[param.key]?.let { childParams ->
                        param.value.none { childParams.contains(it) }
                    } ?: true
                } else {
                    false
                }
            }
        }
        return domains.contains(sourceDomain) && !excludeSubdomains.contains(hostName) && !shouldNotOpenWithButton()
    }

    companion object {
        /** Fallback key in `pubRefMapping` */
        const val PUB_REF_FALLBACK_KEY: String = "*"
    }
}
