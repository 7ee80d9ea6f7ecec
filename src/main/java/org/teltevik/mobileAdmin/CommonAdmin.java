package org.teltevik.mobileAdmin;

import android.content.Context;
import android.content.Intent;

/**
 * Settings shared by the whole app: the server's addresses, the app's version and the launcher
 * badge.
 */
public class CommonAdmin {

	/** The base address of the admin server; every server address derives from it. */
	public static final String SERVER_URL = "http://localhost:18080/";

	public static final String versionChkUrl = SERVER_URL + "versionCheck";

	public static final String adminPageUrl = SERVER_URL + "admin";

	/** The manifest's versionCode, read by MainActivity when the app starts. */
	public static int MyAppVersion = 0;

	/**
	 * Sends the launcher badge broadcast with the count, this package and its launcher class.
	 */
	public static void updateBadgeCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null) return;

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
