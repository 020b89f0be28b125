package androidx.activity;

/** The id resources of this AndroidX library, defined in the app's resources (res/values/public.xml). */
public final class R {
    private R() {}

    public static final class id {
        public static int view_tree_on_back_pressed_dispatcher_owner = 0x7f070103;
        public static int report_drawn = 0x7f070104;

        private id() {}
    }
}
