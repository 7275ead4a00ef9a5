package android.support.v7.recyclerview;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131427455;
        public static final int compat_button_inset_vertical_material = 2131427456;
        public static final int compat_button_padding_horizontal_material = 2131427457;
        public static final int compat_button_padding_vertical_material = 2131427458;
        public static final int compat_control_corner_material = 2131427459;
        public static final int fastscroll_default_thickness = 2131427497;
        public static final int fastscroll_margin = 2131427498;
        public static final int fastscroll_minimum_range = 2131427499;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427515;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131427516;
        public static final int item_touch_helper_swipe_escape_velocity = 2131427517;
        public static final int notification_action_icon_size = 2131427574;
        public static final int notification_action_text_size = 2131427575;
        public static final int notification_big_circle_margin = 2131427576;
        public static final int notification_content_margin_start = 2131427358;
        public static final int notification_large_icon_height = 2131427579;
        public static final int notification_large_icon_width = 2131427580;
        public static final int notification_main_column_padding_top = 2131427359;
        public static final int notification_media_narrow_margin = 2131427360;
        public static final int notification_right_icon_size = 2131427581;
        public static final int notification_right_side_padding_top = 2131427354;
        public static final int notification_small_icon_background_padding = 2131427582;
        public static final int notification_small_icon_size_as_large = 2131427583;
        public static final int notification_subtext_size = 2131427584;
        public static final int notification_top_pad = 2131427585;
        public static final int notification_top_pad_large_text = 2131427586;
    }
    public static final class styleable {
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamily = {2130772306, 2130772307, 2130772308, 2130772309, 2130772310, 2130772311};
        public static final int[] FontFamilyFont = {2130772312, 2130772313, 2130772314};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = {16842948, 16842993, 2130772374, 2130772375, 2130772376, 2130772377, 2130772378, 2130772379, 2130772380, 2130772381, 2130772382};
    }
}
