package com.weltano.mcxxl;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131099648;
		public static final int activity_vertical_margin = 2131099649;
	}

	public static final class drawable {
		public static final int app_icon = 2130837504;
		public static final int syvinex_info = 2130837505;
	}

	public static final class id {
		public static final int cancle = 2131165186;
		public static final int confirm = 2131165185;
		public static final int message = 2131165184;
	}

	public static final class layout {
		public static final int alert_message = 2130903040;
	}

	public static final class string {
		public static final int Cancel = 2130968579;
		public static final int Ensure = 2130968578;
		public static final int app_name = 2130968580;
		public static final int appid = 2130968581;
		public static final int appkey = 2130968582;
		public static final int confirm_install = 2130968577;
		public static final int confirm_install_hint = 2130968576;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131034113;
		public static final int AppTheme = 2131034114;
		public static final int Theme_billing_dialog = 2131034112;
	}
}
