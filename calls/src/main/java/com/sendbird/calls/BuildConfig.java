package com.sendbird.calls;

import java.util.concurrent.atomic.AtomicBoolean;

final public class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sendbird.calls";
  public static final String BUILD_TYPE = "release";
  
  public final static AtomicBoolean isRunningOnTest = new AtomicBoolean(false);
}
