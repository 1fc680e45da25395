package com.appbrain.sdk;

public final class R {
  public static final class attr {
    public static final int adSize = 2130771999;
    public static final int adSizes = 2130772000;
    public static final int adUnitId = 2130772001;
    public static final int imageAspectRatio = 2130772134;
    public static final int imageAspectRatioAdjust = 2130772133;
    public static final int circleCrop = 2130772135;
  }

  public static final class dimen {}

  public static final class integer {
    public static final int google_play_services_version = 2131492868;
  }

  public static final class string {
    public static final int create_calendar_title = 2131230776;
    public static final int store_picture_message = 2131230781;
    public static final int create_calendar_message = 2131230775;
    public static final int common_google_play_services_unknown_issue = 2131230758;
    public static final int decline = 2131230777;
    public static final int accept = 2131230771;
    public static final int store_picture_title = 2131230782;
  }

  public static final class style {
    public static final int Theme_IAPTheme = 2131427572;
  }

  public static final class id {
    public static final int none = 2131689486;
    public static final int adjust_width = 2131689501;
    public static final int adjust_height = 2131689500;
  }

  public static final class styleable {
    public static final int[] AdsAttrs = {
        R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
    };

    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = {
        R.attr.imageAspectRatioAdjust,
        R.attr.imageAspectRatio,
        R.attr.circleCrop
    };

    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_circleCrop = 2;
  }
}
