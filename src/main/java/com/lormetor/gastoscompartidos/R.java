package com.lormetor.gastoscompartidos;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int purple_200 = 2130837522;
        public static int purple_500 = 2130837523;
        public static int purple_700 = 2130837524;
        public static int teal_200 = 2130837525;
        public static int teal_700 = 2130837526;
        public static int white = 2130837529;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int add_expense = 2131361792;
        public static int add_friend = 2131361793;
        public static int add_group_label = 2131361794;
        public static int add_group_title = 2131361795;
        public static int app_name = 2131361797;
        public static int archive_dialog_desc = 2131361798;
        public static int archive_dialog_title = 2131361799;
        public static int archive_expenses = 2131361800;
        public static int attach_ticket = 2131361801;
        public static int balances = 2131361802;
        public static int btn_cancel = 2131361803;
        public static int btn_confirm_payment = 2131361804;
        public static int btn_create = 2131361805;
        public static int btn_delete = 2131361806;
        public static int btn_reset_zoom = 2131361807;
        public static int btn_save = 2131361808;
        public static int btn_save_expense = 2131361809;
        public static int btn_start = 2131361810;
        public static int btn_understand = 2131361811;
        public static int camera = 2131361819;
        public static int category = 2131361820;
        public static int cd_add_expense = 2131361821;
        public static int cd_add_friend = 2131361822;
        public static int cd_back = 2131361823;
        public static int cd_delete = 2131361824;
        public static int cd_edit = 2131361825;
        public static int cd_filter = 2131361826;
        public static int cd_settle = 2131361827;
        public static int cd_sync = 2131361828;
        public static int cd_ticket = 2131361829;
        public static int delete_expense_desc = 2131361852;
        public static int delete_expense_title = 2131361853;
        public static int delete_friend_desc = 2131361854;
        public static int delete_friend_title = 2131361855;
        public static int delete_group_desc = 2131361856;
        public static int delete_group_title = 2131361857;
        public static int deselect_all = 2131361858;
        public static int divide_among = 2131361859;
        public static int edit_expense = 2131361861;
        public static int edit_friend = 2131361862;
        public static int edit_group_title = 2131361863;
        public static int filter_all = 2131361865;
        public static int filter_this_month = 2131361866;
        public static int filter_this_week = 2131361867;
        public static int filter_today = 2131361868;
        public static int friend_name_label = 2131361869;
        public static int gallery = 2131361870;
        public static int gcm_defaultSenderId = 2131361871;
        public static int google_api_key = 2131361872;
        public static int google_app_id = 2131361873;
        public static int google_crash_reporting_api_key = 2131361874;
        public static int google_storage_bucket = 2131361875;
        public static int group_settings = 2131361876;
        public static int help_step_1 = 2131361877;
        public static int help_step_2 = 2131361878;
        public static int help_step_3 = 2131361879;
        public static int help_step_4 = 2131361880;
        public static int help_step_5 = 2131361881;
        public static int help_step_6 = 2131361882;
        public static int help_title = 2131361883;
        public static int import_contacts = 2131361884;
        public static int me_you = 2131361943;
        public static int my_groups = 2131361944;
        public static int no_groups_desc = 2131361946;
        public static int no_groups_title = 2131361947;
        public static int owes_you = 2131361951;
        public static int paid_by = 2131361952;
        public static int pays_to = 2131361953;
        public static int phone_label = 2131361954;
        public static int phone_placeholder = 2131361955;
        public static int project_id = 2131361956;
        public static int recent_expenses = 2131361959;
        public static int role_admin = 2131361960;
        public static int select_all = 2131361961;
        public static int select_icon = 2131361962;
        public static int select_image = 2131361963;
        public static int settle_debt_dialog_desc = 2131361965;
        public static int settle_debt_dialog_title = 2131361966;
        public static int settle_debts_title = 2131361967;
        public static int setup_title = 2131361968;
        public static int share_ticket = 2131361969;
        public static int total_amount = 2131361976;
        public static int total_group_spent = 2131361977;
        public static int view_ticket = 2131361978;
        public static int welcome = 2131361979;
        public static int what_spent = 2131361980;
        public static int who_paid = 2131361981;
        public static int you_owe = 2131361982;
        public static int your_name = 2131361983;
        public static int your_phone = 2131361984;
    }

    public static final class style {
        private style() {}

        public static int Theme_GastosCompartidos = 2131427336;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int file_paths = 2131558402;
    }
}
