package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int fastScrollEnabled = 0x7f030084;
        public static final int fastScrollHorizontalThumbDrawable = 0x7f030085;
        public static final int fastScrollHorizontalTrackDrawable = 0x7f030086;
        public static final int fastScrollVerticalThumbDrawable = 0x7f030087;
        public static final int fastScrollVerticalTrackDrawable = 0x7f030088;
        public static final int layoutManager = 0x7f0300bd;
        public static final int reverseLayout = 0x7f030106;
        public static final int recyclerViewStyle = 0x7f030103;
        public static final int spanCount = 0x7f030129;
        public static final int stackFromEnd = 0x7f03012f;

        private attr() {}
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 0x7f060088;
        public static final int fastscroll_margin = 0x7f060089;
        public static final int fastscroll_minimum_range = 0x7f06008a;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f06009f;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600a0;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600a1;

        private dimen() {}
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0900da;

        private id() {}
    }

    public static final class styleable {
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 0x7f030084,
            0x7f030085, 0x7f030086, 0x7f030087, 0x7f030088, 0x7f0300bd, 0x7f030106, 0x7f030129, 0x7f03012f};
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int RecyclerView_spanCount = 10;

        private styleable() {}
    }
}
