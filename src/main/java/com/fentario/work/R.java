package com.fentario.work;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 0x7f07007b;
    public static int tvk_launcher_foreground = 0x7f07008c;
    public static int work_notification = 0x7f07008d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0e0045;
    public static int google_api_key = 0x7f0e0046;
    public static int google_app_id = 0x7f0e0047;
    public static int google_crash_reporting_api_key = 0x7f0e0048;
    public static int google_storage_bucket = 0x7f0e0049;
    public static int project_id = 0x7f0e004c;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f0f00a2;
    public static int NormalTheme = 0x7f0f00a3;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f110001;
    public static int ntfy_installer_paths = 0x7f110002;
  }
}
