package com.galvevik.vera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.phoneapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplecarrier";
  public static final int VERSION_CODE = 123012;
  public static final String VERSION_NAME = "1.0.129007 (#123012 20201217-162029 vera-private-stable-fc00972f)-R";
}
