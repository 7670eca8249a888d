package com.facebook.ads;

public final class R {

  public static final class attr {
    public static final int adSize             = 0x7f01002a;
    public static final int adSizes            = 0x7f01002b;
    public static final int adUnitId           = 0x7f01002c;
    public static final int circleCrop         = 0x7f0100f6;
    public static final int imageAspectRatio   = 0x7f0100f5;
    public static final int imageAspectRatioAdjust = 0x7f0100f4;
  }

  public static final class color {
    public static final int common_action_bar_splitter = 0x7f0f0026;
  }

  public static final class drawable {
    public static final int common_full_open_on_phone  = 0x7f0200ab;
    public static final int common_ic_googleplayservices = 0x7f0200c0;
  }

  public static final class id {
    public static final int adjust_height      = 0x7f10002d;
    public static final int adjust_width       = 0x7f10002e;
    public static final int none               = 0x7f100010;
  }

  public static final class integer {
    public static final int google_play_services_version = 0x7f0d002e;
  }

  public static final class raw {
    public static final int gtm_analytics      = 0x7f070006;
  }

  public static final class string {
    public static final int accept             = 0x7f0800d0;
    public static final int common_google_play_services_api_unavailable_text = 0x7f08002b;
    public static final int common_google_play_services_enable_button = 0x7f08002c;
    public static final int common_google_play_services_enable_text = 0x7f08002d;
    public static final int common_google_play_services_enable_title = 0x7f08002e;
    public static final int common_google_play_services_install_button = 0x7f08002f;
    public static final int common_google_play_services_install_text_phone = 0x7f080030;
    public static final int common_google_play_services_install_text_tablet = 0x7f080031;
    public static final int common_google_play_services_install_title = 0x7f080032;
    public static final int common_google_play_services_invalid_account_text = 0x7f080033;
    public static final int common_google_play_services_invalid_account_title = 0x7f080034;
    public static final int common_google_play_services_network_error_text = 0x7f080035;
    public static final int common_google_play_services_network_error_title = 0x7f080036;
    public static final int common_google_play_services_notification_ticker = 0x7f080037;
    public static final int common_google_play_services_sign_in_failed_text = 0x7f08003c;
    public static final int common_google_play_services_sign_in_failed_title = 0x7f08003d;
    public static final int common_google_play_services_unknown_issue = 0x7f08003e;
    public static final int common_google_play_services_unsupported_text = 0x7f08003f;
    public static final int common_google_play_services_unsupported_title = 0x7f080040;
    public static final int common_google_play_services_update_button = 0x7f080041;
    public static final int common_google_play_services_update_text = 0x7f080042;
    public static final int common_google_play_services_update_title = 0x7f080043;
    public static final int common_google_play_services_updating_text = 0x7f080044;
    public static final int common_google_play_services_updating_title = 0x7f080045;
    public static final int common_open_on_phone          = 0x7f080047;
    public static final int common_signin_button_text     = 0x7f080048;
    public static final int common_signin_button_text_long = 0x7f080049;
    public static final int create_calendar_message       = 0x7f080100;
    public static final int create_calendar_title         = 0x7f080101;
    public static final int decline                       = 0x7f080103;
    public static final int store_picture_message         = 0x7f08017c;
    public static final int store_picture_title           = 0x7f08017d;
  }

  public static final class styleable {
    public static final int[] AdsAttrs           = { 0x7f01002a, 0x7f01002b, 0x7f01002c };
    public static final int AdsAttrs_adSize      = 0;
    public static final int AdsAttrs_adSizes     = 1;
    public static final int AdsAttrs_adUnitId    = 2;
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] LoadingImageView   = { 0x7f0100f4, 0x7f0100f5, 0x7f0100f6 };
  }

  public static final class style {
    public static final int Theme_IAPTheme       = 0x7f0b0131;
  }
}
