package com.velnovo.mobile.park;

public final class R {

  private R() {
  }

  public static final class color {
    public static int black = 2131099686;
    public static int blue_200 = 2131099689;
    public static int blue_500 = 2131099690;
    public static int blue_700 = 2131099691;
    public static int blue_diw = 2131099692;
    public static int purple_200 = 2131100694;
    public static int purple_500 = 2131100695;
    public static int purple_700 = 2131100696;
    public static int teal_200 = 2131100717;
    public static int teal_700 = 2131100718;
    public static int white = 2131100765;

    private color() {
    }
  }

  public static final class dimen {
    public static int privacy_1_message_padding = 2131166221;
    public static int privacy_1_message_size = 2131166222;
    public static int privacy_1_popup_height = 2131166223;
    public static int privacy_1_popup_width = 2131166224;
    public static int privacy_1_title_padding = 2131166225;
    public static int privacy_1_title_size = 2131166226;
    public static int privacy_2_message_padding = 2131166227;
    public static int privacy_2_message_size = 2131166228;
    public static int privacy_2_popup_height = 2131166229;
    public static int privacy_2_popup_width = 2131166230;
    public static int privacy_2_title_padding = 2131166231;
    public static int privacy_2_title_size = 2131166232;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int ic_album_edited = 2131230955;
    public static int ic_editor_check = 2131230965;
    public static int ic_editor_close = 2131230966;
    public static int ic_editor_crop = 2131230967;
    public static int ic_editor_doodle = 2131230968;
    public static int ic_editor_eraser = 2131230969;
    public static int ic_editor_mosaic = 2131230970;
    public static int ic_editor_rotate = 2131230971;
    public static int ic_editor_text = 2131230972;
    public static int ic_editor_undo = 2131230973;
    public static int pdf_viewer_ic_loading = 2131231071;
    public static int starter = 2131231089;

    private drawable() {
    }
  }

  public static final class id {
    public static int appbar = 2131296349;
    public static int btn_accept = 2131296378;
    public static int btn_reject = 2131296384;
    public static int error_container = 2131296531;
    public static int error_message = 2131296532;
    public static int error_retry_button = 2131296533;
    public static int error_title = 2131296534;
    public static int text1 = 2131296937;
    public static int toolbar = 2131296962;
    public static int webview = 2131297028;

    private id() {
    }
  }

  public static final class integer {
    public static int privacy_mode = 2131361862;
    public static int privacy_version = 2131361863;

    private integer() {
    }
  }

  public static final class layout {
    public static int activity_viewer = 2131492893;
    public static int fragment_privacy_dialog_1 = 2131492949;
    public static int fragment_privacy_dialog_2 = 2131492950;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689481;
    public static int ic_launcher_background = 2131689482;
    public static int ic_launcher_foreground = 2131689483;
    public static int ic_launcher_monochrome = 2131689484;
    public static int ic_launcher_round = 2131689485;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131820574;
    public static int choose_file_failed = 2131820599;
    public static int dcloud_common_app_tips1 = 2131820664;
    public static int delim1 = 2131820920;
    public static int intent_file = 2131820985;
    public static int intent_image = 2131820986;
    public static int intent_video = 2131820987;
    public static int msg_open_settings_failed = 2131821105;
    public static int no_thanks = 2131821177;
    public static int open_settings = 2131821182;
    public static int pdfView_page_no = 2131821219;
    public static int pdf_share_failed = 2131821220;
    public static int perm_name_camera = 2131821226;
    public static int perm_name_record_audio = 2131821227;
    public static int privacy_1_accept = 2131821455;
    public static int privacy_1_message = 2131821456;
    public static int privacy_1_reject = 2131821457;
    public static int privacy_1_title = 2131821458;
    public static int privacy_2_accept = 2131821459;
    public static int privacy_2_message = 2131821460;
    public static int privacy_2_reject = 2131821461;
    public static int privacy_2_title = 2131821462;
    public static int take_picture_failed = 2131821509;
    public static int take_video_failed = 2131821510;
    public static int title_chooser = 2131821534;
    public static int viewer_retry = 2131821553;
    public static int viewer_ssl_error_expired = 2131821554;
    public static int viewer_ssl_error_id_mismatch = 2131821555;
    public static int viewer_ssl_error_invalid = 2131821556;
    public static int viewer_ssl_error_message = 2131821557;
    public static int viewer_ssl_error_message_with_reason = 2131821558;
    public static int viewer_ssl_error_not_yet_valid = 2131821559;
    public static int viewer_ssl_error_title = 2131821560;
    public static int viewer_ssl_error_toast = 2131821561;
    public static int viewer_ssl_error_untrusted = 2131821562;
    public static int web_permission_hint = 2131821563;
    public static int web_permission_hint_2 = 2131821564;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Theme_Park = 2131886202;
    public static int Theme_Park = 2131886815;
    public static int Theme_Park_AppBarOverlay = 2131886816;
    public static int Theme_Park_NoActionBar = 2131886817;
    public static int Theme_PdfView_SelectedTheme = 2131886820;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132017153;
    public static int data_extraction_rules = 2132017154;
    public static int filepaths = 2132017157;

    private xml() {
    }
  }
}
