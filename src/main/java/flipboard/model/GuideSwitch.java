package flipboard.model;

/** The content guide edition (locale) switcher shown in a header row; [title] is the edition shown. */
public class GuideSwitch {
    public String title;
}
