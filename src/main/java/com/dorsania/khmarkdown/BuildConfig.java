package com.dorsania.khmarkdown;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorsania.khmarkdown";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "website";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "0.1.61";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String KHMD_CHANNEL = "website";
  public static final String KHMD_ACCOUNT_ORIGIN = "https://account.example/app";
}
