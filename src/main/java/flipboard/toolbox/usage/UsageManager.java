package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

/**
 * Receives every submitted {@link UsageEvent}. It supplies the values that {@link Properties} stamps on each
 * event, keeps the events in a queue and hands them over in batches to {@link #upload(List)}: when
 * {@value #BATCH_SIZE} are waiting, or {@value #FLUSH_DELAY_SECONDS} seconds after the first one came.
 * The app registers its instance through {@link UsageEvent#getUsageManager}.
 */
public abstract class UsageManager {
	private static final int BATCH_SIZE = 20;
	private static final long FLUSH_DELAY_SECONDS = 10;

	private final List<UsageEvent> queue = new ArrayList<>();

	public abstract UsageEvent.ProductType getProductType();

	public abstract String getVersion();

	public abstract String getUdid();

	public abstract String getSessionId();

	public abstract long getUserId();

	public abstract int getUtcOffsetMinutes();

	public abstract String getAppMode();

	public abstract String getRunningExperiments();

	public abstract String getVariant();

	public abstract String getActivatedVersion();

	public abstract String getContentGuideEdition();

	public abstract Boolean getFromBriefing();

	public abstract String getReferringCampaign();

	public abstract String getNetworkOperatorName();

	public abstract String getNetwork();

	/**
	 * Sends a batch of events on its way. The events are recycled once this returns.
	 */
	protected abstract void upload(List<UsageEvent> events);

	public void submit(UsageEvent event, boolean alsoSendToFirebase) {
		boolean full;
		boolean first;
		synchronized (this) {
			event.alsoSendToFirebase = alsoSendToFirebase;
			queue.add(event);
			full = queue.size() >= BATCH_SIZE;
			first = queue.size() == 1;
		}
		if (full) {
			flush();
		} else if (first) {
			Schedulers.io().scheduleDirect(this::flush, FLUSH_DELAY_SECONDS, TimeUnit.SECONDS);
		}
	}

	/**
	 * Uploads the events queued so far.
	 */
	public void flush() {
		List<UsageEvent> batch;
		synchronized (this) {
			if (queue.isEmpty()) {
				return;
			}
			batch = new ArrayList<>(queue);
			queue.clear();
		}
		upload(batch);
		UsageEvent.recycle(batch);
	}
}
