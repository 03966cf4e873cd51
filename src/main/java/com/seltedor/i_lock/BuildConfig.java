package com.seltedor.i_lock;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.seltedor.i_lock";
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 10;
	public static final String VERSION_NAME = "1.3.1";
}
