/*
 * Builds and caches a User-Agent string shaped like product/version (platform_model_os,
 * language/carrier), e.g. CBMClient/2.3 (Android_Pixel7_14, en/310). Each part comes from one
 * small getter. The text is computed on the first getUserAgent call and returned from the static
 * cache afterward.
 */
package com.vellevio.android.httplibrary.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class UserAgent
{
	private static final String logTag = UserAgent.class.getSimpleName();

	private static String cachedUserAgent;

	public static String getUserAgent(Context context) {
		if ( cachedUserAgent == null )
			cachedUserAgent = buildUserAgent(context);
		return cachedUserAgent;
	}

	private static String buildUserAgent(Context context) {
		Log.d(logTag, "Generate UserAgent");
		String product = "" + getProductName() + "/";
		String version = "" + getAppVersion(context) + " (";
		String platform = "" + getPlatformName() + "_";
		String deviceModel = "" + getDeviceModel() + "_";
		String osVersion = "" + getOsVersion() + ", ";
		String language = "" + getLanguage();
		String carrier = "" + getCarrierSuffix(context) + ")";
		cachedUserAgent = product + version + platform + deviceModel + osVersion + language + carrier;
		return cachedUserAgent;
	}

	private static String getAppVersion(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "1.0.0.0";
	}

	private static String getOsVersion() {
		// Keeps only letters, digits and dots, e.g. "8.1.0 beta" becomes "8.1.0beta".
		return Build.VERSION.RELEASE.trim().replaceAll(versionStripPattern, "");
	}

	private static String getCarrierSuffix(Context context) {
		String suffix = "";
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator string starts with the three-digit mobile country code, so "310260"
		// gives "/310"; an empty or null operator adds no suffix, leaving ")" right after the
		// language.
		String carrier = manager.getNetworkOperator();
		if (carrier != null && carrier.length() > 0 ) {
			suffix = "/" + carrier.substring(0,3);
		}
		return suffix;
	}

	private static String getLanguage() {
		String language;
		if (System.getProperty("user.language") != null) {
			language = System.getProperty("user.language");
		} else {
			language = "en"; // default
		}

		// Maps the code ja to jp; every other language code passes through unchanged.
		if (language.equals("ja"))
			language = "jp";
		return language;
	}


	private static String getDeviceModel() {
		// Keeps only letters, digits and slashes, e.g. "Pixel 7 Pro" becomes "Pixel7Pro".
		return Build.MODEL.trim().replaceAll(modelStripPattern, "");
	}

	private static String getPlatformName() {
		return "Android";
	}

	private static String getProductName() {
		return "CBMClient";
	}

	public static final String modelStripPattern = "[^a-zA-Z0-9\\/]";
	public static final String versionStripPattern = "[^a-zA-Z0-9\\.]";

}
