package com.sydabex;

/**
 * Automatic generated class BuildConfig
 **/

@SuppressWarnings({"unused","regex"})
public final class BuildConfig
{
	public static final boolean DEBUG  = false;
	public static final String APPLICATION_ID = "com.nttcom.anywhere";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "ntt";

	public static final int VERSION_CODE = 155;
	public static final String VERSION_NAME = "3.11.0.20190304";
}
