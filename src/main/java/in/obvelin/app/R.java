package in.obvelin.app;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_bg_color = 2131034222;

    public static int ink = 2131034223;

    public static int muted = 2131034878;

    public static int primary = 2131034881;

    public static int surface = 2131034896;

    public static int widget_bg_color = 2131034905;

    public static int widget_ink = 2131034906;

    public static int widget_muted = 2131034907;

    private color() {}
  }

  public static final class drawable {
    public static int ic_google = 2131165348;

    public static int ic_launcher_foreground = 2131165350;

    public static int ic_notify = 2131165358;

    public static int widget_bg = 2131165436;

    private drawable() {}
  }

  public static final class id {
    public static int btnGoogle = 2131230825;

    public static int btnPasteToken = 2131230826;

    public static int editToken = 2131230902;

    public static int progress = 2131231088;

    public static int rootView = 2131231100;

    public static int signIn = 2131231132;

    public static int t_date = 2131231165;

    public static int t_foot = 2131231166;

    public static int t_header = 2131231167;

    public static int t_root = 2131231168;

    public static int t_row1 = 2131231169;

    public static int t_row1sub = 2131231170;

    public static int t_row2 = 2131231171;

    public static int t_row3 = 2131231172;

    public static int t_row4 = 2131231173;

    public static int w_badge = 2131231237;

    public static int w_class_body = 2131231238;

    public static int w_class_box = 2131231239;

    public static int w_class_title = 2131231240;

    public static int w_class_when = 2131231241;

    public static int w_header = 2131231242;

    public static int w_laundry_body = 2131231243;

    public static int w_laundry_title = 2131231244;

    public static int w_laundry_when = 2131231245;

    public static int w_meal_body = 2131231246;

    public static int w_meal_title = 2131231247;

    public static int w_meal_when = 2131231248;

    public static int w_perk = 2131231249;

    public static int w_root = 2131231250;

    public static int web = 2131231251;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int widget_campus = 2131427438;

    public static int widget_timetable = 2131427439;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int channel_campus = 2131689515;

    public static int channel_timetable = 2131689516;

    public static int or_paste_token = 2131689651;

    public static int paste_token_hint = 2131689653;

    public static int sign_in_google = 2131689664;

    public static int use_pasted_token = 2131689666;

    public static int welcome_sub = 2131689667;

    public static int welcome_title = 2131689668;

    public static int widget_description = 2131689669;

    public static int widget_label = 2131689670;

    public static int widget_tt_description = 2131689671;

    public static int widget_tt_label = 2131689672;

    private string() {}
  }

  public static final class style {
    public static int Theme_ObveLin = 2131755636;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int widget_info = 2131886083;

    public static int widget_timetable_info = 2131886084;

    private xml() {}
  }
}
