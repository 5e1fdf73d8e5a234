package com.garvodor.palm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int BASE_GREY = 2131034112;
    public static int black = 2131034146;
    public static int logview_bg = 2131034213;
    public static int purple_200 = 2131034848;
    public static int purple_500 = 2131034849;
    public static int purple_700 = 2131034850;
    public static int teal_200 = 2131034863;
    public static int teal_700 = 2131034864;
    public static int white = 2131034867;
  }

  public static final class drawable {
    private drawable() {}

    public static int back_black = 2131165306;
    public static int back_white = 2131165307;
    public static int ic_launcher_background = 2131165334;
    public static int ic_launcher_foreground = 2131165335;
    public static int more_black = 2131165367;
    public static int more_white = 2131165368;
    public static int palm = 2131165420;
    public static int selector_line_white = 2131165421;
    public static int selector_log_view = 2131165422;
    public static int ui_back = 2131165427;
  }

  public static final class id {
    private id() {}

    public static int actionbar = 2131230785;
    public static int delete = 2131230845;
    public static int enroll = 2131230876;
    public static int enroll_name = 2131230877;
    public static int info = 2131230919;
    public static int log_view = 2131230937;
    public static int surface_view = 2131231114;
  }

  public static final class layout {
    private layout() {}

    public static int activity_palm_print = 2131427357;
    public static int item_log_view = 2131427378;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class xml {
    private xml() {}

    public static int device_filter = 2131886081;
  }
}
