package com.galvatia.plsdk;

public final class R {
    public static final class drawable {
        public static final int ic_action_accept = 2131230896;
        public static final int ic_action_back_arrow = 2131230897;
        public static final int ic_action_cancel = 2131230898;
        public static final int ic_action_close = 2131230899;
        public static final int ic_action_next_item = 2131230900;
        public static final int ic_action_previous_item = 2131230901;
    }
    
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165258;
        public static final int activity_vertical_margin = 2131165259;
    }
    
    public static final class id {
        public static final int pl_ProgressBar = 2131296610;
        public static final int pl_ProgressView = 2131296611;
        public static final int pl_btnAccept = 2131296612;
        public static final int pl_btnBack = 2131296613;
        public static final int pl_btnCancel = 2131296614;
        public static final int pl_btnForward = 2131296615;
        public static final int pl_title = 2131296616;
        public static final int rlHeader = 2131296629;
        public static final int webViewPlaceholder = 2131296709;
    }
    
    public static final class layout {
        public static final int activity_rewards_center = 2131427356;
    }
    
    public static final class string {
        public static final int action_settings = 2131689504;
        public static final int app_name = 2131689508;
        public static final int title_activity_rewards_center = 2131689670;
        public static final int txt_Exit = 2131689673;
        public static final int txt_Home = 2131689674;
    }
    
    public static final class style {
        public static final int AppBaseTheme = 2131755016;
        public static final int AppTheme = 2131755017;
    }
}
