package nl.jalnedex.projectx.events;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dornevik.eventapp.ironman703buenosaires";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EventApp";
  public static final int VERSION_CODE = 37017;
  public static final String VERSION_NAME = "1.1";
}
