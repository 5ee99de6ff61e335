package com.brilano.sdk.sdk.core;

public final class R {

    private R() {
    }

    public static final class color {
        public static int brilano_color_40000000 = 0x7f0601c9;
        public static int brilano_color_73000000 = 0x7f0601ca;
        public static int brilano_color_99000000 = 0x7f0601cb;
        public static int brilano_color_999999 = 0x7f0601cc;
        public static int brilano_color__confirm_dialog_continue = 0x7f0601cd;
        public static int brilano_color_cccccc = 0x7f0601ce;
        public static int brilano_color_confirm_dialog_line = 0x7f0601cf;
        public static int brilano_color_cta_text = 0x7f0601d0;
        public static int brilano_color_d9ffffff = 0x7f0601d1;
        public static int brilano_color_ff000000 = 0x7f0601d2;
        public static int brilano_color_red_packet_glod = 0x7f0601d3;
        public static int brilano_color_red_packet_glod2 = 0x7f0601d4;
        public static int brilano_color_reload_button = 0x7f0601d5;
        public static int brilano_color_spread = 0x7f0601d6;
        public static int brilano_dailog_background_color = 0x7f0601d7;
        public static int brilano_splash_background_color = 0x7f0601d8;
        public static int brilano_splash_cta_color_single = 0x7f0601d9;

        private color() {
        }
    }

    public static final class dimen {
        public static int brilano_myoffer_ad_choice_margin_bottom = 0x7f07030f;
        public static int brilano_myoffer_ad_choice_margin_right = 0x7f070310;
        public static int brilano_myoffer_ad_choice_margin_right_media_view = 0x7f070311;
        public static int brilano_myoffer_banner_ad_logo_height = 0x7f070312;
        public static int brilano_myoffer_banner_ad_logo_height_l = 0x7f070313;
        public static int brilano_myoffer_banner_ad_logo_height_s = 0x7f070314;
        public static int brilano_myoffer_banner_ad_logo_height_xs = 0x7f070315;
        public static int brilano_myoffer_banner_ad_logo_width = 0x7f070316;
        public static int brilano_myoffer_banner_ad_logo_width_l = 0x7f070317;
        public static int brilano_myoffer_banner_ad_logo_width_s = 0x7f070318;
        public static int brilano_myoffer_banner_ad_logo_width_xs = 0x7f070319;
        public static int brilano_myoffer_half_screen_button_size = 0x7f07031a;
        public static int brilano_myoffer_half_screen_desc_size_landscape = 0x7f07031b;
        public static int brilano_myoffer_half_screen_desc_size_portrait = 0x7f07031c;
        public static int brilano_myoffer_half_screen_feedback_button_padding_left_right = 0x7f07031d;
        public static int brilano_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f07031e;
        public static int brilano_myoffer_half_screen_icon_size = 0x7f07031f;
        public static int brilano_myoffer_half_screen_title_size_landscape = 0x7f070320;
        public static int brilano_myoffer_half_screen_title_size_portrait = 0x7f070321;
        public static int brilano_myoffer_landscape_banner_cta_max_width = 0x7f070322;
        public static int brilano_myoffer_landscape_banner_cta_padding_horizontal = 0x7f070323;
        public static int brilano_myoffer_normal_ad_logo_height = 0x7f070324;
        public static int brilano_myoffer_normal_ad_logo_width = 0x7f070325;
        public static int brilano_myoffer_panel_text_size_large = 0x7f070326;
        public static int brilano_myoffer_panel_text_size_middle = 0x7f070327;
        public static int brilano_myoffer_panel_text_size_small = 0x7f070328;
        public static int brilano_myoffer_splash_cta_height = 0x7f070329;
        public static int brilano_myoffer_splash_cta_padding_horizontal = 0x7f07032a;
        public static int brilano_myoffer_splash_cta_padding_horizontal_v2 = 0x7f07032b;
        public static int brilano_myoffer_splash_cta_text_size = 0x7f07032c;
        public static int brilano_myoffer_spread_max_distance_large = 0x7f07032d;
        public static int brilano_myoffer_spread_max_distance_normal = 0x7f07032e;
        public static int brilano_myoffer_template_margin_bottom = 0x7f07032f;
        public static int brilano_myoffer_template_margin_white = 0x7f070330;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int brilano_browser_close_icon = 0x7f08041f;
        public static int brilano_core_blue_corner_button_bg = 0x7f080420;
        public static int brilano_core_icon_close = 0x7f080421;
        public static int brilano_core_loading = 0x7f080422;
        public static int brilano_core_warn_icon = 0x7f080423;
        public static int brilano_interstitial_loading_default = 0x7f080424;
        public static int brilano_myoffer_ad_logo_default = 0x7f080425;
        public static int brilano_myoffer_arrow_down_v2 = 0x7f080426;
        public static int brilano_myoffer_base_close_icon = 0x7f080427;
        public static int brilano_myoffer_bg_banner = 0x7f080428;
        public static int brilano_myoffer_bg_banner_native = 0x7f080429;
        public static int brilano_myoffer_bg_btn_cta_banner_radius_24 = 0x7f08042a;
        public static int brilano_myoffer_bg_circle_white = 0x7f08042b;
        public static int brilano_myoffer_bg_feedback_button = 0x7f08042c;
        public static int brilano_myoffer_bg_shake_thumb_hint = 0x7f08042d;
        public static int brilano_myoffer_close_icon = 0x7f08042e;
        public static int brilano_myoffer_feedback_icon = 0x7f08042f;
        public static int brilano_myoffer_finger_white_v1 = 0x7f080430;
        public static int brilano_myoffer_half_screen_bg_feedback_normal = 0x7f080431;
        public static int brilano_myoffer_half_screen_bg_feedback_pressed = 0x7f080432;
        public static int brilano_myoffer_invalid_button_shape = 0x7f080433;
        public static int brilano_myoffer_left_white_arrow = 0x7f080434;
        public static int brilano_myoffer_native_bg_desc = 0x7f080435;
        public static int brilano_myoffer_panel_textview_banner = 0x7f080436;
        public static int brilano_myoffer_shake_icon = 0x7f080437;
        public static int brilano_myoffer_splash_ad_label_bg = 0x7f080438;
        public static int brilano_myoffer_splash_bg_info = 0x7f080439;
        public static int brilano_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f08043a;
        public static int brilano_myoffer_splash_bg_skip = 0x7f08043b;
        public static int brilano_myoffer_video_mute_icon = 0x7f08043c;
        public static int brilano_myoffer_video_mute_v2 = 0x7f08043d;
        public static int brilano_myoffer_video_no_mute_v2 = 0x7f08043e;
        public static int brilano_player_view_placeholder_icon = 0x7f08043f;

        private drawable() {
        }
    }

    public static final class id {
        public static int brilano_base_media_ad_close = 0x7f0a0625;
        public static int brilano_base_media_view_content = 0x7f0a0626;
        public static int brilano_gdpr_btn_area = 0x7f0a0627;
        public static int brilano_interstitial_iv_loading = 0x7f0a0628;
        public static int brilano_interstitial_tv_loading = 0x7f0a0629;
        public static int brilano_ll_title_desc = 0x7f0a062a;
        public static int brilano_myoffer_ad_lable = 0x7f0a062b;
        public static int brilano_myoffer_ad_local_logo = 0x7f0a062c;
        public static int brilano_myoffer_ad_logo = 0x7f0a062d;
        public static int brilano_myoffer_ad_logo_container = 0x7f0a062e;
        public static int brilano_myoffer_banner_ad_desc = 0x7f0a062f;
        public static int brilano_myoffer_banner_ad_from = 0x7f0a0630;
        public static int brilano_myoffer_banner_ad_install_btn = 0x7f0a0631;
        public static int brilano_myoffer_banner_ad_logo_container = 0x7f0a0632;
        public static int brilano_myoffer_banner_ad_title = 0x7f0a0633;
        public static int brilano_myoffer_banner_center_line = 0x7f0a0634;
        public static int brilano_myoffer_banner_center_line2 = 0x7f0a0635;
        public static int brilano_myoffer_banner_close = 0x7f0a0636;
        public static int brilano_myoffer_banner_desc = 0x7f0a0637;
        public static int brilano_myoffer_banner_icon = 0x7f0a0638;
        public static int brilano_myoffer_banner_icon_container = 0x7f0a0639;
        public static int brilano_myoffer_banner_root = 0x7f0a063a;
        public static int brilano_myoffer_banner_self_ad_logo = 0x7f0a063b;
        public static int brilano_myoffer_banner_self_ad_logo_label = 0x7f0a063c;
        public static int brilano_myoffer_banner_template_view = 0x7f0a063d;
        public static int brilano_myoffer_banner_view_id = 0x7f0a063e;
        public static int brilano_myoffer_btn_close_id = 0x7f0a063f;
        public static int brilano_myoffer_btn_close_shade_id = 0x7f0a0640;
        public static int brilano_myoffer_btn_mute_id = 0x7f0a0641;
        public static int brilano_myoffer_button_group = 0x7f0a0642;
        public static int brilano_myoffer_center_line1 = 0x7f0a0643;
        public static int brilano_myoffer_center_line2 = 0x7f0a0644;
        public static int brilano_myoffer_count_down_view_id = 0x7f0a0645;
        public static int brilano_myoffer_feedback_ll_id = 0x7f0a0646;
        public static int brilano_myoffer_fl_invalid_btn = 0x7f0a0647;
        public static int brilano_myoffer_four_element_container = 0x7f0a0648;
        public static int brilano_myoffer_four_element_container_subinfo = 0x7f0a0649;
        public static int brilano_myoffer_function_manage = 0x7f0a064a;
        public static int brilano_myoffer_guide2click_container = 0x7f0a064b;
        public static int brilano_myoffer_guide2click_mask = 0x7f0a064c;
        public static int brilano_myoffer_guide_to_click_finger = 0x7f0a064d;
        public static int brilano_myoffer_include_4_element = 0x7f0a064e;
        public static int brilano_myoffer_invalid_btn = 0x7f0a064f;
        public static int brilano_myoffer_iv_banner_icon = 0x7f0a0650;
        public static int brilano_myoffer_ll_ad_mute = 0x7f0a0651;
        public static int brilano_myoffer_ll_title_desc_container = 0x7f0a0652;
        public static int brilano_myoffer_ll_top_content = 0x7f0a0653;
        public static int brilano_myoffer_main_resouce_container = 0x7f0a0654;
        public static int brilano_myoffer_media_ad_bg_blur = 0x7f0a0655;
        public static int brilano_myoffer_media_ad_container = 0x7f0a0656;
        public static int brilano_myoffer_media_ad_cta = 0x7f0a0657;
        public static int brilano_myoffer_media_ad_cta_container = 0x7f0a0658;
        public static int brilano_myoffer_media_ad_icon = 0x7f0a0659;
        public static int brilano_myoffer_media_ad_main_image = 0x7f0a065a;
        public static int brilano_myoffer_media_ad_main_image_container = 0x7f0a065b;
        public static int brilano_myoffer_panel_cta_layout = 0x7f0a065c;
        public static int brilano_myoffer_panel_view_blank = 0x7f0a065d;
        public static int brilano_myoffer_permission_manage = 0x7f0a065e;
        public static int brilano_myoffer_player_view_cover_icon_id = 0x7f0a065f;
        public static int brilano_myoffer_player_view_cover_img_id = 0x7f0a0660;
        public static int brilano_myoffer_player_view_id = 0x7f0a0661;
        public static int brilano_myoffer_player_view_progress_bar_id = 0x7f0a0662;
        public static int brilano_myoffer_privacy_agreement = 0x7f0a0663;
        public static int brilano_myoffer_publisher_name = 0x7f0a0664;
        public static int brilano_myoffer_rl = 0x7f0a0665;
        public static int brilano_myoffer_rl_root = 0x7f0a0666;
        public static int brilano_myoffer_rl_title = 0x7f0a0667;
        public static int brilano_myoffer_splash_ad_bottom_container = 0x7f0a0668;
        public static int brilano_myoffer_splash_ad_content_image_area = 0x7f0a0669;
        public static int brilano_myoffer_splash_ad_cta_layout = 0x7f0a066a;
        public static int brilano_myoffer_splash_ad_lable = 0x7f0a066b;
        public static int brilano_myoffer_splash_ad_lable_area = 0x7f0a066c;
        public static int brilano_myoffer_splash_ad_title = 0x7f0a066d;
        public static int brilano_myoffer_splash_bg = 0x7f0a066e;
        public static int brilano_myoffer_splash_desc = 0x7f0a066f;
        public static int brilano_myoffer_splash_icon = 0x7f0a0670;
        public static int brilano_myoffer_splash_skip = 0x7f0a0671;
        public static int brilano_myoffer_splash_skip_area = 0x7f0a0672;
        public static int brilano_myoffer_splash_skip_shade_area = 0x7f0a0673;
        public static int brilano_myoffer_template_bg_desc = 0x7f0a0674;
        public static int brilano_myoffer_title_desc = 0x7f0a0675;
        public static int brilano_myoffer_tv_banner_desc = 0x7f0a0676;
        public static int brilano_myoffer_tv_banner_title = 0x7f0a0677;
        public static int brilano_myoffer_tv_reward_tip = 0x7f0a0678;
        public static int brilano_myoffer_version_name = 0x7f0a0679;
        public static int brilano_myoffer_wave_anim_image = 0x7f0a067a;
        public static int brilano_myoffer_wave_anim_image2 = 0x7f0a067b;
        public static int brilano_policy_agree_view = 0x7f0a067c;
        public static int brilano_policy_content_view = 0x7f0a067d;
        public static int brilano_policy_loading_view = 0x7f0a067e;
        public static int brilano_policy_reject_view = 0x7f0a067f;
        public static int brilano_policy_webview_area = 0x7f0a0680;
        public static int brilano_tips = 0x7f0a0681;
        public static int brilano_tips_area = 0x7f0a0682;
        public static int brilano_web_load_fail_refresh = 0x7f0a0683;

        private id() {
        }
    }

    public static final class layout {
        public static int brilano_base_myoffer_media_ad_view = 0x7f0d0263;
        public static int brilano_interstitial_loading_layout = 0x7f0d0264;
        public static int brilano_myoffer_banner_ad_layout_template = 0x7f0d0265;
        public static int brilano_myoffer_banner_native_ad_layout_300x250 = 0x7f0d0266;
        public static int brilano_myoffer_banner_native_ad_layout_320x50 = 0x7f0d0267;
        public static int brilano_myoffer_banner_native_ad_layout_320x90 = 0x7f0d0268;
        public static int brilano_myoffer_banner_native_ad_layout_728x90 = 0x7f0d0269;
        public static int brilano_myoffer_banner_native_ad_layout_no_main_res_320x90 = 0x7f0d026a;
        public static int brilano_myoffer_feedback_button = 0x7f0d026b;
        public static int brilano_myoffer_half_screen_empty_info = 0x7f0d026c;
        public static int brilano_myoffer_half_screen_horizontal = 0x7f0d026d;
        public static int brilano_myoffer_half_screen_vertical = 0x7f0d026e;
        public static int brilano_myoffer_include_4_element = 0x7f0d026f;
        public static int brilano_myoffer_include_4_element_banner = 0x7f0d0270;
        public static int brilano_myoffer_include_4_element_with_feedback = 0x7f0d0271;
        public static int brilano_myoffer_include_guide2click_container = 0x7f0d0272;
        public static int brilano_myoffer_include_guide2click_mask = 0x7f0d0273;
        public static int brilano_myoffer_include_invalid_button = 0x7f0d0274;
        public static int brilano_myoffer_include_splash_ad_layout_ad_label = 0x7f0d0275;
        public static int brilano_myoffer_include_splash_ad_layout_skip_area = 0x7f0d0276;
        public static int brilano_myoffer_media_ad_view = 0x7f0d0277;
        public static int brilano_myoffer_panel_view_bottom_banner = 0x7f0d0278;
        public static int brilano_myoffer_panel_view_bottom_banner_without_icon = 0x7f0d0279;
        public static int brilano_myoffer_panel_view_empty_info = 0x7f0d027a;
        public static int brilano_myoffer_panel_view_endcard_horizontal_portrait = 0x7f0d027b;
        public static int brilano_myoffer_panel_view_endcard_landscape = 0x7f0d027c;
        public static int brilano_myoffer_panel_view_endcard_landscape_without_icon = 0x7f0d027d;
        public static int brilano_myoffer_panel_view_endcard_portrait_without_icon = 0x7f0d027e;
        public static int brilano_myoffer_panel_view_endcard_vertical_portrait = 0x7f0d027f;
        public static int brilano_myoffer_panel_view_full_screen_empty_info = 0x7f0d0280;
        public static int brilano_myoffer_panel_view_horizontal = 0x7f0d0281;
        public static int brilano_myoffer_panel_view_horizontal_without_icon = 0x7f0d0282;
        public static int brilano_myoffer_panel_view_letter = 0x7f0d0283;
        public static int brilano_myoffer_panel_view_vertical = 0x7f0d0284;
        public static int brilano_myoffer_panel_view_vertical_without_icon = 0x7f0d0285;
        public static int brilano_myoffer_simple_guide_to_click_cta = 0x7f0d0286;
        public static int brilano_myoffer_splash_ad_layout_asseblem_vertical_land = 0x7f0d0287;
        public static int brilano_myoffer_splash_ad_layout_asseblem_vertical_port = 0x7f0d0288;
        public static int brilano_myoffer_template_left_image = 0x7f0d0289;
        public static int brilano_myoffer_template_left_text = 0x7f0d028a;
        public static int brilano_myoffer_template_text_float = 0x7f0d028b;
        public static int brilano_myoffer_template_top_image = 0x7f0d028c;
        public static int brilano_myoffer_template_top_text = 0x7f0d028d;
        public static int brilano_myoffer_thirdparty_full_screen = 0x7f0d028e;
        public static int brilano_privace_policy_layout = 0x7f0d028f;
        public static int brilano_web_load_fail_refresh = 0x7f0d0290;

        private layout() {
        }
    }

    public static final class string {
        public static int brilano_adx_sdk_check_tips_confirm = 0x7f1202e4;
        public static int brilano_adx_sdk_check_tips_miss_adapter = 0x7f1202e5;
        public static int brilano_adx_sdk_check_tips_miss_sdk = 0x7f1202e6;
        public static int brilano_adx_sdk_check_tips_title = 0x7f1202e7;
        public static int brilano_basead_ad_text = 0x7f1202e8;
        public static int brilano_click_to_get_reward = 0x7f1202e9;
        public static int brilano_interstitial_text_loading_default = 0x7f1202ea;
        public static int brilano_interstitial_text_next_play = 0x7f1202eb;
        public static int brilano_location_allow = 0x7f1202ec;
        public static int brilano_location_ask_title = 0x7f1202ed;
        public static int brilano_location_deny = 0x7f1202ee;
        public static int brilano_myoffer_cta_install_now = 0x7f1202ef;
        public static int brilano_myoffer_cta_learn_more = 0x7f1202f0;
        public static int brilano_myoffer_panel_funtion = 0x7f1202f1;
        public static int brilano_myoffer_panel_permission = 0x7f1202f2;
        public static int brilano_myoffer_panel_privacy = 0x7f1202f3;
        public static int brilano_myoffer_panel_version = 0x7f1202f4;
        public static int brilano_myoffer_shake_full_title = 0x7f1202f5;
        public static int brilano_myoffer_shake_full_title_download_type = 0x7f1202f6;
        public static int brilano_myoffer_splash_skip_text = 0x7f1202f7;
        public static int brilano_reward_in_close = 0x7f1202f8;
        public static int brilano_reward_none_for_click = 0x7f1202f9;
        public static int brilano_splash_ad_container_error = 0x7f1202fa;
        public static int brilano_splash_mix_inter_will_close = 0x7f1202fb;
        public static int brilano_web_download_file_cancel = 0x7f1202fc;
        public static int brilano_web_download_file_confirm = 0x7f1202fd;
        public static int brilano_web_download_file_confirm_title = 0x7f1202fe;
        public static int brilano_web_land_page_dialog_stay = 0x7f1202ff;
        public static int brilano_web_land_page_dialog_title = 0x7f120300;
        public static int brilano_web_land_page_dialog_yes = 0x7f120301;
        public static int brilano_web_load_fail_hint = 0x7f120302;
        public static int brilano_web_load_fail_refresh = 0x7f120303;

        private string() {
        }
    }

    public static final class style {
        public static int brilano_myoffer_banner_privacy_text_style = 0x7f130394;
        public static int brilano_myoffer_half_screen = 0x7f130395;
        public static int brilano_myoffer_half_screen_fit_by_o = 0x7f130396;
        public static int brilano_myoffer_single_line = 0x7f130397;
        public static int brilano_myoffer_single_line_nofontpadding = 0x7f130398;
        public static int brilano_style_full_screen_translucent_dialog = 0x7f130399;
        public static int brilano_system_dialog = 0x7f13039a;

        private style() {
        }
    }
}
