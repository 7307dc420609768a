/*
 * Holds the app, device, user and locale context attached to each usage event. The public
 * constructor calls init and then sets the OS and device fields from Build once. init re-reads the
 * per-event values from the UsageManager and the clock, so a pooled instance can be refreshed
 * without rebuilding the Build fields.
 */
package flipboard.toolbox.usage;

import android.os.Build;

import java.util.Locale;

public class Properties {
	/**
	 * App version
	 */
	public String app_version;
	public String device_model;
	public String device_version;

	/**
	 * Unique device id.
	 */
	public String unique_id;
	public String user_content_guide;
	public String os;
	public String os_version;
	public String carrier;
	public String network;
	public Boolean from_briefing;
	public String session_id;
	public long time;
	public int time_offset;
	public long uid;
	public String appmode;
	public String referring_campaign;
	public String variant;
	public String oem_preload;

	/**
	 * The language the user has chosen in device settings.
	 */
	public String lang;

	/**
	 * The locale the user has chosen in device settings.
	 */
	public String locale;

	/**
	 * The A/B tests currently running.
	 */
	public String ab_tests;

	/**
	 * Hidden so every instance is built from a UsageManager.
	 */
	@Deprecated
	private Properties() {
	}

	public void init(UsageManager usageManager) {
		app_version = usageManager.getVersion();
		unique_id = usageManager.getUdid();
		session_id = usageManager.getSessionId();
		uid = usageManager.getUserId();
		// Captured at each init, so a reused event gets a fresh timestamp rather than the one from
		// its first use.
		time = System.currentTimeMillis();
		// Minutes of offset from UTC as reported by the manager.
		time_offset = usageManager.getUtcOffsetMinutes();
		appmode = usageManager.getAppMode();
		Locale defaultLocale = Locale.getDefault();
		locale = defaultLocale.toString();
		lang = defaultLocale.getLanguage();
		ab_tests = usageManager.getRunningExperiments();
		variant = usageManager.getVariant();
		oem_preload = usageManager.getActivatedVersion();
		user_content_guide = usageManager.getContentGuideEdition();
		from_briefing = usageManager.getFromBriefing();
		referring_campaign = usageManager.getReferringCampaign();
		carrier = usageManager.getNetworkOperatorName();
		network = usageManager.getNetwork();
	}

	public Properties(UsageManager usageManager) {
		init(usageManager);
		os = "android";
		// Joins release name and API level with a slash; for example release "13" and SDK 33 give
		// "13/33".
		os_version = Build.VERSION.RELEASE + '/' + Build.VERSION.SDK_INT;
		// device_model holds Build.MANUFACTURER and device_version holds Build.MODEL.
		device_model = Build.MANUFACTURER;
		device_version = Build.MODEL;
	}

}
