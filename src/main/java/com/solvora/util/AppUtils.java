/*
 * Returns the app's version name or version code as a string, looked up from the package manager
 * and chosen by a property code.
 */
package com.solvora.util;

import com.solvora.SolvoraApplication;

public class AppUtils {

	public static final int PROP_VERSION_NAME = 392065;
	public static final int PROP_VERSION_CODE = 392066;
	

	/**
	 * Any property code other than the two constants gives an empty string.
	 */
	public static String getAppProp(int propType) {

		String retObj = "";

		if (propType == PROP_VERSION_CODE) {
			retObj = getAppVersionCode();
		} else if (propType == PROP_VERSION_NAME) {
			retObj = getAppVersionName();
		}

		return retObj;
	}

	private static String getAppVersionName() {

		String appVersionName = "";

		try {
			// Any exception, including one from a null application context, leaves the empty
			// string.
			appVersionName = ""
					+ SolvoraApplication.context.getPackageManager().getPackageInfo(SolvoraApplication.context.getPackageName(), 0).versionName;
		} catch (Exception e) {

		}

		return appVersionName;

	}

	private static String getAppVersionCode() {

		String appVersionCode = "";

		try {
			// The integer code becomes its decimal text, for example 12 becomes "12".
			appVersionCode = ""
					+ SolvoraApplication.context.getPackageManager().getPackageInfo(SolvoraApplication.context.getPackageName(), 0).versionCode;
		} catch (Exception e) {

		}

		return appVersionCode;
	}

}
