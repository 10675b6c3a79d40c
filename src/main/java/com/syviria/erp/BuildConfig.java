package com.syviria.erp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syviria.erp";
  public static final String BUILD_TYPE = "debug";
  public static final String ERP_URL = "https://company.example/erp/";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.14";
}
