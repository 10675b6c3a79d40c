package com.syviria.erp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg = 0x7f050040;
    public static int notif_color = 0x7f05004d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fg = 0x7f070072;
    public static int ic_logo = 0x7f070073;
    public static int ic_stat = 0x7f070074;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int channel_name = 0x7f0e0024;
    public static int exit_hint = 0x7f0e0037;
    public static int gcm_defaultSenderId = 0x7f0e0039;
    public static int google_api_key = 0x7f0e003a;
    public static int google_app_id = 0x7f0e003b;
    public static int google_crash_reporting_api_key = 0x7f0e003c;
    public static int google_storage_bucket = 0x7f0e003d;
    public static int offline_msg = 0x7f0e003e;
    public static int offline_title = 0x7f0e003f;
    public static int project_id = 0x7f0e0040;
    public static int retry = 0x7f0e0041;
  }

  public static final class style {
    private style() {}

    public static int Theme_Syviria = 0x7f0f010a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
