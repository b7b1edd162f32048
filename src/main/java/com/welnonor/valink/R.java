package com.welnonor.valink;

public final class R {

    public static final class bool {
        public static int light_system_bars = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int brand = 2131034145;
        public static int danger = 2131034160;
        public static int latency_bad = 2131034209;
        public static int latency_good = 2131034210;
        public static int latency_warn = 2131034211;
        public static int on_brand = 2131034868;
        public static int outline = 2131034869;
        public static int surface = 2131034884;
        public static int surface_container = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner_dot = 2131165305;
        public static int banner_dots_bg = 2131165306;
        public static int ic_launcher = 2131165330;
        public static int ic_pay_alipay = 2131165338;
        public static int ic_pay_amex = 2131165339;
        public static int ic_pay_bankcard = 2131165340;
        public static int ic_pay_jcb = 2131165341;
        public static int ic_pay_mastercard = 2131165342;
        public static int ic_pay_paypal = 2131165343;
        public static int ic_pay_unionpay = 2131165344;
        public static int ic_pay_usdt = 2131165345;
        public static int ic_pay_visa = 2131165346;
        public static int ic_pay_wechatpay = 2131165347;
        public static int ic_stat_vpn = 2131165349;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountButton = 2131230768;
        public static int accountStatus = 2131230769;
        public static int accountUser = 2131230770;
        public static int action_delete = 2131230780;
        public static int action_hide = 2131230782;
        public static int action_test = 2131230789;
        public static int amountInput = 2131230798;
        public static int amt10 = 2131230799;
        public static int amt20 = 2131230800;
        public static int amt5 = 2131230801;
        public static int amt50 = 2131230802;
        public static int autoLoginBox = 2131230812;
        public static int balanceText = 2131230813;
        public static int bannerCard = 2131230814;
        public static int bannerDots = 2131230815;
        public static int bannerFlipper = 2131230816;
        public static int bannerView = 2131230817;
        public static int captchaBox = 2131230827;
        public static int captchaHint = 2131230828;
        public static int captchaImage = 2131230829;
        public static int captchaInput = 2131230830;
        public static int captchaPlaceholder = 2131230831;
        public static int captchaProgress = 2131230832;
        public static int captchaRow = 2131230833;
        public static int channelGroup = 2131230841;
        public static int confirmPasswordInput = 2131230852;
        public static int copyAddress = 2131230859;
        public static int copyAmount = 2131230860;
        public static int fingerprintInput = 2131230913;
        public static int forgotPassword = 2131230923;
        public static int hiddenButton = 2131230934;
        public static int hostInput = 2131230940;
        public static int importButton = 2131230947;
        public static int langButton = 2131230958;
        public static int latency = 2131230959;
        public static int loginButton = 2131230969;
        public static int loginMessage = 2131230970;
        public static int logoutButton = 2131230971;
        public static int nameInput = 2131231031;
        public static int newPasswordInput = 2131231040;
        public static int oldPasswordInput = 2131231048;
        public static int passwordButton = 2131231072;
        public static int passwordInput = 2131231073;
        public static int payBrands = 2131231077;
        public static int payHelpLink = 2131231078;
        public static int planBuy = 2131231082;
        public static int planDesc = 2131231083;
        public static int planList = 2131231084;
        public static int planName = 2131231085;
        public static int planPrice = 2131231086;
        public static int portInput = 2131231088;
        public static int probeResult = 2131231092;
        public static int registerButton = 2131231098;
        public static int rememberBox = 2131231099;
        public static int saveButton = 2131231108;
        public static int selectedBadge = 2131231131;
        public static int serverList = 2131231133;
        public static int serverMenu = 2131231134;
        public static int serverName = 2131231135;
        public static int serverSubtitle = 2131231136;
        public static int statusText = 2131231165;
        public static int syncButton = 2131231170;
        public static int testButton = 2131231185;
        public static int testingIndicator = 2131231186;
        public static int themeButton = 2131231203;
        public static int titleText = 2131231207;
        public static int toggleButton = 2131231210;
        public static int toolbar = 2131231211;
        public static int topupButton = 2131231214;
        public static int topupHint = 2131231215;
        public static int usdtAddress = 2131231232;
        public static int usdtAmount = 2131231233;
        public static int usernameInput = 2131231235;
        public static int uuidInput = 2131231236;
        public static int walletText = 2131231244;
        public static int welcomeLoginButton = 2131231245;
        public static int welcomeView = 2131231246;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_plans = 2131427358;
        public static int activity_server_edit = 2131427359;
        public static int activity_topup = 2131427360;
        public static int dialog_password = 2131427377;
        public static int dialog_usdt_info = 2131427378;
        public static int item_plan = 2131427381;
        public static int item_server = 2131427382;

        private layout() {
        }
    }

    public static final class menu {
        public static int server_item_menu = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int account = 2131689499;
        public static int account_line = 2131689500;
        public static int account_name = 2131689501;
        public static int add_server = 2131689502;
        public static int app_name = 2131689504;
        public static int auth_failed = 2131689506;
        public static int auto_login = 2131689507;
        public static int banner_cd = 2131689508;
        public static int buy_action = 2131689515;
        public static int buy_plan_go = 2131689516;
        public static int buy_plan_title = 2131689517;
        public static int buy_wallet_confirm = 2131689518;
        public static int buy_wallet_title = 2131689519;
        public static int cancel = 2131689527;
        public static int captcha_disabled = 2131689528;
        public static int captcha_label = 2131689529;
        public static int captcha_load_failed = 2131689530;
        public static int captcha_loading = 2131689531;
        public static int captcha_not_enabled = 2131689532;
        public static int captcha_refresh = 2131689533;
        public static int captcha_required = 2131689534;
        public static int captcha_retry = 2131689535;
        public static int central_url_label = 2131689536;
        public static int change_password = 2131689537;
        public static int choose_pay_method = 2131689541;
        public static int clear_log = 2131689542;
        public static int confirm = 2131689544;
        public static int confirm_password = 2131689545;
        public static int connecting_to = 2131689546;
        public static int copied = 2131689547;
        public static int copy = 2131689548;
        public static int copy_log = 2131689549;
        public static int creating_order = 2131689550;
        public static int days_left = 2131689551;
        public static int edit_server = 2131689552;
        public static int enable_proxy = 2131689553;
        public static int field_required = 2131689559;
        public static int fingerprint_label = 2131689560;
        public static int forgot_failed = 2131689561;
        public static int forgot_hint = 2131689562;
        public static int forgot_need_username = 2131689563;
        public static int forgot_password = 2131689564;
        public static int forgot_submit = 2131689565;
        public static int forgot_submitted = 2131689566;
        public static int forgot_title = 2131689567;
        public static int free_label = 2131689568;
        public static int go_uc_login = 2131689569;
        public static int hidden_nodes = 2131689570;
        public static int host_label = 2131689572;
        public static int hours_left = 2131689573;
        public static int import_clipboard = 2131689575;
        public static int invalid_fingerprint = 2131689576;
        public static int invalid_host = 2131689577;
        public static int invalid_port = 2131689578;
        public static int invalid_uuid = 2131689579;
        public static int lang_en = 2131689581;
        public static int lang_system = 2131689582;
        public static int lang_zh = 2131689583;
        public static int language = 2131689584;
        public static int language_short = 2131689585;
        public static int language_title = 2131689586;
        public static int load_plans_failed = 2131689587;
        public static int log_empty = 2131689588;
        public static int logging_in = 2131689589;
        public static int login_action = 2131689590;
        public static int login_failed = 2131689591;
        public static int login_fields_required = 2131689592;
        public static int login_note = 2131689593;
        public static int login_or_register = 2131689594;
        public static int login_subtitle = 2131689595;
        public static int login_success = 2131689596;
        public static int login_title = 2131689597;
        public static int logout_action = 2131689598;
        public static int logout_confirm = 2131689599;
        public static int menu_delete = 2131689638;
        public static int menu_edit = 2131689639;
        public static int menu_hide = 2131689640;
        public static int menu_test = 2131689641;
        public static int minutes_left = 2131689642;
        public static int name_hint = 2131689705;
        public static int name_label = 2131689706;
        public static int new_password = 2131689707;
        public static int no_browser = 2131689708;
        public static int no_hidden_nodes = 2131689709;
        public static int node_default = 2131689710;
        public static int node_restored = 2131689711;
        public static int not_connected = 2131689712;
        public static int not_logged_in = 2131689713;
        public static int old_password = 2131689714;
        public static int open_usercenter = 2131689715;
        public static int order_failed = 2131689716;
        public static int paid_applied = 2131689717;
        public static int password_change_failed = 2131689718;
        public static int password_changed = 2131689719;
        public static int password_label = 2131689720;
        public static int password_mismatch = 2131689721;
        public static int password_too_short = 2131689723;
        public static int password_uc_only = 2131689724;
        public static int pay_alipay = 2131689729;
        public static int pay_check_paid = 2131689730;
        public static int pay_checkout_opened = 2131689731;
        public static int pay_choose_method = 2131689732;
        public static int pay_creem = 2131689733;
        public static int pay_direct_creem = 2131689734;
        public static int pay_direct_hint = 2131689735;
        public static int pay_failed = 2131689736;
        public static int pay_methods_help = 2131689737;
        public static int pay_no_channel = 2131689738;
        public static int pay_not_yet = 2131689739;
        public static int pay_paypal = 2131689740;
        public static int pay_subscribe = 2131689741;
        public static int pay_usdt = 2131689742;
        public static int pay_wallet_option = 2131689743;
        public static int pay_wechat = 2131689744;
        public static int plan_active = 2131689745;
        public static int plan_check_failed = 2131689746;
        public static int plan_daily = 2131689747;
        public static int plan_days = 2131689748;
        public static int plan_hours = 2131689749;
        public static int plan_inactive = 2131689750;
        public static int plan_minutes = 2131689751;
        public static int plan_unavailable = 2131689752;
        public static int plans_hint = 2131689753;
        public static int plans_title = 2131689754;
        public static int port_hint = 2131689755;
        public static int port_label = 2131689756;
        public static int privacy_note = 2131689757;
        public static int probe_failed = 2131689758;
        public static int register_action = 2131689759;
        public static int register_password_min = 2131689760;
        public static int registering_and_logging_in = 2131689761;
        public static int remember_account = 2131689762;
        public static int resync_hint = 2131689763;
        public static int save = 2131689764;
        public static int saved = 2131689765;
        public static int select_server_first = 2131689770;
        public static int selected = 2131689771;
        public static int server_missing_uuid = 2131689772;
        public static int service_unreachable = 2131689773;
        public static int status_active = 2131689776;
        public static int status_connected = 2131689778;
        public static int status_connecting = 2131689779;
        public static int status_error = 2131689780;
        public static int status_not_signed_in = 2131689781;
        public static int status_unavailable = 2131689782;
        public static int stop_action = 2131689783;
        public static int stop_before_switch = 2131689784;
        public static int stop_proxy = 2131689785;
        public static int switch_network_msg = 2131689786;
        public static int sync_failed = 2131689787;
        public static int sync_servers = 2131689788;
        public static int synced = 2131689789;
        public static int test_connection = 2131689790;
        public static int testing = 2131689791;
        public static int theme_dark = 2131689792;
        public static int theme_light = 2131689793;
        public static int theme_short = 2131689794;
        public static int theme_system = 2131689795;
        public static int theme_title = 2131689796;
        public static int topup_addr_label = 2131689797;
        public static int topup_alipay_link_instruction = 2131689798;
        public static int topup_amount = 2131689799;
        public static int topup_amount_hint = 2131689800;
        public static int topup_amt_label = 2131689801;
        public static int topup_balance = 2131689802;
        public static int topup_checking = 2131689803;
        public static int topup_copied = 2131689804;
        public static int topup_copy_link = 2131689805;
        public static int topup_create = 2131689806;
        public static int topup_min_amount = 2131689807;
        public static int topup_none_available = 2131689808;
        public static int topup_not_paid = 2131689809;
        public static int topup_not_paid_title = 2131689810;
        public static int topup_open_hint = 2131689811;
        public static int topup_paid_notice = 2131689812;
        public static int topup_paid_title = 2131689813;
        public static int topup_refresh = 2131689814;
        public static int topup_title = 2131689815;
        public static int topup_uc_missing = 2131689816;
        public static int topup_usdt_notice = 2131689817;
        public static int topup_usdt_title = 2131689818;
        public static int topup_wechat_instruction = 2131689819;
        public static int traffic_exhausted_msg = 2131689820;
        public static int traffic_exhausted_title = 2131689821;
        public static int traffic_quota = 2131689822;
        public static int traffic_used_only = 2131689823;
        public static int trial_claim_button = 2131689824;
        public static int trial_claimed = 2131689825;
        public static int trial_confirm = 2131689826;
        public static int trial_failed = 2131689827;
        public static int trial_started = 2131689828;
        public static int trial_title = 2131689829;
        public static int username_label = 2131689830;
        public static int uuid_hint = 2131689831;
        public static int uuid_label = 2131689832;
        public static int verifying = 2131689833;
        public static int vpn_permission_denied = 2131689834;
        public static int vpn_starting = 2131689835;
        public static int wallet_balance_label = 2131689836;
        public static int wallet_balance_none = 2131689837;
        public static int wallet_go_topup_inapp = 2131689838;
        public static int wallet_insufficient = 2131689839;
        public static int wallet_insufficient_title = 2131689840;
        public static int wallet_need_more = 2131689841;
        public static int wallet_uc_required = 2131689842;
        public static int welcome_hint = 2131689843;
        public static int welcome_title = 2131689844;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_LianLian_Dialog = 2131755647;
        public static int Theme_LianLian = 2131755559;
        public static int Widget_LianLian_TextInput = 2131755838;

        private style() {
        }
    }

    private R() {
    }
}
