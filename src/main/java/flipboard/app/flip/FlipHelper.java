package flipboard.app.flip;

/** Tells the app when a page of a {@link FlipView2} starts and ends turning ({@link FlipEvents}). */
public final class FlipHelper {
    private static int flipping;

    private FlipHelper() {
    }

    /** A flip view was made: no turn of an earlier one is still running. */
    public static synchronized void init() {
        flipping = 0;
    }

    public static synchronized void flipStarted(FlipView2 view, FlipEvents.Direction direction) {
        flipping++;
        FlipEvents.INSTANCE.post(new FlipEvents.Started(direction));
    }

    public static synchronized void flipFinished(FlipView2 view) {
        flipping = Math.max(0, flipping - 1);
        if (flipping == 0) {
            FlipEvents.INSTANCE.post(FlipEvents.Finished.INSTANCE);
        }
    }
}
