package it.alvatix.authenticator;

@SuppressWarnings("unused")
public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_launcher = 2131230836; }
    public static final class font {
        private font() {}
        public static int tajawal_regular = 2131296259;
        public static int tajawal_medium = 2131296258;
        public static int tajawal_bold = 2131296256;
        public static int tajawal_extrabold = 2131296257;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623966;
        public static int lang_name = 2131624034;
        public static int tab_codes = 2131624142;
        public static int tab_sessions = 2131624143;
        public static int no_results = 2131624102;
        public static int add_account = 2131623964;
        public static int lock_on = 2131624036;
        public static int manual_title = 2131624098;
        public static int cancel = 2131623976;
        public static int unlock = 2131624149;
        public static int locked_title = 2131624039;
        public static int locked_sub = 2131624038;
        public static int lock_unavailable = 2131624037;
        public static int add = 2131623963;
        public static int denied = 2131624008;
        public static int approved = 2131623968;
        public static int sessions_pending = 2131624134;
        public static int signin_request = 2131624135;
        public static int f_browser = 2131624011;
        public static int f_requested = 2131624015;
        public static int f_device = 2131624012;
        public static int f_location = 2131624014;
        public static int f_ip = 2131624013;
        public static int deny = 2131624009;
        public static int approve = 2131623967;
        public static int sessions_history = 2131624133;
        public static int status_approved = 2131624137;
        public static int status_denied = 2131624139;
        public static int location_unknown = 2131624035;
        public static int sessions_empty = 2131624132;
        public static int connect_account = 2131624000;
        public static int connect_hint = 2131624001;
        public static int clear = 2131623977;
        public static int paired_ok = 2131624120;
        public static int pair_invalid = 2131624119;
        public static int tap_to_copy = 2131624144;
        public static int code_copied = 2131623980;
        public static int tap_to_review = 2131624145;
        public static int warn_not_you = 2131624150;
        public static int decide_failed = 2131624004;
        public static int scan_failed = 2131624127;
        public static int min_ago = 2131624099;
        public static int hours_ago = 2131624030;
        public static int days_ago = 2131624003;
        public static int just_now = 2131624033;
        public static int site = 2131624136;
        public static int on_host = 2131624110;
        public static int no_history = 2131624101;
        public static int open_in_maps = 2131624112;
        public static int onboarding_sub = 2131624111;
        public static int opt_connect = 2131624113;
        public static int opt_connect_sub = 2131624114;
        public static int opt_scan = 2131624117;
        public static int opt_scan_sub = 2131624118;
        public static int opt_manual = 2131624115;
        public static int opt_manual_sub = 2131624116;
        public static int manual_phone = 2131624096;
        public static int manual_secret = 2131624097;
        public static int rename_title = 2131624125;
        public static int rename_label = 2131624124;
        public static int save = 2131624126;
        public static int scan_prompt = 2131624128;
        public static int pairing = 2131624121;
        public static int search_hint = 2131624129;
        public static int notif_title = 2131624107;
        public static int notif_body = 2131624104;
        public static int notif_channel = 2131624105;
        public static int notif_channel_desc = 2131624106;
    }
    public static final class style {
        private style() {}
        public static int Theme_AlvatixAuthenticator = 2131689741;
    }
}
