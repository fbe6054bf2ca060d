package com.kakao.android.sdk;

public final class R {

	public static final class string {
		public static final int app_name = 0x7f07008d;
		public static final int button_for_ssl_go_back = 0x7f070045;
		public static final int button_for_ssl_go_forward = 0x7f070046;
		public static final int close = 0x7f070090;
		public static final int close_button = 0x7f070091;
		public static final int com_kakao_account_cancel = 0x7f070047;
		public static final int com_kakao_account_cancel_tts = 0x7f070048;
		public static final int com_kakao_alert_appKey = 0x7f070049;
		public static final int com_kakao_alert_install_kakaotalk = 0x7f07004a;
		public static final int com_kakao_alert_uri_too_long = 0x7f07004b;
		public static final int com_kakao_cancel_button = 0x7f07004c;
		public static final int com_kakao_confirm_logout = 0x7f07004d;
		public static final int com_kakao_confirm_unlink = 0x7f07004e;
		public static final int com_kakao_ok_button = 0x7f070057;
		public static final int com_kakao_kakaostory_account = 0x7f07004f;
		public static final int com_kakao_kakaostory_account_tts = 0x7f070050;
		public static final int com_kakao_kakaotalk_account = 0x7f070051;
		public static final int com_kakao_kakaotalk_account_tts = 0x7f070052;
		public static final int com_kakao_login_button = 0x7f070053;
		public static final int com_kakao_login_button_tts = 0x7f070054;
		public static final int com_kakao_login_image_tts = 0x7f070055;
		public static final int com_kakao_logout_button = 0x7f070056;
		public static final int com_kakao_other_kakaoaccount = 0x7f070058;
		public static final int com_kakao_other_kakaoaccount_tts = 0x7f070059;
		public static final int com_kakao_profile_nickname = 0x7f07005a;
		public static final int com_kakao_profile_userId = 0x7f07005b;
		public static final int com_kakao_tokeninfo_button = 0x7f07005c;
		public static final int com_kakao_unlink_button = 0x7f07005d;
		public static final int common_google_play_services_enable_button = 0x7f070013;
		public static final int common_google_play_services_enable_text = 0x7f070014;
		public static final int common_google_play_services_enable_title = 0x7f070015;
		public static final int common_google_play_services_install_button = 0x7f070016;
		public static final int common_google_play_services_install_text = 0x7f070017;
		public static final int common_google_play_services_install_title = 0x7f070018;
		public static final int common_google_play_services_notification_channel_name = 0x7f070019;
		public static final int common_google_play_services_notification_ticker = 0x7f07001a;
		public static final int common_google_play_services_unknown_issue = 0x7f07001b;
		public static final int common_google_play_services_unsupported_text = 0x7f07001c;
		public static final int common_google_play_services_update_button = 0x7f07001d;
		public static final int common_google_play_services_update_text = 0x7f07001e;
		public static final int common_google_play_services_update_title = 0x7f07001f;
		public static final int common_google_play_services_updating_text = 0x7f070020;
		public static final int common_google_play_services_wear_update_text = 0x7f070021;
		public static final int common_open_on_phone = 0x7f070022;
		public static final int common_signin_button_text = 0x7f070023;
		public static final int common_signin_button_text_long = 0x7f070024;
		public static final int core_com_kakao_sdk_loading = 0x7f07005e;
		public static final int different_user_as_kakaotalk = 0x7f070093;
		public static final int fcm_fallback_notification_channel_label = 0x7f070025;
		public static final int install_gshop_shortcut = 0x7f0700a8;
		public static final int kakaopay_failed_by_unknown_error = 0x7f0700b4;
		public static final int log_in_text = 0x7f0700be;
		public static final int message_for_ssl_warning = 0x7f070060;
		public static final int new_order = 0x7f0700c3;
		public static final int no = 0x7f0700c4;
		public static final int payment_list = 0x7f0700c5;
		public static final int permission_error_app_location = 0x7f070063;
		public static final int permission_error_cancel = 0x7f070064;
		public static final int permission_error_location = 0x7f070065;
		public static final int permission_error_okay = 0x7f070066;
		public static final int permission_error_title = 0x7f070067;
		public static final int s1 = 0x7f070026;
		public static final int s2 = 0x7f070027;
		public static final int s3 = 0x7f070028;
		public static final int s4 = 0x7f070029;
		public static final int s5 = 0x7f07002a;
		public static final int s6 = 0x7f07002b;
		public static final int s7 = 0x7f07002c;
		public static final int title_for_ssl_warning = 0x7f07007c;
		public static final int txt_open_browser = 0x7f07007d;
		public static final int txt_open_button = 0x7f07007e;
		public static final int txt_web_view_update = 0x7f07007f;
		public static final int txt_web_view_update_button = 0x7f070080;
		public static final int yes = 0x7f0700f4;
	}

	public static final class color {
		public static final int bg_login_button = 0x7f0c0014;
		public static final int bg_login_button_highlighted = 0x7f0c0015;
		public static final int black = 0x7f0c0016;
		public static final int com_kakao_account_button_background = 0x7f0c001f;
		public static final int com_kakao_brown = 0x7f0c0020;
		public static final int com_kakao_button_background_press = 0x7f0c0021;
		public static final int com_kakao_button_text_press = 0x7f0c0022;
		public static final int com_kakao_cancel_button_background = 0x7f0c0023;
		public static final int common_google_signin_btn_text_dark = 0x7f0c006b;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0c0001;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c0002;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0c0003;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c0004;
		public static final int common_google_signin_btn_text_light = 0x7f0c006c;
		public static final int common_google_signin_btn_text_light_default = 0x7f0c0005;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0c0006;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0c0007;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0008;
		public static final int common_google_signin_btn_tint = 0x7f0c006d;
		public static final int payment_header = 0x7f0c003c;
		public static final int transparent = 0x7f0c0053;
		public static final int white = 0x7f0c0054;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0e0003;
	}

	public static final class id {

		public static final int wide = 0x7f0d002a;

		public static final int standard = 0x7f0d0029;

		public static final int icon_only = 0x7f0d0028;

		public static final int light = 0x7f0d002d;

		public static final int dark = 0x7f0d002c;

		public static final int webview = 0x7f0d0064;
		public static final int auto = 0x7f0d002b;
		public static final int adjust_width = 0x7f0d0022;
		public static final int adjust_height = 0x7f0d0021;
		public static final int none = 0x7f0d000f;

		public static final int activity_kakao_navi_web_view = 0x7f0d0062;
		public static final int navi_web_view = 0x7f0d0063;
		public static final int game_topbar_line = 0x7f0d007b;
		public static final int game_webview = 0x7f0d007c;
		public static final int kakao_login_activity_progress_bar = 0x7f0d007d;
		public static final int title_layout = 0x7f0d007e;
		public static final int right_close_button = 0x7f0d007f;
		public static final int title_text = 0x7f0d0080;
		public static final int progress_bar = 0x7f0d0065;
		public static final int webview_topbar_back = 0x7f0d007a;
		public static final int webview_topbar_title = 0x7f0d0079;
		public static final int dialog_web_topbar = 0x7f0d0078;
		public static final int payment_progress = 0x7f0d0081;
		public static final int payment_webview = 0x7f0d0082;
		public static final int payment_list_right_close_button = 0x7f0d0083;
		public static final int payment_list_title_text = 0x7f0d0084;
		public static final int payment_list_progress = 0x7f0d0085;
		public static final int payment_list_webview = 0x7f0d0086;
		public static final int kakao_reach_ingame_webview = 0x7f0d0087;
		public static final int kakao_reach_ingame_progreesbar = 0x7f0d0088;
		public static final int kakao_reach_ingame_close = 0x7f0d0089;
		public static final int kakao_reach_ingame_navigation_bar = 0x7f0d008a;
		public static final int kakao_reach_ingame_home = 0x7f0d008b;
		public static final int kakao_reach_ingame_back = 0x7f0d008c;
		public static final int kakao_reach_ingame_forward = 0x7f0d008d;
		public static final int kakao_reach_ingame_refresh = 0x7f0d008e;
		public static final int kakao_reach_ingame_top = 0x7f0d008f;
		public static final int kakao_reach_ingame_wevbview_imageview = 0x7f0d0090;
		public static final int kakao_reach_ingame_webview_new_badge = 0x7f0d0091;
		public static final int kakao_reach_ingame_webview_button_container = 0x7f0d0092;
		public static final int kakao_reach_ingame_webview_button = 0x7f0d0093;
		public static final int login_title_text = 0x7f0d0097;
		public static final int login_list_view = 0x7f0d0098;
		public static final int login_close_layout = 0x7f0d0099;
		public static final int login_close_button = 0x7f0d009a;
		public static final int login_method_layout = 0x7f0d009b;
		public static final int login_method_icon = 0x7f0d009c;
		public static final int login_method_text = 0x7f0d009d;
	}

	public static final class layout {
		public static final int kakao_login_layout = 0x7f030022;
		public static final int layout_login_dialog = 0x7f03002a;
		public static final int layout_login_item = 0x7f03002b;
		public static final int activity_kakao_webview = 0x7f03001c;
		public static final int activity_kakao_navi_web_view = 0x7f03001b;
		public static final int game_webview = 0x7f030020;
		public static final int kakao_internal_login_activity = 0x7f030021;
		public static final int kakao_payment_activity = 0x7f030023;
		public static final int kakao_payment_list_activity = 0x7f030024;
		public static final int kakao_reach_ingame_plusfriend_activity = 0x7f030025;
		public static final int kakao_reach_ingame_webview_activity = 0x7f030026;
		public static final int kakao_reach_ingame_webview_button = 0x7f030027;
		public static final int kakao_reach_ingame_webview_layout = 0x7f030028;
	}

	public static final class drawable {
		public static final int account = 0x7f020053;
		public static final int story = 0x7f020163;
		public static final int talk = 0x7f020166;
		public static final int kakao_account_button_background = 0x7f0200a7;
		public static final int kakao_cancel_button_background = 0x7f0200a9;
		public static final int kakao_account_logo = 0x7f0200a8;
		public static final int kakao_default_profile_image = 0x7f0200aa;
		public static final int kakaoaccount_icon = 0x7f0200b9;
		public static final int kakaostory_icon = 0x7f0200ba;
		public static final int kakaotalk_icon = 0x7f0200bb;
		public static final int kakao_profile_boxbg = 0x7f0200af;
		public static final int kakao_login_bar = 0x7f0200ac;
		public static final int common_google_signin_btn_icon_dark = 0x7f020086;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020087;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020088;
		public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f020089;
		public static final int common_google_signin_btn_icon_disabled = 0x7f02008a;
		public static final int common_google_signin_btn_icon_light = 0x7f02008b;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f02008c;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f02008d;
		public static final int common_google_signin_btn_icon_light_normal_background = 0x7f02008e;
		public static final int common_google_signin_btn_text_dark = 0x7f02008f;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f020090;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f020091;
		public static final int common_google_signin_btn_text_dark_normal_background = 0x7f020092;
		public static final int common_google_signin_btn_text_disabled = 0x7f020093;
		public static final int common_google_signin_btn_text_light = 0x7f020094;
		public static final int common_google_signin_btn_text_light_focused = 0x7f020095;
		public static final int common_google_signin_btn_text_light_normal = 0x7f020096;
		public static final int common_google_signin_btn_text_light_normal_background = 0x7f020097;
		public static final int kakao_login_button_background = 0x7f0200ad;
		public static final int kakao_editable_profile = 0x7f0200ab;
		public static final int common_full_open_on_phone = 0x7f020085;
		public static final int btn_x = 0x7f020082;
		public static final int kakao_login_symbol = 0x7f0200ae;
		public static final int googleg_disabled_color_18 = 0x7f02009e;
		public static final int googleg_standard_color_18 = 0x7f02009f;
		public static final int ic_action_previous_item_black = 0x7f0200a1;
		public static final int kakao_reach_button_back = 0x7f0200b0;
		public static final int kakao_reach_button_close = 0x7f0200b1;
		public static final int kakao_reach_button_close_round = 0x7f0200b2;
		public static final int kakao_reach_button_forward = 0x7f0200b3;
		public static final int kakao_reach_button_home = 0x7f0200b4;
		public static final int kakao_reach_button_ingame_webview_newbadge = 0x7f0200b5;
		public static final int kakao_reach_button_ingame_webview_together = 0x7f0200b6;
		public static final int kakao_reach_button_refresh = 0x7f0200b7;
		public static final int kakao_reach_button_top = 0x7f0200b8;
		public static final int selector_login_button = 0x7f0200ff;
	}

	public static final class dimen {
		public static final int action_bar_height = 0x7f080050;
		public static final int action_bar_item_width = 0x7f080051;
		public static final int activity_horizontal_margin = 0x7f080016;
		public static final int activity_vertical_margin = 0x7f080052;
		public static final int com_kakao_padding = 0x7f080056;
		public static final int com_kakao_profile_property_margin = 0x7f080057;
		public static final int com_kakao_profile_property_text = 0x7f080058;
		public static final int kakao_reach_ingame_navigation_bar_button_margin1_landscape = 0x7f080062;
		public static final int kakao_reach_ingame_navigation_bar_button_margin1_portrait = 0x7f080063;
		public static final int kakao_reach_ingame_navigation_bar_button_margin2_landscape = 0x7f080064;
		public static final int kakao_reach_ingame_navigation_bar_button_margin2_portrait = 0x7f080065;
		public static final int kakao_reach_ingame_navigation_bar_button_width_landscape = 0x7f080066;
		public static final int kakao_reach_ingame_navigation_bar_button_width_portrait = 0x7f080067;
		public static final int kakao_reach_ingame_navigation_bar_height = 0x7f080068;
	}

	public static final class styleable {
		public static final int[] AdsAttrs = new int[] { 0x7f010021, 0x7f010022, 0x7f010023 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView = new int[] { 0x7f0100b1, 0x7f0100b2, 0x7f0100b3 };
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int[] SignInButton = new int[] { 0x7f0100cb, 0x7f0100cc, 0x7f0100cd };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}

	public static final class style {
		public static final int AppTheme = 0x7f0900a6;
		public static final int LoginDialog = 0x7f0900d7;
		public static final int Theme_IAPTheme = 0x7f090120;
		public static final int payment_webview = 0x7f090173;
	}
	
  public static final class attr {
    public static final int adSize = 0x7f010021;
    public static final int adSizes = 0x7f010022;
    public static final int adUnitId = 0x7f010023;
    public static final int buttonSize = 0x7f0100cb;
    public static final int colorScheme = 0x7f0100cc;
    public static final int scopeUris = 0x7f0100cd;
    public static final int imageAspectRatio = 0x7f0100b2;
    public static final int circleCrop = 0x7f0100b3;
    public static final int imageAspectRatioAdjust = 0x7f0100b1;
  }

	public static final class array {
		public static final int com_kakao_accounts_array = 0x7f0a0000;
	}
}
