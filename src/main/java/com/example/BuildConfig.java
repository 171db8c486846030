package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.gameclub.zone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.1";
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
  public static final String IMGBB_API_KEY = "YOUR_IMGBB_API_KEY";}
