package flipboard.app.flip;

/** Pulling the first page back past this angle (radians) and letting go refreshes the feed. */
final class PreviousRefreshTrigger {
    static final float angle = 0.55f;

    private PreviousRefreshTrigger() {
    }
}
