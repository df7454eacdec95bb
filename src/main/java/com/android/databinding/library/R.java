package com.android.databinding.library;

public final class R {
	private R() {
	}
	public static final class styleable {
		private styleable() {}

		public static final int[] FontFamily={
				2130968821, 2130968822, 2130968823, 2130968824,
				2130968825, 2130968826
		};

		public static final int FontFamilyFont_android_font=0;
		public static final int FontFamilyFont_android_fontStyle=2;
		public static final int FontFamilyFont_android_fontVariationSettings=4;
		public static final int FontFamilyFont_android_fontWeight=1;
		public static final int FontFamilyFont_android_ttcIndex=3;
		public static final int FontFamilyFont_font=5;
		public static final int FontFamilyFont_fontStyle=6;

		public static final int FontFamilyFont_fontVariationSettings=7;
		public static final int FontFamilyFont_fontWeight=8;
		public static final int FontFamilyFont_ttcIndex=9;
		public static final int FontFamily_fontProviderAuthority=0;
		public static final int FontFamily_fontProviderCerts=1;
		public static final int FontFamily_fontProviderFetchStrategy=2;
		public static final int FontFamily_fontProviderFetchTimeout=3;
		public static final int FontFamily_fontProviderPackage=4;
		public static final int FontFamily_fontProviderQuery=5;
		public static final int[] FontFamilyFont={
				16844082, 16844083, 16844095, 16844143,
				16844144, 2130968819, 2130968827, 2130968828,
				2130968829, 2130969237
		};
	}
	public static final class style {
		private style() {}

		public static final int TextAppearance_Compat_Notification=2131755272;

		public static final int TextAppearance_Compat_Notification_Info=2131755273;
		public static final int TextAppearance_Compat_Notification_Line2=2131755275;

		public static final int TextAppearance_Compat_Notification_Time=2131755278;

		public static final int TextAppearance_Compat_Notification_Title=2131755280;

		public static final int Widget_Compat_NotificationActionContainer=2131755398;

		public static final int Widget_Compat_NotificationActionText=2131755399;
	}
	public static final class string {
		private string() {}

		public static final int status_bar_notification_info_overflow=2131690506;
	}
	public static final class layout {
		private layout() {}

		public static final int notification_action=2131427476;
		public static final int notification_action_tombstone=2131427477;

		public static final int notification_template_custom_big=2131427484;
		public static final int notification_template_icon_group=2131427485;

		public static final int notification_template_part_chronometer=2131427489;
		public static final int notification_template_part_time=2131427490;
	}
	public static final class integer {
		private integer() {}

		public static final int status_bar_notification_info_maxnum=2131361804;
	}
	public static final class id {
		public static final int dataBinding;

		static {
			dataBinding=2131296388;
		}

		private id() {}

		public static final int action_container=2131296280;
		public static final int action_divider=2131296282;

		public static final int action_image=2131296283;
		public static final int action_text=2131296289;

		public static final int actions=2131296290;
		public static final int async=2131296305;
		public static final int blocking=2131296322;

		public static final int chronometer=2131296359;
		public static final int forever=2131296456;
		public static final int icon=2131296497;
		public static final int icon_group=2131296499;
		public static final int info=2131296510;
		public static final int italic=2131296519;
		public static final int line1=2131296581;
		public static final int line3=2131296583;
		public static final int normal=2131296666;
		public static final int notification_background=2131296667;
		public static final int notification_main_column=2131296668;
		public static final int notification_main_column_container=2131296669;
		public static final int right_icon=2131296739;
		public static final int right_side=2131296741;
		public static final int text=2131296877;
		public static final int text2=2131296878;

		public static final int time=2131296887;
		public static final int title=2131296889;

	}
	public static final class drawable {
		private drawable() {}

		public static final int notification_action_background=2131230968;

		public static final int notification_bg=2131230969;
		public static final int notification_bg_low=2131230970;

		public static final int notification_bg_low_normal=2131230971;
		public static final int notification_bg_low_pressed=2131230972;
		public static final int notification_bg_normal=2131230973;

		public static final int notification_bg_normal_pressed=2131230974;
		public static final int notification_icon_background=2131230975;
		public static final int notification_template_icon_bg=2131230976;

		public static final int notification_template_icon_low_bg=2131230977;
		public static final int notification_tile_bg=2131230978;
		public static final int notify_panel_notification_icon_bg=2131230979;
	}
	public static final class dimen {
		private dimen() {}

		public static final int compat_button_inset_horizontal_material=2131165263;
		public static final int compat_button_inset_vertical_material=2131165264;
		public static final int compat_button_padding_horizontal_material=2131165265;
		public static final int compat_button_padding_vertical_material=2131165266;
		public static final int compat_control_corner_material=2131165267;
		public static final int notification_action_icon_size=2131165390;

		public static final int notification_action_text_size=2131165391;
		public static final int notification_big_circle_margin=2131165392;
		public static final int notification_content_margin_start=2131165393;
		public static final int notification_large_icon_height=2131165394;
		public static final int notification_large_icon_width=2131165395;
		public static final int notification_main_column_padding_top=2131165396;

		public static final int notification_media_narrow_margin=2131165397;
		public static final int notification_right_icon_size=2131165398;
		public static final int notification_right_side_padding_top=2131165399;
		public static final int notification_small_icon_background_padding=2131165400;
		public static final int notification_small_icon_size_as_large=2131165401;
		public static final int notification_subtext_size=2131165402;
		public static final int notification_top_pad=2131165403;
		public static final int notification_top_pad_large_text=2131165404;
	}
	public static final class color {
		private color() {}

		public static final int notification_action_color_filter=2131099783;

		public static final int notification_icon_bg_color=2131099784;
		public static final int ripple_material_light=2131099795;

		public static final int secondary_text_default_material_light=2131099797;
	}
	public static final class bool {
		private bool() {}

		public static final int abc_action_bar_embed_tabs=2131034112;
	}
	public static final class attr {
		private attr() {}

		public static final int font=2130968819;
		public static final int fontProviderAuthority=2130968821;
		public static final int fontProviderCerts=2130968822;
		public static final int fontProviderFetchStrategy=2130968823;
		public static final int fontProviderFetchTimeout=2130968824;
		public static final int fontProviderPackage=2130968825;
		public static final int fontProviderQuery=2130968826;
		public static final int fontStyle=2130968827;
		public static final int fontWeight=2130968829;
	}
}
