package com.wellatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int CWBlack = 0x7f040002;
		public static final int CWDarkGrey = 0x7f040007;
		public static final int CWDarkRed = 0x7f040005;
		public static final int CWGrey = 0x7f040001;
		public static final int CWLightGrey = 0x7f040006;
		public static final int CWRed = 0x7f040000;
		public static final int CWTransparent = 0x7f040004;
		public static final int CWWhite = 0x7f040003;
	}

	public static final class drawable {
		public static final int button_selector = 0x7f020000;
		public static final int wellatix_checkbox_checked = 0x7f020001;
		public static final int wellatix_checkbox_unchecked = 0x7f020002;
		public static final int wellatix_icon = 0x7f020003;
		public static final int wellatix_icon_warning_popup = 0x7f020004;
		public static final int wellatix_instellingen = 0x7f020005;
		public static final int wellatix_instellingen_small = 0x7f020006;
		public static final int wellatix_logo = 0x7f020007;
		public static final int wellatix_searchbar_icon = 0x7f020008;
		public static final int wellatix_vinkje = 0x7f020009;
		public static final int wellatix_vinkje_active = 0x7f02000a;
		public static final int checkbox_selector = 0x7f02000b;
		public static final int checkedtextview_selector = 0x7f02000c;
		public static final int delete_button = 0x7f02000d;
		public static final int edittext_selector_list = 0x7f02000e;
		public static final int edittext_selector_login = 0x7f02000f;
		public static final int linearlayout_gradient_list = 0x7f020010;
		public static final int list_header_selector = 0x7f020011;
		public static final int list_selector = 0x7f020012;
		public static final int loginview_border = 0x7f020013;
		public static final int text_color_selector = 0x7f020014;
	}

	public static final class id {
		public static final int CWLogo_Login = 0x7f080025;
		public static final int CWLogo_Settings = 0x7f080034;
		public static final int LinearLayout01 = 0x7f080019;
		public static final int LinearLayout1 = 0x7f080000;
		public static final int LinearLayoutHeader = 0x7f080026;
		public static final int LinearLayoutSettingButtons = 0x7f080028;
		public static final int ListView01 = 0x7f08001d;
		public static final int bottomtext = 0x7f080038;
		public static final int buttonAddress = 0x7f080015;
		public static final int buttonBusiness = 0x7f08000f;
		public static final int buttonDecreaseSyncInterval = 0x7f080032;
		public static final int buttonEmail = 0x7f080012;
		public static final int buttonIncreaseSyncInterval = 0x7f080033;
		public static final int buttonLogin = 0x7f080022;
		public static final int buttonLogout = 0x7f080029;
		public static final int buttonMobile = 0x7f080009;
		public static final int buttonPrivate = 0x7f08000c;
		public static final int buttonRemoveContacts = 0x7f08002a;
		public static final int buttonSyncContacts = 0x7f08002b;
		public static final int checkBoxOffline = 0x7f080018;
		public static final int checkBoxShowPass = 0x7f080024;
		public static final int checkBoxSyncAutomatic = 0x7f08002f;
		public static final int checkBoxUse3G = 0x7f08002d;
		public static final int editTextDomain = 0x7f08001f;
		public static final int editTextPassword = 0x7f080021;
		public static final int editTextSearchBar = 0x7f08001b;
		public static final int editTextUsername = 0x7f080020;
		public static final int imageSearchBar = 0x7f08001a;
		public static final int imageSearchBarLogo = 0x7f080027;
		public static final int imageSettingsListView = 0x7f08001c;
		public static final int imageView1 = 0x7f080001;
		public static final int linearLayout1 = 0x7f08001e;
		public static final int linearLayoutAddress = 0x7f080013;
		public static final int linearLayoutBusiness = 0x7f08000d;
		public static final int linearLayoutEmail = 0x7f080010;
		public static final int linearLayoutFullName = 0x7f080003;
		public static final int linearLayoutMobile = 0x7f080007;
		public static final int linearLayoutOffline = 0x7f080016;
		public static final int linearLayoutPrivate = 0x7f08000a;
		public static final int linearLayoutTextViews = 0x7f080036;
		public static final int listCheckboxContactIsLocal = 0x7f080039;
		public static final int list_header_title = 0x7f080035;
		public static final int menu_settings = 0x7f08003a;
		public static final int textView1 = 0x7f080002;
		public static final int textViewAddress = 0x7f080014;
		public static final int textViewBusiness = 0x7f08000e;
		public static final int textViewCompanyName = 0x7f080006;
		public static final int textViewEmail = 0x7f080011;
		public static final int textViewFirstName = 0x7f080004;
		public static final int textViewLastName = 0x7f080005;
		public static final int textViewMobile = 0x7f080008;
		public static final int textViewOffline = 0x7f080017;
		public static final int textViewPrivate = 0x7f08000b;
		public static final int textViewShowPass = 0x7f080023;
		public static final int textViewSyncAutmatic = 0x7f08002e;
		public static final int textViewSyncAutmaticIntervalLabel = 0x7f080030;
		public static final int textViewSyncAutmaticIntervalValue = 0x7f080031;
		public static final int textViewUse3G = 0x7f08002c;
		public static final int toptext = 0x7f080037;
	}

	public static final class layout {
		public static final int activity_detailview = 0x7f030000;
		public static final int activity_listview = 0x7f030001;
		public static final int activity_loginview = 0x7f030002;
		public static final int activity_settingsview = 0x7f030003;
		public static final int listview_header = 0x7f030004;
		public static final int listview_row = 0x7f030005;
	}

	public static final class menu {
		public static final int activity_detail = 0x7f070000;
		public static final int activity_listview = 0x7f070001;
		public static final int activity_loginview = 0x7f070002;
		public static final int activity_settingsview = 0x7f070003;
	}

	public static final class string {
		public static final int Address = 0x7f05001c;
		public static final int Business = 0x7f05001a;
		public static final int WellatixLogo = 0x7f050009;
		public static final int WellatixSearchbarLogo = 0x7f05000a;
		public static final int WellatixSettingsLogo = 0x7f05000c;
		public static final int CompanyName = 0x7f050017;
		public static final int Connect3G = 0x7f050010;
		public static final int DecreaseButton = 0x7f050013;
		public static final int Email = 0x7f05001b;
		public static final int FirstName = 0x7f050015;
		public static final int IncreaseButton = 0x7f050014;
		public static final int LastName = 0x7f050016;
		public static final int Login = 0x7f050006;
		public static final int Logout = 0x7f05000d;
		public static final int Mobile = 0x7f050018;
		public static final int NoData = 0x7f050002;
		public static final int OfflineWork = 0x7f05001d;
		public static final int Password = 0x7f050005;
		public static final int Private = 0x7f050019;
		public static final int RememberPass = 0x7f050008;
		public static final int RemoveContacts = 0x7f05000e;
		public static final int Search = 0x7f05000b;
		public static final int Server = 0x7f050003;
		public static final int ShowPass = 0x7f050007;
		public static final int SyncAutomatic = 0x7f050011;
		public static final int SyncAutomaticText = 0x7f050012;
		public static final int UpdateContacts = 0x7f05000f;
		public static final int Username = 0x7f050004;
		public static final int app_name = 0x7f050000;
		public static final int menu_settings = 0x7f050001;
	}

	public static final class style {
		public static final int AppTheme = 0x7f060000;
	}
}
