/*
 * Holds a fixed table of named int values as static fields of one final class; most are
 * compile-time constants set at declaration, while two are assigned by the static initializer when
 * the class first loads.
 */
package app.ids;

/**
 * Every value is distinct and they rise in declaration order, with gaps such as 2131361795
 * followed by 2131361801.
 */
public final class IntegerIds {


    /**
     * A final field set from a literal is a compile-time constant, so Java copies it into each
     * class that reads it, and those classes must be recompiled to see a changed value.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int app_bar_elevation_anim_duration = 2131361794;
    public static final int bottom_sheet_slide_duration = 2131361795;
    public static final int cancel_button_image_alpha = 2131361801;
    public static final int config_tooltipAnimTime = 2131361802;
    public static final int design_snackbar_text_max_lines = 2131361803;
    public static final int design_tab_indicator_anim_duration_ms = 2131361804;
    public static final int hide_password_duration = 2131361808;
    public static final int hs__chat_max_lines = 2131361809;
    public static final int hs__conversation_detail_lines = 2131361810;
    public static final int hs__faqs_list_item_max_lines = 2131361811;
    public static final int hs__issue_description_max_lines = 2131361812;
    /**
     * As a blank final, this field must be assigned exactly once in the static block below, or
     * compilation fails.
     */
    public static final int hs__issue_description_min_chars;
    public static final int hs__max_userreply_length = 2131361814;
    public static final int hs_animation_duration;
    public static final int mtrl_btn_anim_delay_ms = 2131361818;
    public static final int mtrl_btn_anim_duration_ms = 2131361819;
    public static final int mtrl_chip_anim_duration = 2131361825;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131361826;
    public static final int show_password_duration = 2131361829;
    public static final int status_bar_notification_info_maxnum = 2131361830;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // Because this runs at class load, other classes read the value at run time rather than
        // having 2131361813 copied in when they compile.
        hs__issue_description_min_chars = 2131361813;
        hs_animation_duration = 2131361815;
    }
}
