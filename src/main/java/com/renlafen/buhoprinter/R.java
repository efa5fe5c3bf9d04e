package com.renlafen.buhoprinter;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130771968;
        public static int launcher_background = 2130771969;
        public static int ok = 2130771970;
        public static int pending = 2130771971;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2130837504;

        private drawable() {
        }
    }

    public static final class id {
        public static int addPrinter = 2130903040;
        public static int cut = 2130903041;
        public static int delete = 2130903042;
        public static int device = 2130903043;
        public static int deviceHelp = 2130903044;
        public static int deviceLabel = 2130903045;
        public static int deviceRefresh = 2130903046;
        public static int groupDevice = 2130903047;
        public static int groupNet = 2130903048;
        public static int groupSpeed = 2130903049;
        public static int host = 2130903050;
        public static int isDefault = 2130903051;
        public static int logScroll = 2130903052;
        public static int logText = 2130903053;
        public static int menu_log = 2130903054;
        public static int menu_share = 2130903055;
        public static int menu_toggle = 2130903056;
        public static int name = 2130903057;
        public static int paper = 2130903058;
        public static int port = 2130903059;
        public static int printerEdit = 2130903060;
        public static int printerName = 2130903061;
        public static int printerSummary = 2130903062;
        public static int printerTest = 2130903063;
        public static int printersEmpty = 2130903064;
        public static int printersList = 2130903065;
        public static int save = 2130903066;
        public static int serviceText = 2130903067;
        public static int setupBattery = 2130903068;
        public static int setupButton = 2130903069;
        public static int setupCa = 2130903070;
        public static int setupMark = 2130903071;
        public static int setupNotif = 2130903072;
        public static int setupText = 2130903073;
        public static int speed = 2130903074;
        public static int tenantText = 2130903075;
        public static int type = 2130903076;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_log = 2130968576;
        public static int activity_main = 2130968577;
        public static int activity_printer_edit = 2130968578;
        public static int item_printer = 2130968579;
        public static int item_setup = 2130968580;

        private layout() {
        }
    }

    public static final class menu {
        public static int log = 2131034112;
        public static int main = 2131034113;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131099648;
        public static int ic_launcher_foreground = 2131099649;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131165184;
        public static int ca_dialog_open = 2131165185;
        public static int ca_dialog_steps = 2131165186;
        public static int ca_dialog_title = 2131165187;
        public static int ca_save_failed = 2131165188;
        public static int cancel = 2131165189;
        public static int channel_errors = 2131165190;
        public static int channel_status = 2131165191;
        public static int edit_bt_device = 2131165192;
        public static int edit_bt_help = 2131165193;
        public static int edit_bt_permission = 2131165194;
        public static int edit_cut = 2131165195;
        public static int edit_default = 2131165196;
        public static int edit_delete = 2131165197;
        public static int edit_delete_confirm = 2131165198;
        public static int edit_host = 2131165199;
        public static int edit_host_hint = 2131165200;
        public static int edit_name = 2131165201;
        public static int edit_name_help = 2131165202;
        public static int edit_name_hint = 2131165203;
        public static int edit_no_devices = 2131165204;
        public static int edit_paper = 2131165205;
        public static int edit_port = 2131165206;
        public static int edit_refresh = 2131165207;
        public static int edit_save = 2131165208;
        public static int edit_speed = 2131165209;
        public static int edit_speed_help = 2131165210;
        public static int edit_title_edit = 2131165211;
        public static int edit_title_new = 2131165212;
        public static int edit_type = 2131165213;
        public static int edit_usb_device = 2131165214;
        public static int edit_usb_help = 2131165215;
        public static int error_host_empty = 2131165216;
        public static int error_name_empty = 2131165217;
        public static int error_name_taken = 2131165218;
        public static int error_no_device = 2131165219;
        public static int error_port = 2131165220;
        public static int log_empty = 2131165221;
        public static int log_title = 2131165222;
        public static int menu_log = 2131165223;
        public static int menu_share = 2131165224;
        public static int menu_start = 2131165225;
        public static int menu_stop = 2131165226;
        public static int notif_active = 2131165227;
        public static int notif_failed = 2131165228;
        public static int notif_print_error = 2131165229;
        public static int notif_starting = 2131165230;
        public static int paper_58 = 2131165231;
        public static int paper_80 = 2131165232;
        public static int printer_add = 2131165233;
        public static int printer_default_suffix = 2131165234;
        public static int printer_edit = 2131165235;
        public static int printer_test = 2131165236;
        public static int printers_empty = 2131165237;
        public static int section_printers = 2131165238;
        public static int section_service = 2131165239;
        public static int section_setup = 2131165240;
        public static int section_tenant = 2131165241;
        public static int service_active = 2131165242;
        public static int service_failed = 2131165243;
        public static int service_starting = 2131165244;
        public static int service_stopped = 2131165245;
        public static int setup_battery_button = 2131165246;
        public static int setup_battery_ok = 2131165247;
        public static int setup_battery_pending = 2131165248;
        public static int setup_ca_button = 2131165249;
        public static int setup_ca_ok = 2131165250;
        public static int setup_ca_pending = 2131165251;
        public static int setup_notif_button = 2131165252;
        public static int setup_notif_ok = 2131165253;
        public static int setup_notif_pending = 2131165254;
        public static int speed_fast = 2131165255;
        public static int speed_normal = 2131165256;
        public static int speed_safe = 2131165257;
        public static int tenant_connecting = 2131165258;
        public static int tenant_error = 2131165259;
        public static int tenant_none = 2131165260;
        public static int tenant_subscribed = 2131165261;
        public static int test_failed = 2131165262;
        public static int test_sent = 2131165263;
        public static int type_bt = 2131165264;
        public static int type_net = 2131165265;
        public static int type_usb = 2131165266;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131230720;
        public static int AppTheme_Base = 2131230721;
        public static int FieldLabel = 2131230722;
        public static int SectionTitle = 2131230723;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131296256;
        public static int usb_printers = 2131296257;

        private xml() {
        }
    }
}
