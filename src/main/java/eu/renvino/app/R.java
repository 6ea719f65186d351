package eu.renvino.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131034160;
    public static int colorPrimaryDark = 2131034161;
    public static int colorAccent = 2131034159;
    public static int ic_launcher_background = 2131034183;
    public static int splash_background = 2131034212;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165300;
    public static int ic_renvino_trip = 2131165307;
    public static int ic_renvino_route = 2131165306;
    public static int ic_notif_play = 2131165304;
    public static int ic_notif_pause = 2131165303;
    public static int ic_notif_stop = 2131165305;
    public static int ic_notif_fuel = 2131165302;
    public static int ic_stat_tracking_route = 2131165308;
    public static int splash = 2131165324;
    public static int splash_icon = 2131165325;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class string {
    public static int title_activity_main = 2131558467;
    public static int package_name = 2131558464;
    public static int custom_url_scheme = 2131558459;
    public static int app_name = 2131558428;
    public static int bt_arm_notification_body = 2131558429;
    public static int capacitor_background_geolocation_notification_channel_name = 2131558437;
    public static int capacitor_background_geolocation_notification_color = 2131558438;
    public static int capacitor_background_geolocation_notification_icon = 2131558439;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131755010;
    public static int config = 2131755008;
    public static int data_extraction_rules = 2131755009;

    private xml() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }
}
