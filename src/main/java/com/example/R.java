package com.example;

public final class R {

  public static final class color {

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020016;

    public static int purple_500 = 0x7f020017;

    public static int purple_700 = 0x7f020018;

    public static int teal_200 = 0x7f020019;

    public static int teal_700 = 0x7f02001a;

    public static int white = 0x7f02001d;

    private color() {}
  }

  public static final class drawable {

    public static int app_logo_new = 0x7f040001;

    public static int ic_app_logo = 0x7f040017;

    public static int ic_launcher_background = 0x7f04001e;

    public static int ic_launcher_foreground = 0x7f04001f;

    public static int ic_telegram = 0x7f040023;

    public static int ic_whatsapp = 0x7f040024;

    public static int img_freefire_login_bg = 0x7f040025;

    public static int img_offline_illustration = 0x7f040026;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {

    public static int access_denied_message = 0x7f0a0000;

    public static int access_denied_title = 0x7f0a0001;

    public static int app_name = 0x7f0a0005;

    public static int firebase_database_url = 0x7f0a0029;

    public static int gcm_defaultSenderId = 0x7f0a002a;

    public static int google_api_key = 0x7f0a002b;

    public static int google_app_id = 0x7f0a002c;

    public static int google_crash_reporting_api_key = 0x7f0a002d;

    public static int google_storage_bucket = 0x7f0a002e;

    public static int project_id = 0x7f0a006c;

    private string() {}
  }

  public static final class style {

    public static int Theme_MyApplication = 0x7f0b000b;

    private style() {}
  }

  public static final class xml {

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {}
  }

  private R() {}
}
