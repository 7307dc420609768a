package flipboard.model.flapresponse

/** The answer to [flipboard.service.FlapNetwork.isFlipboardTvEligible]: whether the user may watch Flipboard TV. */
class FlipboardTvEligibilityResponse : FlipboardBaseResponse() {
    var eligibility: Boolean = false
}
