package com.alranex.zf;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
