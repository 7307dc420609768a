package app.ids;

public final class LayoutIds {

    public static final int hs__support_fragment;

    // Assigned at class initialization, so this is not a compile-time constant
    static {
        hs__support_fragment = 2131558405;
    }
}
