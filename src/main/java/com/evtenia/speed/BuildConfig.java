package com.evtenia.speed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtenia.speed";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 900;
  public static final String VERSION_NAME = "3.2.37";
  public static final String GIT_SHA = "9eab041";
  public static final String BUILD_TIME = "2017-09-12T04:36:33Z";
}
