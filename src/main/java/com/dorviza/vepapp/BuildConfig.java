package com.dorviza.vepapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorviza.vepapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dorviza";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0";
  public static final boolean LOG_ENABLE = true;
  public static final String SERVER_BASE_URL = "https://www.server.example/VMSApi/";
  public static final String RTN_ARRIVE_NAME_KEY = "RtnArriveNameKey";
  public static final String RTN_ARRIVE_PHONE_KEY = "RtnArrivePhoneKey";
  public static final String VEP_ARRIVE_NAME_KEY = "VepArriveNameKey";
  public static final String VEP_ARRIVE_PHONE_KEY = "VepArrivePhoneKey";
}
