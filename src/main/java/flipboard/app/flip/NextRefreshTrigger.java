package flipboard.app.flip;

/** Letting go of the last page before it has turned past this angle (radians) asks for the next stories. */
final class NextRefreshTrigger {
    static final float angle = 2.6f;

    private NextRefreshTrigger() {
    }
}
