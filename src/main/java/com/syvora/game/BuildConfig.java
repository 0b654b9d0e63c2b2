package com.syvora.game;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String  APPLICATION_ID = "com.nexlab.chudograd";
	public static final String  BUILD_TYPE = "debug";
	public static final String  FLAVOR = "standard";
	public static final int     VERSION_CODE = 6922;
	public static final String  VERSION_NAME = "0.1.6922";
}
