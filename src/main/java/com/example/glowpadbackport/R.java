package com.example.glowpadbackport;

public final class R {
    public static final class array {
        public static final int incoming_call_widget_1way_targets = 2131165185;
        public static final int incoming_call_widget_2way_targets = 2131165184;
    }
    public static final class attr {
        public static final int allowScaling = 2130771983;
        public static final int alwaysTrackFinger = 2130771980;
        public static final int directionDescriptions = 2130771970;
        public static final int feedbackCount = 2130771979;
        public static final int firstItemOffset = 2130771981;
        public static final int glowRadius = 2130771976;
        public static final int gravity = 2130771984;
        public static final int handleDrawable = 2130771971;
        public static final int innerRadius = 2130771974;
        public static final int magneticTargets = 2130771982;
        public static final int outerRadius = 2130771975;
        public static final int outerRingDrawable = 2130771972;
        public static final int pointDrawable = 2130771973;
        public static final int snapMargin = 2130771978;
        public static final int targetDescriptions = 2130771969;
        public static final int targetDrawables = 2130771968;
        public static final int vibrationDuration = 2130771977;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296263;
        public static final int glowpadview_glow_radius = 2131296257;
        public static final int glowpadview_inner_radius = 2131296259;
        public static final int glowpadview_snap_margin = 2131296258;
        public static final int glowpadview_target_placement_radius = 2131296256;
        public static final int incoming_call_widget_asset_margin = 2131296262;
        public static final int incoming_call_widget_circle_size = 2131296261;
        public static final int keyguard_lockscreen_outerring_diameter = 2131296260;
    }
    public static final class drawable {
        public static final int ic_in_call_touch_handle = 2130837587;
        public static final int ic_in_call_touch_handle_normal = 2130837588;
        public static final int ic_launcher = 2130837594;
        public static final int ic_lockscreen_answer = 2130837597;
        public static final int ic_lockscreen_answer_activated = 2130837598;
        public static final int ic_lockscreen_answer_activated_layer = 2130837599;
        public static final int ic_lockscreen_answer_normal = 2130837600;
        public static final int ic_lockscreen_answer_normal_layer = 2130837601;
        public static final int ic_lockscreen_decline = 2130837602;
        public static final int ic_lockscreen_decline_activated = 2130837603;
        public static final int ic_lockscreen_decline_activated_layer = 2130837604;
        public static final int ic_lockscreen_decline_normal = 2130837605;
        public static final int ic_lockscreen_decline_normal_layer = 2130837606;
        public static final int ic_lockscreen_glowdot = 2130837607;
        public static final int ic_lockscreen_handle_pressed = 2130837608;
        public static final int ic_lockscreen_outerring = 2130837609;
    }
    public static final class id {
        public static final int bottom = 2131230721;
        public static final int btn_toggle_padmult = 2131230733;
        public static final int center = 2131230728;
        public static final int center_horizontal = 2131230726;
        public static final int center_vertical = 2131230724;
        public static final int clip_horizontal = 2131230731;
        public static final int clip_vertical = 2131230730;
        public static final int fill = 2131230729;
        public static final int fill_horizontal = 2131230727;
        public static final int fill_vertical = 2131230725;
        public static final int incomingCallWidget = 2131230732;
        public static final int left = 2131230722;
        public static final int right = 2131230723;
        public static final int top = 2131230720;
    }
    public static final class layout {
        public static final int activity_main = 2130903040;
    }
    public static final class string {
        public static final int app_name = 2131361792;
        public static final int btn_toggle_multiplier = 2131361793;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
    }
    public static final class styleable {
        public static final int[] GlowPadView = { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984 };
        public static final int GlowPadView_allowScaling = 15;
        public static final int GlowPadView_alwaysTrackFinger = 12;
        public static final int GlowPadView_directionDescriptions = 2;
        public static final int GlowPadView_feedbackCount = 11;
        public static final int GlowPadView_firstItemOffset = 13;
        public static final int GlowPadView_glowRadius = 8;
        public static final int GlowPadView_gravity = 16;
        public static final int GlowPadView_handleDrawable = 3;
        public static final int GlowPadView_innerRadius = 6;
        public static final int GlowPadView_magneticTargets = 14;
        public static final int GlowPadView_outerRadius = 7;
        public static final int GlowPadView_outerRingDrawable = 4;
        public static final int GlowPadView_pointDrawable = 5;
        public static final int GlowPadView_snapMargin = 10;
        public static final int GlowPadView_targetDescriptions = 1;
        public static final int GlowPadView_targetDrawables = 0;
        public static final int GlowPadView_vibrationDuration = 9;
        public static final int[] LinearLayout = { 2130771984 };
        public static final int LinearLayout_gravity = 0;
    }
}
