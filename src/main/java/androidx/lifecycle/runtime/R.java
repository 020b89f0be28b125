package androidx.lifecycle.runtime;

/** The id resources of this AndroidX library, defined in the app's resources (res/values/public.xml). */
public final class R {
    private R() {}

    public static final class id {
        public static int view_tree_lifecycle_owner = 0x7f070100;

        private id() {}
    }
}
