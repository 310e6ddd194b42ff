package com.obletec.cmlearning;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obletec.cmlearning.young";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "J0030048";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.0";
}
