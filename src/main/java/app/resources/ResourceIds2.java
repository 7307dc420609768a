/*
 * Holds integer resource ids that all share the high bytes 0x7f15. The low bits run from 0x0000 to
 * 0x0018 with no gaps, in alphabetical order of the field names. Most ids are set inline, while
 * the prefs_ ones are set in the static initializer.
 */
package app.resources;

public final class ResourceIds2 {
    /**
     * App widget
     */
    public static final int appwidget_info_medium = 0x7f150000;

    public static final int appwidget_info_small = 0x7f150001;

    public static final int backupscheme = 0x7f150002;

    /**
     * Day dream
     */
    public static final int daydream = 0x7f150003;

    public static final int file_provider_paths = 0x7f150004;

    public static final int hs__provider_paths = 0x7f150005;

    public static final int image_share_filepaths = 0x7f150006;

    /**
     * Network
     */
    public static final int network_security_config = 0x7f150007;

    public static final int network_security_config_debug = 0x7f150008;

    public static final int network_security_config_with_specific_domains = 0x7f150009;

    /**
     * Preferences, assigned in the static block below
     */
    public static final int prefs_ads;

    public static final int prefs_ads_partner_settings;

    public static final int prefs_advanced;

    public static final int prefs_configure_logs;

    public static final int prefs_content_cache;

    public static final int prefs_experiments;

    public static final int prefs_general;

    public static final int prefs_labs;

    public static final int prefs_notifications;

    public static final int prefs_tools;

    /**
     * Badging
     */
    public static final int standalone_badge = 0x7f150014;

    public static final int standalone_badge_gravity_bottom_end = 0x7f150015;

    public static final int standalone_badge_gravity_bottom_start = 0x7f150016;

    public static final int standalone_badge_gravity_top_start = 0x7f150017;

    public static final int telescope_file_paths = 0x7f150018;

    static {
        // These values fill 0x7f15000a to 0x7f150013, between
        // network_security_config_with_specific_domains and standalone_badge, so the sequence
        // stays unbroken.
        prefs_ads = 0x7f15000a;
        prefs_ads_partner_settings = 0x7f15000b;
        prefs_advanced = 0x7f15000c;
        prefs_configure_logs = 0x7f15000d;
        prefs_content_cache = 0x7f15000e;
        prefs_experiments = 0x7f15000f;
        prefs_general = 0x7f150010;
        prefs_labs = 0x7f150011;
        prefs_notifications = 0x7f150012;
        prefs_tools = 0x7f150013;
    }
}
