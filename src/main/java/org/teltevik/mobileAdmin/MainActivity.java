package org.teltevik.mobileAdmin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: checks the version and registers the device when online, then opens the admin web
 * view with the app_menu it was given.
 */
public class MainActivity extends Activity {

	private static String TAG = "MainActivity";

	private SharedPreferences PREF;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PREF = getSharedPreferences("WMC_MOBILE", Activity.MODE_PRIVATE);

		if ( networkStatus(this) > 0 ) {
			checkVersion();
			// The device-auth calls block, so they run off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					registerDevice();
				}
			}).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.err_network), Toast.LENGTH_LONG).show();
		}

		Intent intent = new Intent(this, MyAdminWebView.class);
		intent.putExtra("app_menu", getIntent().getStringExtra("app_menu"));
		startActivity(intent);
		finish();
	}

	/**
	 * 0 when there is no connected network, above 0 otherwise.
	 */
	public static int networkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? 1 : 0;
	}

	private void checkVersion() {
		try {
			CommonAdmin.MyAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, e.getMessage());
		}

		final Context app = getApplicationContext();
		new VersionCheck() {
			@Override
			protected void onPostExecute(String chkYn) {
				if ( "Y".equals(chkYn) ) {
					Toast.makeText(app, app.getResources().getString(R.string.msg_newVersion), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * Registers the stored FCM token until the server has answered once, then keeps the token that
	 * the server gives this device as "Token".
	 */
	private void registerDevice() {
		String fcmToken = PREF.getString("FCM_DEVICE_TOKEN", "");
		if ( "".equals(fcmToken) ) return;

		SoaServiceManager soaServiceManager = new SoaServiceManager(this, CommonAdmin.SERVER_URL);
		Map<String,String> params = new HashMap<String,String>();
		params.put("fcm_token", fcmToken);

		if ( "N".equals(PREF.getString("FCM_REGISTER_YN", "N")) ) {
			if ( !"".equals(soaServiceManager.callMobileDeviceAuthSet(params)) ) {
				PREF.edit().putString("FCM_REGISTER_YN", "Y").apply();
			}
		}

		String verify = soaServiceManager.callMobileDeviceAuthVerify(params);
		try {
			if ( !"".equals(verify) ) {
				PREF.edit().putString("Token", new JSONObject(verify).getString("token")).apply();
			}
		} catch (Exception e) {
			Log.d(TAG, "registerDevice: " + e.getMessage());
		}
	}
}
