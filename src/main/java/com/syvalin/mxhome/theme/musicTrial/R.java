package com.syvalin.mxhome.theme.musicTrial;

public final class R {
	public static final class array {
		public static final int mx_coverpage_position_entries = 0x7f070000;
		public static final int mx_coverpage_position_entryValues = 0x7f070001;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon = 0x7f020000;
		public static final int mn_call = 0x7f020001;
		public static final int mn_call_pressed = 0x7f020002;
		public static final int mn_call_selector = 0x7f020003;
		public static final int mn_contact = 0x7f020004;
		public static final int mn_contact_pressed = 0x7f020005;
		public static final int mn_contact_selector = 0x7f020006;
		public static final int mn_message = 0x7f020007;
		public static final int mn_message_pressed = 0x7f020008;
		public static final int mn_message_selector = 0x7f020009;
		public static final int mn_programs = 0x7f02000a;
		public static final int mn_programs_pressed = 0x7f02000b;
		public static final int mn_programs_selector = 0x7f02000c;
		public static final int promotion = 0x7f02000d;
		public static final int screenshot1 = 0x7f02000e;
		public static final int screenshot2 = 0x7f02000f;
		public static final int wallpaper_theme = 0x7f020010;
		public static final int wallpaper_theme_small = 0x7f020011;
	}
	public static final class id {
		public static final int button_open = 0x7f080001;
		public static final int contentview = 0x7f080002;
		public static final int description_bottom = 0x7f080004;
		public static final int description_top = 0x7f080003;
		public static final int image_icon = 0x7f080000;
		public static final int mx_web_progressbar = 0x7f080006;
		public static final int mx_webview = 0x7f080005;
	}
	public static final class layout {
		public static final int main = 0x7f030000;
		public static final int webview = 0x7f030001;
	}
	public static final class raw {
		public static final int drop1 = 0x7f050000;
		public static final int drop2 = 0x7f050001;
		public static final int sound1 = 0x7f050002;
		public static final int sound2 = 0x7f050003;
	}
	public static final class string {
		public static final int app_name = 0x7f060005;
		public static final int mx_desc_theme_bottom = 0x7f060000;
		public static final int mx_desc_notify = 0x7f060002;
		public static final int mx_desc_notify_title = 0x7f060001;
		public static final int mx_desc_notify_btn = 0x7f060003;
		public static final int mx_desc_theme_top = 0x7f060004;
		public static final int mx_settings = 0x7f060006;
		public static final int theme_msg_fullbuy = 0x7f060007;
		public static final int check_license = 0x7f060008;
		public static final int checking_license = 0x7f060009;
		public static final int dont_allow = 0x7f06000a;
		public static final int allow = 0x7f06000b;
		public static final int application_error = 0x7f06000c;
		public static final int unlicensed_dialog_title = 0x7f06000d;
		public static final int unlicensed_dialog_body = 0x7f06000e;
		public static final int buy_button = 0x7f06000f;
		public static final int quit_button = 0x7f060010;
		public static final int mx_version_check_exception = 0x7f060011;
		public static final int mx_application_install_msg = 0x7f060012;
		public static final int mx_application_update_msg = 0x7f060013;
		public static final int mx_name = 0x7f060014;
		public static final int mx_key = 0x7f060015;
		public static final int mx_type = 0x7f060016;
		public static final int mx_license_key = 0x7f060017;
		public static final int mx_action_load = 0x7f060018;
		public static final int loading_mxhome = 0x7f06001a;
		public static final int check_internet = 0x7f06001b;
		public static final int mx_device_key = 0x7f060019;
		public static final int mx_coverpage_position = 0x7f06001c;
		public static final int mx_coverpage_position_summary = 0x7f06001d;
		public static final int key_launcher_mid = 0x7f06001f;
		public static final int key_theme_mid = 0x7f06001e;
		public static final int key_theme_full_mid = 0x7f060020;
		public static final int key_theme_start = 0x7f060021;
		public static final int key_mx_coverpage_position = 0x7f060022;
		public static final int key_theme_end = 0x7f060023;
		public static final int val_theme_start = 0x7f060024;
		public static final int val_mx_coverpage_position = 0x7f060025;
		public static final int val_theme_end = 0x7f060026;
		public static final int type_theme_start = 0x7f060027;
		public static final int type_mx_coverpage_position = 0x7f060028;
		public static final int type_theme_end = 0x7f060029;
	}
	public static final class xml {
		public static final int theme_preference = 0x7f040000;
	}
}
